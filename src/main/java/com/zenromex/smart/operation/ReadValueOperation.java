/*
 * Reads a numeric value from the device and returns it through ValueReadListener. Outside mode 3,
 * prepare subscribes to the characteristic at profile indexes 7 and 34, and start writes a block
 * of 0xFF bytes to it, so replies arrive through the notify listener. In mode 3, start sends a
 * fixed three-byte packet instead and replies arrive through onData. Both paths feed handleValue,
 * which decodes each reply by its length.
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

/**
 * Operation to read the value of the device
 */
public class ReadValueOperation extends BaseOperation {
    private UUID valueServiceUuid;
    private UUID valueUuid;

    /**
     * Creates the operation for the device with a listener that receives the read value
     *
     * @param device
     * @param listener
     */
    public ReadValueOperation(Context context, Device device, ValueReadListener listener) {
        super(context, device, listener);

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            return;
        }

        valueServiceUuid = Profile.getUUID(7, device.getDeviceMode());
        valueUuid = Profile.getUUID(34, device.getDeviceMode());
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000; // 2 seconds timeout

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            return;
        }

        BleClient.enableNotify(device.getMac(), valueServiceUuid, valueUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // The isLast flag is ignored; every received chunk is parsed as a complete reply.
        handleValue(data);
    }

    /**
     * Two- and eight-byte replies yield a value from their first two bytes only. A one-byte reply
     * is a status. Any other length does nothing, so the operation stays open, and null fails.
     */
    private void handleValue(byte[] data) {
        if (data != null) {
            if (data.length == 2) {
                ((ValueReadListener) listener).onValueRead(ByteUtils.combineToShort(data[1], data[0]));
                succeed();
            }
            else if (data.length == 8){
                ((ValueReadListener) listener).onValueRead(ByteUtils.combineToShort(data[1], data[0]));
                succeed();
            }
            else if (data.length == 1) {
                switch (data[0]) {
                    case 14:
                        // Status 14 succeeds without any call to onValueRead.
                        succeed();
                        break;
                    case 15:
                        fail(new InternalException(data));
                        break;
                    default:
                        reportProfileError(data[0]);
                }
            }
        }
        else
            fail(new InternalException());
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 3) {
            byte[] packet = new byte[]{(byte) 0x0E, (byte) 0x04, (byte) 0x00};
            sendData(packet);
        } else {
            // The write is eight 0xFF bytes when the device reports isHasNewFunction, and two
            // otherwise.
            BleClient.write(device.getMac(), valueServiceUuid, valueUuid, device.isHasNewFunction() ? new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}
                    : new byte[] { (byte) 0xFF, (byte) 0xFF }, writeCallback);
        }
    }

    @Override
    protected void release() {
        // Mode 3 has no subscription, so it returns right after clearing the queued requests.
        BleClient.clearRequest(device.getMac(), 0);
        
        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            return;
        }

        BleClient.disableNotify(device.getMac(), valueServiceUuid, valueUuid, unnotifyCallback);
    }

    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {

        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            // onResponse is empty, so a failed notification subscribe does not fail the operation
            // here. Notifications from other characteristics are ignored.
            if (service.equals(valueServiceUuid) && characteristic.equals(valueUuid))
                handleValue(data);
        }
    };

    /**
     * Interface used to return the read value
     */
    public interface ValueReadListener extends BaseOperation.OperationListener {
        void onValueRead(int value);
    }
}
