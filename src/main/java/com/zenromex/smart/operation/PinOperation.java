/*
 * Sends a six-character PIN to the device in one fixed 14-byte request and ends the operation from
 * the first byte of whatever reply arrives.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class PinOperation extends BaseOperation {

    private String pin;

    private byte[] packet;

    public PinOperation(Context context, Device device, String pin, OperationListener listener) {
        super(context, device, listener);
        this.pin = pin;
    }

    public static byte[] buildPinPacket(String pin) {
        // Bytes 0 to 7 are a fixed header (0x1f, 2, 3, 0, 0, 8, 8, 6) and bytes 8 to 13 hold the
        // PIN. A PIN giving fewer than 6 bytes makes the copy throw, and any bytes past the sixth
        // are dropped.
        byte[] packet = new byte[14];
        packet[0] = 0x1f;
        packet[1] = 2;
        packet[2] = 3;
        packet[3] = 0;
        packet[4] = 0;
        packet[5] = 8;

        packet[6] = 8;
        packet[7] = 6;
        System.arraycopy(pin.getBytes(), 0, packet, 8, 6);
        return packet;
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000;
    }

    @Override
    void start() {
        super.start();
        packet = buildPinPacket(pin);
        sendData(packet);
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        // isPushed is ignored here, so every reply is judged by its first byte; an empty reply
        // would throw.
        if (ProfileChecker.isSuccess(receivedData[0])) {
            succeed();
        } else {
            fail(new InternalException(receivedData));
        }
    }

    @Override
    protected void release() {

    }
}
