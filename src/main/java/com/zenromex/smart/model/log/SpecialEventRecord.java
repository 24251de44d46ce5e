/*
 * Decodes a special-event log entry; it skips every optional field except the time and reads the
 * event code last.
 */
package com.zenromex.smart.model.log;

import app.util.ByteUtils;

public class SpecialEventRecord extends BaseLogRecord {
    private SpecialEvent specialEvent;

    SpecialEventRecord(byte[] data) {
        super(data);
        parseBody(data, data[0] + 1);
    }

    SpecialEventRecord(byte flags, byte subFlags, byte[] data) {
        super(flags, subFlags, data);
        parseBody(data, 2);
    }

    private void parseBody(byte[] data, int offset) {
        int i = offset;

        if ((flags & 0x01) == 1) i++;//subtype
        if ((flags & 0x02) == 2) i++;
        // The key-flag and door bytes are skipped without decoding.
        if ((flags & 0x04) == 4) i++;
        if ((flags & 0x08) == 8) i++;
        if ((flags & 0x10) == 0x10) {
            i += 18;
        }
        if ((flags & 0x20) == 0x20) {
            i += 18;
        }
        if ((flags & 0x40) == 0x40) {
            byte[] v = new byte[4];
            System.arraycopy(data, i, v, 0, v.length);
            time = (long) ByteUtils.readLittleEndianInt(v, 0) * 1000;
            i += 4;
        }
        // high bit set (flags is a signed byte)
        if ((flags & ~0x7f) == -128) {
            i += 10;
        }

        // The extra byte is skipped, not stored, so isAlertFlag and isLockoutFlag are false for
        // this type.
        if ((subFlags & 1) == 1) i++;//extra
        if ((subFlags & 4) == 4) i += 18;
        // createRecord and parseRecord build this class only when this bit is set, so records from
        // them always get a specialEvent.
        if ((subFlags & 8) == 8) {
            specialEvent = SpecialEvent.fromCode(ByteUtils.combineToShort(data[i + 1], data[i]));
        }
    }

    @Override
    public String getName() {
        return "";
    }

    public SpecialEvent getSpecialEvent() {
        return specialEvent;
    }

    @Override
    public String toString() {
        return "Special event：" + specialEvent;
    }
}
