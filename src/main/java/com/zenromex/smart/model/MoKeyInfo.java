/*
 * Immutable key-list entry whose only behaviour is toString, used to print it.
 */
package com.zenromex.smart.model;

import app.util.ByteUtils;

/**
 * One key-list entry: its id, the two flag bytes that say which fields it holds, and those
 * fields as raw bytes.
 */
public class MoKeyInfo {
    private final short id;
    private final byte flags, subFlags;
    private final byte[] data;

    public MoKeyInfo(short id, byte flags, byte subFlags, byte[] data) {
        this.id = id;
        this.flags = flags;
        this.subFlags = subFlags;
        this.data = data;
    }

    @Override
    public String toString() {
        // Both flag bytes print together as a single hex string of two bytes, flags first,
        // followed by the data bytes in hex.
        return "key " + id + ", flags " + ByteUtils.bytesToHexString(new byte[]{flags, subFlags})
                + ", data " + ByteUtils.bytesToHexString(data);
    }
}
