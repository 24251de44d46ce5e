package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.ByteUtils;

/**
 * Operation to write an alarm value
 */
public class SetAlarmOperation extends BaseOperation {

    private final short value;
    private final boolean enabled;


    /**
     * Default constructor with alarm value
     * @param dev device model
     * @param value alarm value in short format
     * @param enabled enabled or disabled status
     * @param listener {@link BaseOperation.OperationListener} callback
     */
    public SetAlarmOperation(Context context, Device dev, short value, boolean enabled, OperationListener listener) {
        super(context,dev, listener);
        this.value = value;
        this.enabled = enabled;
    }

    @Override
    protected void prepare() {
        // No notification is opened, so the reply comes only through onData, and release() just
        // clears requests.
        timeoutMs = 5000L;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // The reply needs at least one byte; a non-success first byte goes to reportProfileError.
        if (ProfileChecker.isSuccess(data[0])){
            succeed();
        } else {
            reportProfileError(data[0]);
        }
    }

    @Override
    void start() {
        super.start();

        // The packet is six bytes. Byte 1 is 9 when enabling and 10 when disabling; the value sits
        // high then low at 4-5.
        final byte [] packet = new byte[] {
                2,
                enabled ? (byte) 9 : (byte) 10,
                1,
                32,
                ByteUtils.highByte(value),
                ByteUtils.lowByte(value)
        };

        sendData(packet);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
    }
}
