/*
 * Base for variable-length log records whose optional fields are announced by bits in a flags byte
 * and a subFlags byte. createRecord and parseRecord choose the subclass. The matching constructor
 * reads the subtype and operation-object bytes, and then each subclass's parseBody walks the rest
 * from the same start offset, so both must skip the same leading bytes.
 */
package com.zenromex.smart.model.log;

import com.zenromex.smart.profiles.ProfileChecker;

public abstract class BaseLogRecord implements LogRecord {
    /**
     * Milliseconds; only subclasses set it, from a 4-byte seconds count, and it stays 0 when flags
     * bit 0x40 is clear.
     */
    long time;
    byte flags, subFlags, extra;
    byte[] rawData;
    UserType userType;
    RecordSubtype subtype;

    /**
     * Returns null when data.length differs from ProfileChecker's length plus 2, or when no branch
     * matches. The subFlags 0x08 test comes first: flags 0x0C with subFlags 0x08 gives
     * ManagementRecord, while flags 0x08 with subFlags 0x08 gives SpecialEventRecord, not
     * DoorEntryRecord.
     */
    static public BaseLogRecord createRecord(byte flags, byte subFlags, byte[] data) {
        int recLen = ProfileChecker.getLength(flags, subFlags) + 2;
        if (recLen != data.length)
            return null;
        if ((subFlags & 0x08) == 0x08)//special event flag
        {
            if ((flags & 0x04) == 0x04)//key flag
                return new ManagementRecord(flags, subFlags, data);
            else
                return new SpecialEventRecord(flags, subFlags, data);
        }
        if ((subFlags & 0x02) == 0x02)
            return new OtherRecord(flags, subFlags, data);
        if ((flags & 0x04) == 0x04)//key flag
            return new ManagementRecord(flags, subFlags, data);
        if ((flags & 0x08) == 0x08)
            return new DoorEntryRecord(flags, subFlags, data);
        return null;
    }

    static public BaseLogRecord parseRecord(byte[] data) {
        byte flagBlockLength = data[0];
        byte[] body = new byte[flagBlockLength];
        System.arraycopy(data, 1, body, 0, body.length);
        // Points past the length byte and the flag block, then past the subtype and
        // operation-object bytes, so data[offset] is the key-flag byte; e.g. data[0] = 2 with
        // flags 0x05 gives offset 4.
        int offset = data[0] + 1;
        byte flags = body[0];
        if ((flags & 0x01) == 0x01) offset++;
        if ((flags & 0x02) == 0x02) offset++;
        if ((flags & 0x04) == 0x04) //key flag
        {
            // Bytes are signed, so values 0x80 and above are negative and also choose
            // ManagementRecord.
            if (data[offset] < 0x11)
                return new ManagementRecord(data);
            else
                return new DoorEntryRecord(data);
        }

        if (flagBlockLength > 1) {
            // body[1] is data[2], the same byte the constructor stores as subFlags.
            if ((body[1] & 0x08) == 0x08) {//special event flag
                return new SpecialEventRecord(data);
            }
        }
        return null;
    }

    BaseLogRecord(byte flags, byte subFlags, byte[] data) {
        this.flags = flags;
        this.subFlags = subFlags;
        this.rawData = data;

        int offset = 2;
        if ((flags & 0x01) == 0x01)//record subtype exists
        {
            subtype = RecordSubtype.fromCode(data[offset]);
            offset++;
        }
        if ((flags & 0x02) == 0x02)//operation object exists
        {
            this.userType = UserType.fromCode(data[offset]);
        }
    }

    /**
     * An array under three bytes leaves every field at its default. With flagBlockLength 1, subFlags is
     * taken as 0.
     */
    BaseLogRecord(byte[] data) {
        byte flagBlockLength;
        if (data.length < 3)
            return;

        flagBlockLength = data[0];

        flags = data[1];
        if (flagBlockLength > 1)
            subFlags = data[2];
        else
            subFlags = 0x00;

        this.rawData = data;

        int offset = flagBlockLength + 1;

        if ((flags & 0x01) == 0x01)//record subtype exists
        {
            subtype = RecordSubtype.fromCode(data[offset]);
            offset++;
        }
        if ((flags & 0x02) == 0x02)//operation object exists
        {
            this.userType = UserType.fromCode(data[offset]);
        }
    }

    public UserType getUserType() {
        return this.userType;
    }

    @Override
    public long getTime() {
        return time;
    }

    public RecordSubtype getSubtype() {
        return subtype;
    }

    public byte getExtra() {
        return extra;
    }

    /**
     * extra stays 0 unless a subclass read it under subFlags bit 0x01, so without that byte both
     * flag tests return false.
     */
    public boolean isAlertFlag() {
        return extra == 0x7a;
    }

    public boolean isLockoutFlag() {
        return extra == 0x0e;
    }

    public enum RecordCategory {
        Control, KeyManage, Attack, UNKNOWN
    }
}
