/*
 * Reads the model name and then the firmware version in two steps, and reports both as one
 * DeviceVersionInfo. Mode 3 asks for each with a three-byte packet through sendData and receives
 * it in onData. Other modes read two GATT characteristics through responseCallback. Both paths
 * feed handleStep, which uses step to tell the model reply, which triggers the version request,
 * from the version reply, which is reported and ends the operation.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ReadResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.model.device.DeviceVersionInfo;
import com.zenromex.smart.operation.exceptions.ReadFailedException;
import com.zenromex.smart.profiles.Profile;

import app.util.ByteUtils;

import java.util.UUID;

/**
 * Read firmware version operation
 *
 */

public class ReadVersionOperation extends BaseOperation {
    private static final int STEP_NONE = 0;
    private static final int STEP_READ_MODEL = 1;
    private static final int STEP_READ_VERSION = 2;

    private UUID serviceUuid;
    private UUID modelCharacteristic;
    private UUID versionCharacteristic;
    /**
     * Starts at 0, the value of STEP_NONE, so handleStep ignores any data that arrives before
     * start sets STEP_READ_MODEL.
     */
    private int step;
    private String modelName;

    private final ReadResponseListener responseCallback = new ReadResponseListener() {
        @Override
        public void onResponse(int code, byte[] value) {
            if (code == 0) {
                handleStep(value);
            } else {
                // A non-zero read code in either step fails the whole operation.
                fail(new ReadFailedException(code));
            }
        }
    };

    public ReadVersionOperation(Context context, Device device, VersionListener listener) {
        super(context, device, listener);

        if (device.getDeviceMode() == 3) return;

        serviceUuid = Profile.getUUID(7, device.getDeviceMode());
        modelCharacteristic = Profile.getUUID(11, device.getDeviceMode());
        versionCharacteristic = Profile.getUUID(10, device.getDeviceMode());
    }

    /** Second step: request the version */
    private void requestVersion() {
        step = STEP_READ_VERSION;
        if (device.getDeviceMode() == 3) {
            byte[] packet = new byte[3];
            packet[0] = 0x16;
            packet[1] = 0x04;
            sendData(packet);
        } else {
            BleClient.read(device.getMac(), serviceUuid, versionCharacteristic, responseCallback);
        }
    }

    /** Handles the result of the current step */
    private void handleStep(byte[] readResult) {
        if (step == STEP_READ_MODEL) {
            // The model is stored untrimmed, while the version below is trimmed.
            modelName = ByteUtils.bytesToUtf8String(readResult);
            requestVersion();
        } else if (step == STEP_READ_VERSION) {
            String trimmedVersion = ByteUtils.bytesToUtf8String(readResult).trim();
            ((VersionListener)listener).onVersionInfo(new DeviceVersionInfo(modelName, trimmedVersion));
            succeed();
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 4000L;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleStep(data);
    }

    @Override
    void start() {
        super.start();
        step = STEP_READ_MODEL;
        if (device.getDeviceMode() == 3) {
            byte[] packet = new byte[3];
            packet[0] = 0x14;
            packet[1] = 0x04;
            sendData(packet);
        } else {
            BleClient.read(device.getMac(), serviceUuid, modelCharacteristic, responseCallback);
        }
    }

    @Override
    protected void release() {
        // Only pending requests are cleared, since this operation subscribes to no notification.
        BleClient.clearRequest(device.getMac(), 0);
    }

    public interface VersionListener extends OperationListener {
        void onVersionInfo(DeviceVersionInfo info);
    }
}
