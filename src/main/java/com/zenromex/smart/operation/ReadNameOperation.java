/*
 * Reads the device's hardware version, software version and name in chunks. start sends {0x09,
 * 0x04, 0}. Each multi-byte reply is appended to a 34-byte buffer and the request is resent with
 * step 0x0E, and a one-byte reply is the final status. On success, bytes 0 and 1 become the two
 * versions and bytes 2-33 the trimmed UTF-8 name.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.ByteUtils;

public class ReadNameOperation extends BaseOperation {
    private byte[] requestBytes;
    private byte[] responseBuffer;
    private int bytesReceived;

    public ReadNameOperation(Context context, Device device, NameCallback listener) {
        super(context, device, listener);
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        if (data.length == 1) {
            if (ProfileChecker.isSuccess(data[0])) {
                byte[] slicedNameBytes = new byte[32];
                // All 32 name bytes are copied whatever amount arrived; unfilled positions are 0
                // before trimming.
                System.arraycopy(responseBuffer, 2, slicedNameBytes, 0, 32);
                ((NameCallback) listener).onNameRead(responseBuffer[0], responseBuffer[1], ByteUtils.bytesToUtf8String(slicedNameBytes).trim());
                succeed();
            } else {
                reportProfileError(data[0]);
            }
        } else {
            // A chunk that would push past 34 bytes fails the operation instead of being
            // truncated.
            if (data.length > responseBuffer.length - bytesReceived) {
                fail(new InternalException(data));
                return;
            }
            System.arraycopy(data, 0, responseBuffer, bytesReceived, data.length);
            bytesReceived += data.length;
            //Resend the request with step 14 to continue reading
            requestBytes[1] = 0x0E;
            sendData(requestBytes);
        }
    }

    @Override
    void start() {
        super.start();
        responseBuffer = new byte[34];
        bytesReceived = 0;
        requestBytes = new byte[3];
        requestBytes[0] = 0x09;
        requestBytes[1] = 0x04;
        sendData(requestBytes);
    }

    @Override
    protected void release() {

    }

    public interface NameCallback extends OperationListener {
        void onNameRead(int hardwareVersion, int softwareVersion, String codeName);
    }
}
