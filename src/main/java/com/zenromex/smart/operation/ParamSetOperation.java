/*
 * Sends one parameter value to the device and waits for a single-byte verdict. Mode 3 devices use
 * the base class's sendData and onData path and never look up UUIDs. Other devices write directly
 * to a parameter characteristic and receive the reply as a notification. Both routes end in
 * handleResponse.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.Profile;

import app.util.ByteUtils;

import java.util.UUID;

public class ParamSetOperation extends BaseOperation {

    private int argument;

    private UUID paramServiceUuid;
    private UUID paramCharacteristicUuid;

    public ParamSetOperation(Context context, Device device, int paramValue, OperationListener listener) {
        super(context, device, listener);
        argument = paramValue;

        // In mode 3 the UUID fields stay null, and prepare and release skip notification setup to
        // match.
        if (device.getDeviceMode() == 3) {
            return;
        }

        paramServiceUuid = Profile.getUUID(7, device.getDeviceMode());
        paramCharacteristicUuid = Profile.getUUID(34, device.getDeviceMode());
    }

    private final ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onResponse(int code) {
            // Open notification callback.
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] responseValue) {
            // Notification data callback.
            if (service.equals(paramServiceUuid) && character.equals(paramCharacteristicUuid)) {
                handleResponse(responseValue);
            }
        }
    };

    private void handleResponse(byte[] responseValue) {
        // Only a one-byte reply is judged: 0x0e succeeds, 0x0f fails, and other bytes go to
        // reportProfileError. A null reply, or one of any other length, fails with the raw value.
        if (responseValue != null && responseValue.length == 1) {
            if (responseValue[0] == 0x0e) {
                succeed();
            } else if (responseValue[0] == 0x0f) {
                fail(new InternalException());
            } else {
                reportProfileError(responseValue[0]);
            }
        } else {
            fail(new InternalException(responseValue));
        }
    }

    @Override
    protected void prepare() {
        // Two seconds, because only one write and one reply are expected.
        timeoutMs = 2000L;
        if (device.getDeviceMode() == 3) {
            return;
        }
        BleClient.enableNotify(device.getMac(), paramServiceUuid, paramCharacteristicUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 3) {
            // This is a 13-byte frame with the value little-endian in bytes 5–6 after a cast to
            // short. For example, 300 gives 0x2C then 0x01, and the remaining bytes stay zero.
            byte[] payload = new byte[13];
            payload[0] = 0x0e;
            payload[1] = 0x03;
            payload[2] = 0x02;
            payload[3] = 0x00;
            payload[4] = (byte) 0x80;
            payload[5] = ByteUtils.lowByte((short) argument);
            payload[6] = ByteUtils.highByte((short) argument);
            sendData(payload);

            return;
        }

        byte[] payload;

        // Devices with the newer function get both value bytes in an 8-byte frame. Older devices
        // get only the low byte, so 300 is sent as 0x2C, 0x00.
        if (device.isHasNewFunction()) {
            payload = new byte[8];
            payload[0] = ByteUtils.lowByte((short) argument);
            payload[1] = ByteUtils.highByte((short) argument);
        } else {
            payload = new byte[]{ByteUtils.lowByte((short) argument), 0x00};
        }

        BleClient.write(device.getMac(), paramServiceUuid, paramCharacteristicUuid, payload, writeCallback);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.disableNotify(device.getMac(), paramServiceUuid, paramCharacteristicUuid, unnotifyCallback);
    }
}
