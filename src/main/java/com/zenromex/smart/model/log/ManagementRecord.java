/*
 * Decodes a key-management log entry from either factory form, walking the optional fields in the
 * same order as the other BaseLogRecord subclasses. Besides the key action, both names and the
 * time, it keeps a key index and 8 key bytes from the 10-byte block, plus a special-event code
 * from the subFlags fields.
 */
package com.zenromex.smart.model.log;

import app.util.ByteUtils;

public class ManagementRecord extends BaseLogRecord implements KeyManageRecord {
    private KeyAction keyAction;
    private SpecialEvent specialEvent;
    private String keyName, operatorName;

    private byte keyIndex;
    private byte[] keyData;

    ManagementRecord(byte[] data) {
        super(data);
        parseBody(data, data[0] + 1);
    }

    ManagementRecord(byte flags, byte subFlags, byte[] data) {
        super(flags, subFlags, data);
        parseBody(data, 2);
    }

    private void parseBody(byte[] data, int offset) {
        int i = offset;

        if ((flags & 0x01) == 1) i++;//subtype
        if ((flags & 0x02) == 2) i++;
        if ((flags & 0x04) == 4) {
            // parseRecord builds this class only when this byte is below 0x11.
            keyAction = KeyAction.fromCode(data[i]);
            i++;
        }
        if ((flags & 0x08) == 8) {
            i++;
        }
        if ((flags & 0x10) == 0x10) {
            byte[] v = new byte[18];
            System.arraycopy(data, i, v, 0, v.length);
            keyName = ByteUtils.bytesToUtf8String(v).trim();
            i += 18;
        }
        if ((flags & 0x20) == 0x20) {
            byte[] v = new byte[18];
            System.arraycopy(data, i, v, 0, v.length);
            operatorName = ByteUtils.bytesToUtf8String(v).trim();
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
            // Only j = 1 and j = 2 do anything: the byte at i is skipped, keyIndex is at i+1 and
            // keyData at i+2 to i+9. E.g. in the flag-pair form, flags 0x94 puts the key byte at
            // 2, the name at 3 to 20, keyIndex at 22 and keyData at 23 to 30, leaving i = 31.
            for (int j = 1; j < 11; j++) {
                switch (j) {
                    case 1:
                        keyIndex = data[i + j];
                        break;
                    case 2:
                        keyData = new byte[8];
                        System.arraycopy(data, i + j, keyData, 0, 8);
                        break;
                }
            }
            i += 10;
        }
        if ((subFlags & 0x01) == 1) {
            extra = data[i];
            i++;
        }
        // Skips an 18-byte subFlags field that this class does not keep.
        if ((subFlags & 0x04) == 4) i += 18;
        if ((subFlags & 0x08) == 8) {
            // The bytes at i and i+1 go to combineToShort with the later byte first.
            specialEvent = SpecialEvent.fromCode(ByteUtils.combineToShort(data[i + 1], data[i]));
        }
    }

    @Override
    public UserType getUserType() {
        return userType;
    }

    @Override
    public String getUserName() {
        return keyName;
    }

    @Override
    public KeyAction getAction() {
        return keyAction;
    }

    @Override
    public String getName() {
        return null;
    }

    public SpecialEvent getSpecialEvent() {
        return specialEvent;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    @Override
    public String toString() {
        return "Management records：，OperatingObject: " + userType + "，key name: " + keyName + "，action: " + keyAction + "，time: " + time;
    }
}
