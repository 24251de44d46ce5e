/*
 * Sends a minimum and maximum interval pair to the device and judges the reply. The constructor
 * stores both shorts and, outside mode 3, resolves the service and command characteristic. prepare
 * sets a 20-second timeout and enables notifications on that characteristic. start builds the
 * packet in one of two layouts: a 9-byte one handed to sendData in mode 3, or a 20-byte
 * checksummed one written over BLE. Replies reach handleResponse through onNotify or onData, and
 * release clears requests and disables the notification outside mode 3.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

/**
 * Operation that writes a min/max interval pair to the device
 */
public class ConnectionParamOperation extends BaseOperation {

    private UUID lockServiceUuid;
    private UUID commandUuid;

    /**
     * Stored as given; start writes each one as two bytes, high byte first.
     */
    private final short minInterval;
    private final short maxInterval;

    /**
     * Optional key: only a 16-byte array counts as present. When present, start inserts it before
     * the intervals and, in mode 3, changes byte 3. Any other length, or null, is treated as
     * absent.
     */
    private byte[] key;

    /**
     * Default constructor with min and max connection interval
     * @param device device model
     * @param minInterval min connection interval
     * @param maxInterval max connection interval
     * @param listener {@link BaseOperation.OperationListener} callback
     */
    public ConnectionParamOperation(Context context,
                                    Device device,
                                    short minInterval,
                                    short maxInterval,
                                    OperationListener listener) {
        super(context,device, listener);
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;

        // mode 3 sends its packets through sendData, without characteristics
        if (device.getDeviceMode() == 3) {
            return;
        }

        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        commandUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    /**
     * Response listener
     */
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            if (serviceUuid.equals(lockServiceUuid)
                    && characteristicUuid.equals(commandUuid)) {
                // Empty notifications are dropped before logging, so handleResponse is only
                // reached from here with at least one byte.
                if (value.length > 0) {
					AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                    handleResponse(value);
                }
            }
        }
    };

    /**
     * Handle response packet
     * @param response byte array packet
     */
    private void handleResponse(byte[] response) {
        // Succeeds for any two-byte reply regardless of content, or when ProfileChecker accepts
        // the first byte; anything else fails with the raw bytes. Example: {0x12, 0x34} succeeds
        // without ProfileChecker being consulted.
        if (response.length == 2 || ProfileChecker.isSuccess(response[0])) {
            succeed();
        } else {
            fail(new InternalException(response));
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 20000L;

        // Mode 3 uses no characteristics, so nothing is opened here, and release() matches this by
        // skipping disableNotify.
        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.enableNotify(device.getMac(),lockServiceUuid, commandUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();

        // index marks where the interval fields begin: 4 in the mode-3 layout, 3 otherwise, plus
        // 16 when a key is inserted.
        byte [] requestBytes;
        int index;

        if (device.getDeviceMode() == 3) {
            requestBytes = new byte[9];

            requestBytes[0] = 5;
            requestBytes[1] = (byte) 2;
            requestBytes[2] = 1;

            requestBytes[3] = 96;
            if (key != null && key.length == 16) {
                // 0x60 | 2 is 0x62 (98), which replaces 96 only when a 16-byte key is present.
                requestBytes[3] = (byte) (0x60 | 2);
            }

            index = 4;
        } else {
            requestBytes = new byte[20];

            requestBytes[0] = 96;
            requestBytes[1] = 5;
            requestBytes[2] = 2;

            index = 3;
        }

        if (key != null && key.length == 16) {
            System.arraycopy(key, 0, requestBytes, 4, key.length);
            index += key.length;
        }

        // The intervals go in high byte first, with a zero byte between them. Example in mode 3
        // without a key, with min 0x0018 and max 0x0028: bytes 4..8 become 00 18 00 00 28, which
        // fills the 9-byte array exactly.
        requestBytes[index++] = ByteUtils.highByte(minInterval);
        requestBytes[index++] = ByteUtils.lowByte(minInterval);

        requestBytes[index++] = 0;

        requestBytes[index++] = ByteUtils.highByte(maxInterval);
        requestBytes[index] = ByteUtils.lowByte(maxInterval);

        if (device.getDeviceMode() == 3) {
            sendData(requestBytes);
        } else {
            // The checksum is computed last, over the first 19 bytes once every other field is
            // set, and stored in the final byte.
            requestBytes[19] = ByteUtils.checksum(requestBytes, 19);
            BleClient.write(device.getMac(),lockServiceUuid, commandUuid, requestBytes, writeCallback);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) return;

        BleClient.disableNotify(device.getMac(),lockServiceUuid,
                commandUuid, unnotifyCallback);
    }

}
