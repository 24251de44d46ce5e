/*
 * Sends one fixed 20-byte frame carrying a 16-byte credential key and an enable or disable flag to
 * the device, then ends the operation from the first byte of the reply. It uses raw mode and a
 * two-second timeout.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class AuthOperation2 extends BaseOperation {
    private Credential key;
    private boolean enable;
    private byte[] packet;

    public AuthOperation2(Context context, Device device, Credential key, boolean enable, OperationListener listener) {
        super(context, device, listener);
        this.key = key;
        this.enable = enable;
    }

    /**
     * Only the first status byte decides the outcome; an empty array would throw here.
     */
    private void checkResponse(byte[] receivedData) {
        if (ProfileChecker.isSuccess(receivedData[0])) {
            succeed();
        } else {
            fail(new InternalException(receivedData));
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000;
    }

    @Override
    void start() {
        // rawMode is set before super.start(), so that call already runs with it true.
        rawMode = true;
        super.start();
        byte[] valueA = new byte[1];
        valueA[0] = 0x2;

        // Byte 0 is 0x1d, byte 1 is 0x12 to enable or 0x11 to disable, byte 2 is 1, byte 3 is 0x2
        // and bytes 4 to 19 are the first 16 key bytes; a key shorter than 16 bytes makes the copy
        // throw.
        packet = new byte[20];
        packet[0] = 0x1d;
        packet[1] = (byte) (enable ? 0x12 : 0x11);
        packet[2] = 1;
        System.arraycopy(valueA, 0, packet, 3, 1);
        System.arraycopy(key.getKey(), 0, packet, 4, 16);

        sendData(packet);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        if (isLast) {
            // The status is read from the whole receivedData, not from data.
            checkResponse(receivedData);
        }
    }

    @Override
    protected void release() {
    }
}
