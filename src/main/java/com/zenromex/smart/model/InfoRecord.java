/*
 * Immutable holder with public final fields; the data array is stored as passed, so its contents
 * can still change.
 */
package com.zenromex.smart.model;

/**
 * One record read by InfoReadOperation: its id, its 10 data bytes and its trimmed name.
 */
public class InfoRecord {
    public final short id;
    public final byte[] data;
    public final String name;

    public InfoRecord(short id, byte[] data, String name) {
        this.id = id;
        this.data = data;
        this.name = name;
    }
}
