/*
 * Credential that carries a user-chosen name, which getName returns in place of the MAC. hasAck is
 * false until setHasAck is called, and nothing else in the class changes it.
 */
package com.zenromex.smart.model;

/**
 * The user's own key for one lock, with the name chosen for it.
 */
public class DeviceInfo extends Credential {
    private final String name;
    private boolean hasAck;

    public DeviceInfo(byte[] key, String name, String mac) {
        super(key, mac);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean hasAck() {
        return hasAck;
    }

    public void setHasAck(boolean hasAck) {
        this.hasAck = hasAck;
    }
}
