/*
 * Reads a device's list of fingerprint keys over BLE one key at a time, reporting each key and a
 * key count to a KeyListener and adding up a total fingerprint count. Mode 3 devices talk through
 * sendData and framed replies in onData. Every other mode writes commands to a characteristic and
 * gets replies as notifications on it. start() sends the first request, and each reply is answered
 * with a further request until a one-byte ack ends the read. readState makes sure the listener's
 * onComplete runs at most once after each prepare().
 */
package com.zenromex.smart.operation;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.util.AppLogger;
import app.util.ByteUtils;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.SimpleKeyInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

/**
 * Header fields from one key record are held here until the key's name frame arrives and both are
 * merged into a SimpleKeyInfo.
 */
public class FingerprintKeyOperation extends BaseOperation {

    private short keyId;
    private byte firstIndex;
    private byte lastIndex;
    /**
     * Bit i set means fingerprint slot i of the current key counts toward fingerprintCount; only
     * the low 16 bits are examined.
     */
    private short enabledMask;
    private int pendingCount;
    private boolean enabled;
    /**
     * Running total over every key header read by this operation, not per key.
     */
    private int fingerprintCount;

    /**
     * Allocated only by the mode 3 branch of startEnrollment; onData puts 4 name bytes from the
     * header frame at offsets 0-3 and 14 more at offsets 4-17.
     */
    private byte[] keyBuffer;

    /**
     * Holds one of the STATE_ constants. STARTING exists only in mode 0, where the first ack must
     * trigger the first read instead of ending the operation.
     */
    private int readState;
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTING = 1;
    private static final int STATE_READING = 2;
    private static final int STATE_FINISHED = 3;

    private UUID lockServiceUuid, keyListUuid;

    public FingerprintKeyOperation(Context context, Device device, KeyListener listener) {
        super(context, device, listener);

        // Mode 3 has no service or characteristic UUIDs, so both stay null. Every notify, write
        // and disableNotify below is guarded by the same mode check.
        if(device.getDeviceMode() == 3) {
            return;
        }
        // Service and characteristic UUIDs for the device's mode come from Profile, and onNotify
        // compares incoming notifications against them.
        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        keyListUuid = Profile.getUUID(36, device.getDeviceMode());
    }

    /**
     * Receives the result of enabling notifications and every notification while they are on; it
     * is registered only for modes other than 3.
     */
    private final ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onResponse(int status) {
            // A failed notification subscription fails the whole operation, and the GATT status
            // goes into the exception message.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            // Notifications from other characteristics on the same connection are ignored.
            if (!serviceUuid.equals(lockServiceUuid)
                    || !characteristicUuid.equals(keyListUuid)) {
                return;
            }


            AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
            AppLogger.logWarning("receive value ***********: " + ByteUtils.bytesToHexString(value));

            // Reply length selects the frame type: 1 is ack or error, 2 is count, 4 is a short
            // header, 18 is a name, 20 is a full header.
            if (value.length == 1) {
                if (ProfileChecker.isAck(value[0])) {
                    // In mode 0 the first ack only confirms the start command, so the state moves
                    // to READING and the first record is requested; any later ack ends the read.
                    if (readState == STATE_STARTING) {
                        readState = STATE_READING;
                        sendReadAck();
                    } else {
                        AppLogger.logWarning("Number of fingerprints：" + fingerprintCount);
                        completeEnrollment();
                    }

                } else {
                    reportProfileError(value[0]);
                }

            } else if (value.length == 2) {

                // Two-byte frame carries the key count, which goes straight to the listener before
                // the next frame is requested.
                int count = ByteUtils.combineToShort(value[0], value[1]);

                ((KeyListener) listener).onCountReceived(count);

                sendReadAck();

            } else if (value.length == 4) {

                // Short header with no mask or pending count; enabledMask and pendingCount keep
                // the values from the last 20-byte header.
                keyId = ByteUtils.combineToShort(value[0], value[1]);
                firstIndex = value[2];
                lastIndex = value[3];

                sendReadAck();

            } else if (value.length == 18) {

                // Name frame: all 18 bytes are decoded as UTF-8 and trimmed, then merged with the
                // stored header. Device indices are shifted by one, so firstIndex 1 becomes 0.
                String name = ByteUtils.bytesToUtf8String(value).trim();
                SimpleKeyInfo keyInfo = new SimpleKeyInfo(keyId, name, firstIndex - 1,
                        lastIndex - 1, enabledMask, pendingCount);

                // A name frame whose first three bytes are all 1 marks the key.
                if (value[0] == 1 && value[1] == 1 && value[2] == 1) {
                    keyInfo.setMarked(true);
                }
                AppLogger.logWarning("read key: " + keyInfo);
                ((KeyListener) listener).onKeyRead(keyInfo);

                sendReadAck();

            } else if (value.length == 20) {
                keyId = ByteUtils.combineToShort(value[0], value[1]);
                firstIndex = value[2];
                lastIndex = value[3];
                enabledMask = ByteUtils.combineToShort(value[4], value[5]);
                // pendingCount takes bytes 7 and 6 in the reverse order of the other two-byte
                // fields.
                pendingCount = ByteUtils.combineToShort(value[7], value[6]);

                // Adds pending plus enabled slots. Example: mask 0x0005 (bits 0 and 2) and
                // pendingCount 1 add 3. Mask 0x8000 is a negative short, but after sign extension
                // bit 15 still reads as 1 and is counted.
                fingerprintCount += pendingCount;
                for (int i = 0; i < 16; i++) {
                    if (((enabledMask >> i) & 1) == 1) {
                        fingerprintCount++;
                    }
                }

                sendReadAck();

            } else {
                reportProfileError(value[0]);
            }
        }

    };

    /**
     * Three-byte framed request (third byte 0) sent through sendData; onData sends it after every
     * mode 3 frame.
     */
    private void requestFingerprintCount() {
        byte[] req = new byte[3];
        req[0] = 0x02;
        req[1] = 0x0E;
        sendData(req);
    }

    /**
     * Sends the first command and sets readState. In mode 3 keyBuffer must be allocated here,
     * before any frame reaches onData.
     */
    private void startEnrollment() {

        if(device.getDeviceMode() == 3) {
            byte[] enrollmentKeyCommand = new byte[3];
            enrollmentKeyCommand[0] = 0x02;
            enrollmentKeyCommand[1] = 0x0D;
            sendData(enrollmentKeyCommand);
            keyBuffer = new byte[18];
            readState = STATE_READING;
            return;
        }

        byte[] enrollmentKeyCommand;

        // Mode 0 uses 20-byte commands, and the first ack that follows this one must not end the
        // read, so the state becomes STARTING. Other modes use two-byte commands and start in
        // READING.
        if (device.getDeviceMode() == 0) {
            enrollmentKeyCommand = new byte[20];
            enrollmentKeyCommand[0] = 0x11;
            readState = STATE_STARTING;
        } else {
            enrollmentKeyCommand = new byte[]{(byte)0xA2,0x03};
            readState = STATE_READING;
        }

        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, enrollmentKeyCommand, writeCallback);
    }

    /**
     * Asks for the next frame. It is reached only from onNotify, so it is never used for mode 3.
     */
    private void sendReadAck() {
        byte[] enrollmentKeyCommand;
        if (device.getDeviceMode() == 0) {
            enrollmentKeyCommand = new byte[20];
            enrollmentKeyCommand[0] = 0x01;
        } else {
            enrollmentKeyCommand = new byte[]{(byte)0xA2,0x01};
        }

        BleClient.write(device.getMac(), lockServiceUuid, keyListUuid, enrollmentKeyCommand, writeCallback);
    }

    @Override
    protected void prepare() {
        // The operation has no timeout. Resetting readState lets complete() notify the listener
        // again on a new run.
        timeoutMs = NO_TIMEOUT;
        readState = STATE_NOT_STARTED;

        if(device.getDeviceMode() == 3) {
            return;
        }
        BleClient.enableNotify(device.getMac(), lockServiceUuid, keyListUuid, responseListener);
    }

    @Override
    protected void onData(byte[] value, boolean isLast) {
        if (value.length == 16) {

            keyId = ByteUtils.combineToShort(value[0], value[1]);
            firstIndex = value[2];
            lastIndex = value[3];
            enabledMask = ByteUtils.combineToShort(value[4], value[5]);
            pendingCount = ByteUtils.combineToShort(value[7], value[6]);
            // Only the 16-byte mode 3 header carries an enabled flag; notification-path keys are
            // built without it.
            enabled = (value[8] == 1);

            fingerprintCount += pendingCount;
            for (int i = 0; i < 16; i++) {
                if (((enabledMask >> i) & 1) == 1) {
                    fingerprintCount++;
                }
            }

            System.arraycopy(value, 12, keyBuffer, 0, 4);
        } else if (value.length == 14) {

            // The 4 bytes from the header and these 14 fill keyBuffer's 18 bytes, the same name
            // length as the notification path.
            System.arraycopy(value, 0, keyBuffer, 4, 14);

            String name = ByteUtils.bytesToUtf8String(keyBuffer).trim();
            SimpleKeyInfo keyInfo = new SimpleKeyInfo(keyId, name, firstIndex - 1,
                    lastIndex - 1, enabledMask, pendingCount, enabled);

            if (keyBuffer[0] == 1 && keyBuffer[1] == 1 && keyBuffer[2] == 1) {
                keyInfo.setMarked(true);
            }

            AppLogger.logWarning("read key: " + keyInfo);
            ((KeyListener) listener).onKeyRead(keyInfo);

        } else if (value.length == 1) {
            if (ProfileChecker.isAck(value[0])) {
                completeEnrollment();
            }
        }
        // Sent after every frame, including the final ack.
        requestFingerprintCount();
    }

    @Override
    void start() {
        super.start();
        startEnrollment();
    }


    @Override
    public void enqueue() {
        start();
    }

    private void completeEnrollment() {
        succeed();
    }

    @Override
    protected void complete() {
        if (readState == STATE_FINISHED) {
            return;
        }

        if (timeoutMs != NO_TIMEOUT) {
            handler.removeCallbacks(timeoutTask);
        }

        listener.onComplete();
        readState = STATE_FINISHED;
    }

    @Override
    protected void release() {
        // Pending requests for this device are cleared before notifications are turned off; mode 3
        // never enabled them.
        BleClient.clearRequest(device.getMac(), 0);

        if(device.getDeviceMode() == 3) {
            return;
        }
        BleClient.disableNotify(device.getMac(), lockServiceUuid, keyListUuid, unnotifyCallback);
    }

    /**
     * onKeyRead fires once per key name frame; onCountReceived fires for each two-byte count
     * frame.
     */
    public interface KeyListener extends OperationListener {

        void onKeyRead(SimpleKeyInfo keyInfo);

        void onCountReceived(int count);

    }


}
