/*
 * Tells the device which key slot to use and completes on its notification reply. There is no
 * mode-3 branch here: the service and characteristic are always resolved, prepare always enables
 * notifications, and start always writes over BLE. The request is two bytes for device mode 0 and
 * one byte otherwise. KEY_1, KEY_2 and any other LockType each map to their own values. The reply
 * is judged inside onNotify from its first byte via ProfileChecker, and release clears requests
 * and disables the notification.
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

import app.lock.command.LockType;

import java.util.UUID;

public class SelectKeyOperation extends BaseOperation {

    /**
     * Final and always resolved, since this class has no mode-3 early return.
     */
    private final UUID keyServiceUuid;
    private final UUID keyCharacteristicUuid;

    private final LockType key;

    public SelectKeyOperation(Context context, Device device, LockType key,
                              OperationListener listener){
        super(context,device,listener);
        this.key = key;

        keyServiceUuid = Profile.getUUID(7, device.getDeviceMode());
        keyCharacteristicUuid = Profile.getUUID(14, device.getDeviceMode());
    }

    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(keyServiceUuid)) {
                if (characteristic.equals(keyCharacteristicUuid)) {
                    // The first byte decides the result; on failure the whole notification is
                    // attached to the InternalException.
                    if (ProfileChecker.isSuccess(value[0])){
                        succeed();
                    } else {
                        fail(new InternalException(value));
                    }
                }
            }
        }
    };

    @Override
    protected void prepare() {
        // No timeout is set, so timeoutMs keeps whatever value the base class gives it.
        BleClient.enableNotify(device.getMac(),keyServiceUuid, keyCharacteristicUuid, responseListener);
    }

    @Override
    void start() {
        super.start();

        final byte [] requestBytes;

        // mode 0 devices take a two-byte key selection
        if (device.getDeviceMode() == 0) {
            // Example: KEY_2 in mode 0 gives {2, 1}; a null or any other key falls through to {1,
            // 3}.
            requestBytes = new byte[2];

            if (LockType.KEY_1.equals(key)) {
                requestBytes[0] = 1;
                requestBytes[1] = 1;
            }
            else if (LockType.KEY_2.equals(key)) {
                requestBytes[0] = 2;
                requestBytes[1] = 1;
            }
            else {
                requestBytes[0] = 1;
                requestBytes[1] = 3;
            }
        } else {
            // The one-byte form reuses the slot numbering of the mode-0 form's first byte, except
            // that the fallback is 3 here rather than 1.
            requestBytes = new byte[1];
            if(LockType.KEY_1.equals(key)) {
                requestBytes[0] = 1;
            }
            else if(LockType.KEY_2.equals(key)) {
                requestBytes[0] = 2;
            }
            else {
                requestBytes[0] = 3;
            }
        }

        BleClient.write(device.getMac(), keyServiceUuid, keyCharacteristicUuid, requestBytes, writeCallback);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        BleClient.disableNotify(device.getMac(),keyServiceUuid,
                keyCharacteristicUuid, unnotifyCallback);
    }
}
