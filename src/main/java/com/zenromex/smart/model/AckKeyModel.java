/*
 * Credential for the admin or shared key, which ZenroMexModule.operate builds when no user key is
 * given. getName returns the MAC held by Credential, and the extra getters expose private fields
 * that this class never writes, so they return Java defaults.
 */
package com.zenromex.smart.model;

/**
 * The admin (ack) or shared key. It has no name of its own, so it goes by the lock's MAC. It
 * carries only the key bytes: its slot, permission, pass code and validity are always 0 (none).
 */
public class AckKeyModel extends Credential {
    /**
     * Nothing assigns these, so getKeySlot is always 0 and the permission path is the one taken.
     */
    private int keySlot;
    private byte keyType;
    private short passCode;
    private long startTime, endTime;

    public AckKeyModel(byte[] key, String mac) {
        super(key, mac);
    }

    @Override
    public String getName() {
        return mac;
    }

    /**
     * The slot (period) byte sent after marker 1; 0 sends the permission instead.
     */
    public int getKeySlot() {
        return keySlot;
    }

    /**
     * The permission byte sent after marker 8.
     */
    public byte getKeyType() {
        return keyType;
    }

    public short getPassCode() {
        return passCode;
    }

    /**
     * Start and end of validity in milliseconds; 0 for none.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
