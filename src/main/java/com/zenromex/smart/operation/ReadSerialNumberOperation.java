/*
 * Reads the lock's serial number. start sends a 3-byte request through sendData, and prepare
 * bounds the operation with a 5 second timeout. onData turns a multi-byte reply into trimmed text,
 * keeps at most its last 10 characters, reports it and succeeds. A one-byte reply is treated as a
 * profile error.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.ByteUtils;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.device.Device;

public class ReadSerialNumberOperation extends BaseOperation {

    private final String tag = ReadSerialNumberOperation.class.getSimpleName();

    public interface SerialNumberListener extends OperationListener {
        void onSerialNumber(String serialNumber);
    }

    @Override
    protected void prepare() {
        timeoutMs = 5 * 1000;
    }

    public ReadSerialNumberOperation(Context context, Device device, SerialNumberListener listener) {
        super(context, device, listener);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // For example, a reply reading "AB1234567890" is 12 characters long, so "1234567890" is
        // reported.
        if (data.length > 1) {
            String serialNumber = ByteUtils.bytesToUtf8String(data).trim();
            // Only the last 10 characters form the serial number
            if (serialNumber.length() > 10)
                serialNumber = serialNumber.substring(serialNumber.length() - 10);
            ((SerialNumberListener) listener).onSerialNumber(serialNumber);
            succeed();
        } else {
            reportProfileError(data[0]);
        }
    }

    @Override
    void start() {
        super.start();
        byte[] payload = new byte[3];
        payload[0] = 25;
        payload[1] = 4;
        payload[2] = 0x00;
        sendData(payload);
    }
}
