/*
 * Writes a mode byte (1 or 2, chosen by isLb) for a 16-bit slot number and completes on the
 * device's reply. Mode 3 builds an 8-byte packet for sendData, and the reply comes back through
 * onData. In other modes, prepare enables notifications on the mode characteristic and start
 * writes a 20-byte checksummed packet. That packet's layout depends on isHasNewFunction, and the
 * reply comes back through onNotify. Both paths end in handleResponse, which checks only the first
 * byte.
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
 * Operation to set a mode byte for a slot on the device {@link SetModeOperation#mode}
 */
public class SetModeOperation extends BaseOperation {

    private UUID lockServiceUuid;
    private UUID modeCharacteristicUuid;

    /**
     * Holds the constructor's mode argument; every layout sends it as two bytes, high byte first.
     */
    private final short slot;

    /**
     * Always 1 or 2, set from isLb, and placed after the slot in every packet layout.
     */
    private final byte mode;

    /**
     * Default operation constructor with mode param
     * @param device device model
     * @param mode slot value
     * @param isLb true selects mode byte 1, false selects mode byte 2
     * @param listener {@link BaseOperation.OperationListener} callback
     */
    public SetModeOperation(Context context, Device device, short mode, boolean isLb, OperationListener listener) {
        super(context,device,listener);
        this.slot = mode;
        this.mode = (byte) (isLb ?  1: 2);

        // mode 3 sends its packets through sendData, without characteristics
        if (device.getDeviceMode() == 3) {
            return;
        }

        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        modeCharacteristicUuid = Profile.getUUID(33, device.getDeviceMode());
    }

    /**
     * Response listener callback
     */
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(lockServiceUuid)
                    && characteristic.equals(modeCharacteristicUuid)) {
				AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                handleResponse(value);
            }
        }
    };

    /**
     * Write a request packet to the mode characteristic
     * @param packet request packet
     */
    private void writeBytes(byte[] packet) {
        BleClient.write(device.getMac(),lockServiceUuid, modeCharacteristicUuid, packet, writeCallback);
    }

    private void handleResponse(byte[] response) {
        // Success depends only on ProfileChecker accepting the first byte; on failure the full
        // reply goes into the InternalException.
        if (ProfileChecker.isSuccess(response[0])){
            succeed();
        } else {
            fail(new InternalException(response));
        }
    }

    @Override
    protected void prepare() {
        // Two-second timeout, set before the mode check so both paths use it.
        timeoutMs = 2000L;

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.enableNotify(device.getMac(),lockServiceUuid, modeCharacteristicUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();

        if (device.getDeviceMode() == 3) {
            // Example: slot 0x0102 with isLb true gives {2, 3, 2, 32, 2, 1, 2, 1}.
            byte[] requestBytes = new byte[8];

            requestBytes[0] = 2;
            requestBytes[1] = 3;
            requestBytes[2] = 2;

            requestBytes[3] = 32;
            requestBytes[4] = 2;

            requestBytes[5] = ByteUtils.highByte(slot);
            requestBytes[6] = ByteUtils.lowByte(slot);

            requestBytes[7] = mode;

            sendData(requestBytes);
            return;
        }

        byte[] requestBytes = new byte[20];
        // Both forms share bytes 0 and 1 and put the mode at byte 6. In the first form the slot
        // sits at bytes 4..5, after a 2, 3 pair. In the other form the slot sits at bytes 3..4,
        // between a 3 and a 2.
        if (device.isHasNewFunction()) {
            requestBytes[0] = -96;
            requestBytes[1] = 2;
            requestBytes[2] = 2;
            requestBytes[3] = 3;

            requestBytes[4] = ByteUtils.highByte(slot);
            requestBytes[5] = ByteUtils.lowByte(slot);

        } else {
            requestBytes[0] = -96;
            requestBytes[1] = 2;
            requestBytes[2] = 3;

            requestBytes[3] = ByteUtils.highByte(slot);
            requestBytes[4] = ByteUtils.lowByte(slot);

            requestBytes[5] = 2;
        }

        requestBytes[6] = mode;
        // Bytes 7..18 stay zero. The checksum over the first 19 bytes is computed only after every
        // field is written.
        requestBytes[19] = ByteUtils.checksum(requestBytes, 19);

        writeBytes(requestBytes);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.disableNotify(device.getMac(),lockServiceUuid, modeCharacteristicUuid, unnotifyCallback);
    }
}
