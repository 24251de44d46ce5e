/*
 * Activates the device over BLE. prepare subscribes to a characteristic of the lock service, and
 * start writes a one-byte command to that same characteristic: 1 for device mode 0, 3 for any
 * other mode. The notification callback turns the first byte of the device's reply into success or
 * failure. release unsubscribes and clears the device's pending requests.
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

import java.util.UUID;

/**
 * Activation Operation
 * writes the activation command and waits for the result notification
 */
public class ActivationOperation extends BaseOperation {
    /**
     * These initializers read the inherited device field. They run only after the super
     * constructor returns, so device is already set here.
     */
    private final UUID lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
    private final UUID activationUuid = Profile.getUUID(27, device.getDeviceMode());

    private final ResponseListener notificationCallback = new ResponseListener() {
        @Override
        public void onResponse(int code) {
            // A non-zero code means subscribing failed, which ends the operation before any result
            // can arrive.
            if (code != 0) { //failed to open
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(lockServiceUuid) && characteristic.equals(activationUuid)) {
                switch (value[0]) {
                    // A first byte of 3 is not treated as a result. The callback returns without
                    // finishing, so the operation keeps waiting for a real result or the 9-second
                    // timeout.
                    case 3://Ignored, keep waiting for the result
                        return;
                }

                if (ProfileChecker.isSuccess(value[0])) {
                    succeed();
                } else {
                    fail(new InternalException(value));
                }
            }
        }
    };

    public ActivationOperation(Context context, Device device, OperationListener callback) {
        super(context, device, callback);
    }

    @Override
    protected void prepare() {
        timeoutMs = 9000L;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, activationUuid, notificationCallback);
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 0) {
            BleClient.write(device.getMac(), lockServiceUuid, activationUuid, new byte[]{1}, writeCallback);
        } else {
            BleClient.write(device.getMac(), lockServiceUuid, activationUuid, new byte[]{3}, writeCallback);
        }
    }

    @Override
    protected void release() {
        BleClient.disableNotify(device.getMac(), lockServiceUuid, activationUuid, unnotifyCallback);
        BleClient.clearRequest(device.getMac(), 0);
    }
}
