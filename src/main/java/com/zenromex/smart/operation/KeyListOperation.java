/*
 * Reads the device's key list over BLE using a small state machine. requestKeyList moves to SETUP
 * and asks for the list. The first notification gives the total byte length and key count. Each
 * requestNextChunk write then yields one notification of up to 19 bytes until the buffer is full.
 * parseKeyList splits the buffer into records and hands each to the KeyListListener before the
 * operation succeeds.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.MoKeyInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

public class KeyListOperation extends BaseOperation {

    /**
     * This is the record count announced by the device; parsing stops after this many records even
     * if bytes remain.
     */
    private int expectedLength;
    private byte[] receiveBuffer;
    private int receiveOffset;
    /**
     * Only SETUP and RECEIVING accept notifications; a notification in any other state fails the
     * operation.
     */
    private int readState;

    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_START = 1;
    private static final int STATE_SETUP = 2;
    private static final int STATE_RECEIVING = 3;
    private static final int STATE_FINISHED = 4;


    private final UUID lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
    private final UUID keyListUuid = Profile.getUUID(36, device.getDeviceMode());

    public interface KeyListListener extends OperationListener {
        void onKeyInfo(MoKeyInfo info);

        void onKeyCount(int count);
    }

    private final ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onResponse(int code) {
            // Open notification callback.
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Notification data callback.
            if (service.equals(lockServiceUuid) && character.equals(keyListUuid)) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                // Process received value.
                AppLogger.logWarning("receive value ***********: " + ByteUtils.bytesToHexString(value));
                // Bytes 0–3 hold the total length (little-endian) and bytes 4–5 the key count. A
                // SETUP reply shorter than six bytes falls through to the failure branch.
                if (readState == STATE_SETUP && value.length >= 6) {
                    int length = ByteUtils.readLittleEndianInt(value, 0); // 4 byte
                    expectedLength = ByteUtils.combineToShort(value[5], value[4]); // Number of keys.
                    if (length < 0) {
                        fail(new InternalException(value));
                        return;
                    }
                    ((KeyListListener) listener).onKeyCount(expectedLength);
                    receiveBuffer = new byte[length];
                    receiveOffset = 0;

                    // A zero length skips chunk requests and parses an empty buffer, which reports
                    // no keys and succeeds.
                    if (length > 0) {
                        readState = STATE_RECEIVING;
                        requestNextChunk();
                    } else {
                        parseKeyList();
                    }
                } else if (readState == STATE_RECEIVING) {
                    // At most 19 bytes are copied, and never past the buffer end. For example, a
                    // length of 45 fills as 19, 19 and 7 across three chunk requests, then parses.
                    int copied = Math.min(Math.min(19, value.length), receiveBuffer.length - receiveOffset);
                    System.arraycopy(value, 0, receiveBuffer, receiveOffset, copied);
                    receiveOffset += copied;
                    if (receiveOffset >= receiveBuffer.length) {
                        AppLogger.logWarning("receive finish");
                        parseKeyList();
                    } else {
                        requestNextChunk();
                    }
                } else {
                    fail(new InternalException());
                }
            }
        }
    };

    /**
     * Each record is a 2-byte id, a flags byte, a subFlags byte, then getLength(flags, subFlags)
     * plus 2 data bytes. If getLength gives 6, the record spans 4 + 8 = 12 bytes.
     */
    private void parseKeyList() {
        AppLogger.logWarning(ByteUtils.bytesToHexString(receiveBuffer)); // debug
        int index = 0;
        int position = 0;
        while (index < receiveBuffer.length && position < expectedLength) {
            // With fewer than four bytes left a record header cannot fit, so a truncated buffer
            // fails instead of reading past the end.
            if (receiveBuffer.length - index < 4) {
                fail(new InternalException(receiveBuffer));
                return;
            }
            short id = ByteUtils.combineToShort(receiveBuffer[index++], receiveBuffer[index++]);
            byte flags = receiveBuffer[index++];
            byte subFlags = receiveBuffer[index++];
            int len = ProfileChecker.getLength(flags, subFlags);
            len += 2;
            AppLogger.logWarning("length: " + len +", index: " + index + ", data size: " + receiveBuffer.length);
            // A negative or overrunning data length fails the operation before the copy, so the
            // copy never throws.
            if (len < 0 || len > receiveBuffer.length - index) {
                fail(new InternalException(receiveBuffer));
                return;
            }
            byte[] data = new byte[len];
            System.arraycopy(receiveBuffer, index, data, 0, len);
            MoKeyInfo info = new MoKeyInfo(id, flags, subFlags, data);

            ((KeyListListener) listener).onKeyInfo(info);
            index += len;
            position++;
            AppLogger.logWarning("read :" + info.toString());
        }
        finishReceive();
    }

    private void finishReceive() {
        readState = STATE_FINISHED;
        succeed();
    }

    private void requestKeyList() {
        byte[] command = new byte[]{(byte) 0xa2, 0x03};
        // The state is set before the write, so even a fast reply is treated as the header.
        readState = STATE_SETUP;
        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, command, writeCallback);
    }

    private void requestNextChunk() {
        // This request differs from requestKeyList only in its second byte.
        byte[] command = new byte[]{(byte) 0xa2, 0x01};
        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, command, writeCallback);
    }


    public KeyListOperation(Context context, Device device, KeyListListener listener) {
        super(context, device, listener);
    }

    @Override
    protected void prepare() {
        timeoutMs = 20000L;
        // Because of this reset, a notification arriving before start fails the operation.
        readState = STATE_NOT_STARTED;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, keyListUuid, responseCallback);
    }

    @Override
    void start() {
        super.start();
        requestKeyList();
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        BleClient.disableNotify(device.getMac(), lockServiceUuid, keyListUuid, unnotifyCallback);
    }
}
