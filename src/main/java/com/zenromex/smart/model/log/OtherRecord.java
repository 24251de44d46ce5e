/*
 * Flag-pair record for subFlags bit 0x02; only the base fields are decoded.
 */
package com.zenromex.smart.model.log;

public class OtherRecord extends BaseLogRecord {
    OtherRecord(byte flags, byte subFlags, byte[] data) {
        super(flags, subFlags, data);
    }

    @Override
    public String getName() {
        return null;
    }
}
