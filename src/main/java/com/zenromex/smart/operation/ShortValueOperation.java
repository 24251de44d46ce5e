/*
 * Writes one 16-bit value to the device and succeeds when the first reply byte is a success
 * status. Mode 3 devices use the base class's sendData and onData path. Other devices write a
 * checksummed 20-byte frame to the lock service characteristic and read the reply from a
 * notification. Both kinds of reply go to handleResponse.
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

public class ShortValueOperation extends BaseOperation {

    private final short argument;

    private UUID lockServiceUuid;
    private UUID valueCharacteristicUuid;

    public ShortValueOperation(Context context, Device device, short value, OperationListener listener) {
        super(context, device, listener);
        argument = value;
        // Mode 3 leaves the UUIDs null, and prepare and release skip notification work for it.
        if (device.getDeviceMode() == 3) {
            return;
        }

        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        valueCharacteristicUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    private final ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onResponse(int code) {
            // Open notification callback.
            if (code != 0){
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] responseValue) {
            // Notification data callback.
            if (service.equals(lockServiceUuid) && character.equals(valueCharacteristicUuid) && responseValue.length > 0) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(responseValue));
                handleResponse(responseValue);
            }
        }
    };

    private void handleResponse(byte[] responseValue) {
        // Any status other than success fails with the full reply attached.
        if ((ProfileChecker.isSuccess(responseValue[0]))) {
            succeed();
        } else {
            fail(new InternalException(responseValue));
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;
        if (device.getDeviceMode() == 3) {
            return;
        }
        BleClient.enableNotify(device.getMac(), lockServiceUuid, valueCharacteristicUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();

        // Unlike ParamSetOperation, both frames put the high byte first: 0x1234 becomes 0x12,
        // 0x34.
        if (device.getDeviceMode() == 3) {
            sendData(new byte[]{
                    7,
                    2,
                    0x02,
                    32,
                    ByteUtils.highByte(argument),
                    ByteUtils.lowByte(argument)
            });
        } else {
            // Bytes 5–18 stay zero, and the checksum covers bytes 0–18.
            byte[] payload = new byte[20];
            payload[0] = 32;
            payload[1] = 7;
            payload[2] = 0x02;
            payload[3] = ByteUtils.highByte(argument);
            payload[4] = ByteUtils.lowByte(argument);
            payload[payload.length - 1] = ByteUtils.checksum(payload, payload.length - 1); // Set checksum for byte 19.
            BleClient.write(device.getMac(), lockServiceUuid, valueCharacteristicUuid, payload, writeCallback);
        }
    }

    @Override
    protected void release() {
        // Pending requests are cleared in every mode, before the mode 3 early return.
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) {
            return;
        }
        BleClient.disableNotify(device.getMac(), lockServiceUuid, valueCharacteristicUuid, unnotifyCallback);
    }
}
