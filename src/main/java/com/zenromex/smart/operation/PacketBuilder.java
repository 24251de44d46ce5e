/*
 * Static helpers that lay out the fixed-size byte frames sent to a device: command frames carrying
 * a credential key, name and entry records, channel requests, login and setting requests, a
 * seven-byte UTC clock reading and a random MD5 nonce. Frames that end in a checksum compute it
 * over every byte before it.
 */
package com.zenromex.smart.operation;

import app.lock.command.LockOperation;
import app.util.AppLogger;
import app.util.ByteUtils;

import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

class PacketBuilder {
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;

    /**
     * Hashes a random UUID string, the current millisecond clock and the input in decimal, so
     * repeated calls with the same input still differ.
     */
    static byte[] digestNonce(int input) {
        String uuid = randomUuid();
        String timeStamp = "" + System.currentTimeMillis();
        return ByteUtils.md5Digest(uuid + timeStamp + input);
    }

    static byte[] utcTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, hence the +1; the year takes two bytes, high byte first,
        // and each other field takes one byte.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        byte[] timestamp = new byte[7];
        timestamp[0] = ByteUtils.highByte((short) year);
        timestamp[1] = ByteUtils.lowByte((short) year);
        timestamp[2] = (byte) month;
        timestamp[3] = (byte) day;
        timestamp[4] = (byte) hour;
        timestamp[5] = (byte) minute;
        timestamp[6] = (byte) second;
        return timestamp;
    }

    /**
     * Bytes 0 to 15 are for the key, 16 and 17 for an ack key id, 18 for the command and 19 for a
     * checksum over bytes 0 to 18. The tail of a key longer than 16 bytes is overwritten, and a
     * key longer than 20 bytes makes the copy throw.
     */
    static byte[] buildCommand(Credential key, byte command) {
        byte[] command_bytes = new byte[20];
        byte[] fragment = key.getKey();
        System.arraycopy(fragment, 0, command_bytes, 0, fragment.length);
        // Only a command of -1 (0xFF) sent with an AckKeyModel carries that key's id, high byte
        // first; every other case writes zeros.
        if ((command == -1) && key instanceof AckKeyModel) {
            short ackID = ((AckKeyModel) key).getKeyId();
            command_bytes[16] = ByteUtils.highByte(ackID);
            command_bytes[17] = ByteUtils.lowByte(ackID);
        } else {
            command_bytes[16] = 0;
            command_bytes[17] = 0;
        }

        command_bytes[18] = command;
        command_bytes[19] = ByteUtils.checksum(command_bytes, 19);
        // The frame carries the key bytes, so only the command is logged.
        AppLogger.logWarning("command " + command);
        return command_bytes;
    }

    static byte[] encodeName(String name) {
        // Returns a 15-byte field: the UTF-8 name is cut at 15 bytes, which can split a multibyte
        // character, and a shorter name is padded with zeros.
        byte[] data = new byte[15];
        byte[] name_bytes = ByteUtils.getUtf8Bytes(name);
        int max_len = 15;
        int threshold = (name_bytes.length <= max_len) ? name_bytes.length : max_len;
        System.arraycopy(name_bytes, 0, data, 0, threshold);
        return data;
    }

    /**
     * Byte 0 is 4 and bytes 1 and 2 hold the group, high byte first. Byte 3 is 1 for MODE_ONE, 2
     * for MODE_TWO and stays 0 for any other mode; the rest is zero and no checksum is added.
     */
    static byte[] buildChannelRequest(short mConnectGroup, int advMode) {
        byte[] bean = new byte[20];
        bean[0] = 4;
        bean[1] = ByteUtils.highByte(mConnectGroup);
        bean[2] = ByteUtils.lowByte(mConnectGroup);
        if (advMode == MODE_ONE) {
            bean[3] = 1;
        } else if (advMode == MODE_TWO) {
            bean[3] = 2;
        }
        return bean;

    }

    static byte[] buildEntry(Credential key) {
        // Byte 0 tags the credential kind: 1 for DeviceInfo, 2 for AckKeyModel and 0 otherwise.
        // Bytes 1 to 18 hold up to 18 UTF-8 name bytes, and byte 19 is the checksum of bytes 0 to
        // 18.
        byte[] entry = new byte[20];
        if (key instanceof DeviceInfo) {
            entry[0] = 1;
        } else if (key instanceof AckKeyModel) {
            entry[0] = 2;
        }
        byte[] name_bytes = ByteUtils.getUtf8Bytes(key.getName());
        int max_length = 18;
        int threshold = (name_bytes.length <= max_length) ? name_bytes.length : max_length;
        System.arraycopy(name_bytes, 0, entry, 1, threshold);
        entry[19] = ByteUtils.checksum(entry, 19);
        return entry;
    }

    private static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    static byte[] wrapRequest(LockOperation action, byte[] body, int fragmentCount) {
        // fragmentCount is only compared with zero. With zero the result is 18 bytes: an opcode (1
        // for Login, 2 for both Set and UpdatePwd, 0 otherwise), the body from byte 1 and a
        // checksum of bytes 0 to 16 at byte 17. A body over 16 bytes runs into the checksum byte
        // or past the end.
        if (fragmentCount == 0) {
            byte[] content = new byte[18];
            switch (action) {
                case Login:
                    content[0] = 1;
                    break;
                case Set:
                    content[0] = 2;
                    break;
                case UpdatePwd:
                    content[0] = 2;
                    break;
                default:
                    break;
            }
            System.arraycopy(body, 0, content, 1, body.length);
            content[17] = ByteUtils.checksum(content, 17);
            return content;
        } else {
            // Otherwise the result is a 20-byte frame: 0x01, 1, an opcode (1 for Set, 3 for
            // UpdatePwd, 5 for Login, 0 otherwise), the body from byte 3 and a checksum of bytes 0
            // to 18 at byte 19.
            byte[] frame = new byte[20];
            frame[0] = 0x01;
            frame[1] = 1;
            switch (action) {
                case Set:
                    frame[2] = 1;
                    break;
                case UpdatePwd:
                    frame[2] = 0x03;
                    break;
                case Login:
                    frame[2] = 0x05;
                    break;
                default:
                    break;
            }
            System.arraycopy(body, 0, frame, 3, body.length);
            frame[19] = ByteUtils.checksum(frame,19);
            return frame;
        }
    }
}
