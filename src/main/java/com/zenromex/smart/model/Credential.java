/*
 * Base of the keys sent to a lock. Its constructor is package-private, so only model classes such
 * as AckKeyModel and DeviceInfo extend it. keyId is the only mutable field and stays 0 until
 * setKeyId is called.
 */
package com.zenromex.smart.model;

/**
 * What a lock command carries: a 16-byte key and a name, plus the 2-byte id the lock gave the
 * key (the shift it returns on a key exchange, or the key id saved by the app).
 */
public abstract class Credential {
    private final byte[] key;
    final String mac;
    private short keyId;

    Credential(byte[] key, String mac) {
        this.key = key;
        this.mac = mac;
    }

    public byte[] getKey() {
        return key;
    }

    public abstract String getName();

    public short getKeyId() {
        return keyId;
    }

    public void setKeyId(short keyId) {
        this.keyId = keyId;
    }
}
