/*
 * Decodes a fixed 27-byte door record: bytes 0 to 17 hold the trimmed UTF-8 key name, byte 18 the
 * state, byte 19 the key type and bytes 20 to 26 a date-time. getUserType and getAction translate
 * the stored bytes on each call instead of storing enums.
 */
package com.zenromex.smart.model.log;

import app.util.ByteUtils;

/**
 * Fixed 27-byte layout (DOOR_EVENT_LENGTH); a shorter array makes the copy throw.
 */
public class DoorEventRecord extends BaseRecord implements DoorRecord {

    public DoorEventRecord(byte[] data) {
        super(data);
        parseFields();
    }

    /**
     * direction stays 0 when the one-argument constructor is used.
     */
    public DoorEventRecord(byte[] data, int direction) {
        super(data);
        this.direction = direction;
        parseFields();
    }

    private void parseFields() {
        byte[] keyNameBytes = new byte[18];
        System.arraycopy(rawData, 0, keyNameBytes, 0, 18);
        keyName = ByteUtils.bytesToUtf8String(keyNameBytes).trim();

        state = rawData[18];
        keyType = rawData[19];

        byte[] timeBytes = new byte[7];
        System.arraycopy(rawData, 20, timeBytes, 0, 7);
        time = ByteUtils.parseDateTime7(timeBytes);
    }

    @Override
    public UserType getUserType() {
        // Codes 1 to 6 match UserType.fromCode, but 7 and above give Unknown here.
        switch (keyType) {
            case 0x01:
                return UserType.Admin;
            case 0x02:
                return UserType.MagicKey;
            case 0x03:
                return UserType.ShareKey;
            case 0x04:
                return UserType.Button;
            case 0x05:
                return UserType.Fingerprint;
            case 0x06:
                return UserType.Key;
            default:
                return UserType.Unknown;
        }
    }

    @Override
    public DoorAction getAction() {
        // direction flips the meaning of state. With direction 0, state 1 is Unlock; with any
        // other direction, state 1 is Lock, and every other state gives the opposite.
        if (direction == 0x00) {
            if (state != 1) {
                return DoorAction.Lock;
            }
            return DoorAction.Unlock;
        }
        if (state != 1) {
            return DoorAction.Unlock;
        }
        return DoorAction.Lock;
    }

    @Override
    public String toString() {
        return "Door opening and closing records：" + keyName + "，" + getUserType() + "，" + getAction() + "，" + time;
    }
}
