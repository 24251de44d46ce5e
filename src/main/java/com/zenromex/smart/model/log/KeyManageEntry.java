/*
 * Decodes a fixed 45-byte key-management record: key name at 0 to 17, state at 18, key type at 19,
 * user name at 20 to 37 and a date-time at 38 to 44. The state becomes the KeyAction, and the key
 * type is read together with direction.
 */
package com.zenromex.smart.model.log;

import app.util.ByteUtils;

/**
 * Fixed 45-byte layout (KEY_MANAGE_LENGTH); a shorter array makes the copies throw.
 */
public class KeyManageEntry extends BaseRecord implements KeyManageRecord {

    /**
     * Second 18-byte name; getName from BaseRecord returns the first one, keyName.
     */
    private String userName;

    public KeyManageEntry(byte[] data, int direction) {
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

        byte[] userNameBytes = new byte[18];
        System.arraycopy(rawData, 20, userNameBytes, 0, 18);
        userName = ByteUtils.bytesToUtf8String(userNameBytes).trim();

        byte[] timeBytes = new byte[7];
        System.arraycopy(rawData, 38, timeBytes, 0, 7);
        time = ByteUtils.parseDateTime7(timeBytes);
    }

    @Override
    public UserType getUserType() {
        // With direction 0, only code 2 gives ShareKey and every other code gives MagicKey.
        // Otherwise, 1 to 4 give Admin, MagicKey, ShareKey and Fingerprint. Code 2 thus changes
        // meaning with direction, and Unknown is never returned.
        if (direction == 0x00) {
            switch (keyType) {
                case 0x01:
                    return UserType.MagicKey;
                case 0x02:
                    return UserType.ShareKey;
                default:
                    return UserType.MagicKey;
            }
        }
        switch (keyType) {
            case 0x01:
                return UserType.Admin;
            case 0x02:
                return UserType.MagicKey;
            case 0x03:
                return UserType.ShareKey;
            case 0x04:
                return UserType.Fingerprint;
            default:
                return UserType.MagicKey;
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public KeyAction getAction() {
        // States 1 to 4 map to Add, Delete, Edit and Query; anything else is Unknown.
        switch (state) {
            case 0x01:
                return KeyAction.Add;
            case 0x02:
                return KeyAction.Delete;
            case 0x03:
                return KeyAction.Edit;
            case 0x04:
                return KeyAction.Query;
            default:
                return KeyAction.Unknown;
        }
    }

    @Override
    public String toString() {
        return "Key Management Record：" + keyName + ", " + getAction() + ", " + getUserType() + ", " + userName + "，" + time;
    }
}
