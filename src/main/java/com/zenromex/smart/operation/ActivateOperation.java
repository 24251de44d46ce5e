/*
 * Activates the device over BLE. prepare sets a 45 second timeout and subscribes to the activate
 * characteristic under the lock service, and start writes a single 0x01 byte to that
 * characteristic. The notify listener then ends the operation from the one-byte status it gets
 * back. release drops queued requests and unsubscribes.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

/**
 * Sends the activate command and waits for the result of the device
 */
public class ActivateOperation extends BaseOperation  {
    /**
     * Both UUIDs come from the profile for the device's mode and are reused for subscribe, write,
     * matching and unsubscribe, so a change to one index must be made everywhere.
     */
    private final UUID lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
    private final UUID activateUuid = Profile.getUUID(21, device.getDeviceMode());

    public ActivateOperation(Context context, Device device, OperationListener listener) {
        super(context, device, listener);
    }

    @Override
    protected void prepare() {
        timeoutMs = 45 * 1000;

        BleClient.enableNotify(device.getMac(), lockServiceUuid, activateUuid, notifyListener);
    }

    @Override
    void start() {
        super.start();
        BleClient.write(device.getMac(), lockServiceUuid, activateUuid, new byte[] { (byte) 0x01}, writeCallback);
    }

    @Override
    protected void release() {
        // Pending requests for this MAC are cleared before notifications are disabled.
        BleClient.clearRequest(device.getMac(), 0);
        BleClient.disableNotify(device.getMac(), lockServiceUuid, activateUuid, unnotifyCallback);
    }

    private final ResponseListener notifyListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            // A non-zero status from enabling notifications fails the operation at once.
            if (status != 0)
                fail(new OpenNotificationFailedException(status));
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            if (service.equals(lockServiceUuid) && characteristic.equals(activateUuid)) {
                if (data != null && data.length == 1) {
                    // Status 14 succeeds, 3 leaves the operation waiting, 15 fails with
                    // InternalException, and any other value goes to reportProfileError; a null or
                    // multi-byte payload fails with the raw data.
                    switch (data[0]) {
                        case 14:
                            succeed();
                            break;
                        case 3:
                            // Nothing to do, keep waiting
                            break;
                        case 15:
                            fail(new InternalException());
                            break;
                        default:
                            reportProfileError(data[0]);
                    }
                }
                else
                    fail(new InternalException(data));
            }
        }
    };
}
