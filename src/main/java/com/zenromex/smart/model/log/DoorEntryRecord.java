/*
 * Decodes a door open/close log entry by walking, in a fixed order, the optional fields that the
 * flags bits announce, starting from the offset its constructor passes. It keeps the action, the
 * operator name, the time and the extra byte, and it skips everything else.
 */
package com.zenromex.smart.model.log;

import app.util.ByteUtils;

public class DoorEntryRecord extends BaseLogRecord implements DoorRecord {
    private DoorAction action;
    private String operatorName;

    DoorEntryRecord(byte[] data) {
        super(data);
        // data[0] + 1 skips the length byte and the flag block.
        parseBody(data, data[0] + 1, true);
    }

    DoorEntryRecord(byte flags, byte subFlags, byte[] data) {
        super(flags, subFlags, data);
        parseBody(data, 2, false);
    }

    /**
     * lengthPrefixed marks the length-prefixed form. There the action comes from the key-flag byte through
     * fromCode. The flag-pair form uses the door byte through fromLegacyCode. Both bytes are
     * always skipped when present so later offsets stay right.
     */
    private void parseBody(byte[] data, int offset, boolean lengthPrefixed) {
        int i = offset;
        if ((flags & 0x01) == 1) i++;//subtype
        if ((flags & 0x02) == 2) i++;
        if ((flags & 0x04) == 4) {
            if (lengthPrefixed) {
                this.action = DoorAction.fromCode(data[i]);
            }
            i++;
        }
        if ((flags & 0x08) == 8) {
            if (!lengthPrefixed) this.action = DoorAction.fromLegacyCode(data[i]);
            i++;
        }
        if ((flags & 0x10) == 0x10) {
            byte[] v = new byte[18];
            System.arraycopy(data, i, v, 0, v.length);
            operatorName = ByteUtils.bytesToUtf8String(v).trim();
            i += 18;
        }
        if ((flags & 0x20) == 0x20) {
            byte[] v = new byte[18];
            System.arraycopy(data, i, v, 0, v.length);
            // Both 18-byte name fields write operatorName, so when flags has both 0x10 and 0x20
            // the second one wins.
            operatorName = ByteUtils.bytesToUtf8String(v).trim();
            i += 18;
        }
        if ((flags & 0x40) == 0x40) {
            byte[] v = new byte[4];
            System.arraycopy(data, i, v, 0, v.length);
            // Little-endian seconds times 1000; the cast comes first, so values such as
            // 1,700,000,000 seconds do not overflow int.
            time = (long) ByteUtils.readLittleEndianInt(v, 0) * 1000;
            i += 4;
        }
        // high bit set (flags is a signed byte)
        if ((flags & ~0x7f) == -128) {
            // The 10-byte block is skipped so that the extra byte below is read at the right
            // place.
            i += 10;
        }
        // Read only after every earlier field is skipped; e.g. in the flag-pair form with flags
        // 0x41 and subFlags 0x01, the subtype is at 2, the time at 3 to 6 and extra at 7.
        if ((this.subFlags & 0x01) == 1) {
            extra = data[i];
        }
    }

    @Override
    public UserType getUserType() {
        return userType;
    }

    @Override
    public String getName() {
        return operatorName;
    }

    @Override
    public DoorAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "Door opening and closing records：，OperatingObject: " + userType + "，operator name: " + operatorName + "，action: " + action + "，time: " + time;
    }
}
