/*
 * Reads a string from the device and passes it to a StringReadListener. Outside mode 3, start does
 * one GATT read of the characteristic at profile indexes 7 and 9 and reports the bytes decoded as
 * UTF-8, or fails with the read status. In mode 3, start sends a fixed three-byte request, and
 * onData copies the reply chunks into a 32-byte buffer, resending the request until the trimmed
 * text is non-empty. The request packet, buffer, offset and retry count are shared across these
 * calls.
 */
package com.zenromex.smart.operation;

import android.content.Context;
import android.util.Log;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ReadResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.ReadFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.ByteUtils;

import java.util.UUID;

public class ReadStringOperation extends BaseOperation {
    private UUID stringServiceUuid;
    private UUID stringCharacteristicUuid;

    /**
     * Buffer for receiving string name or version
     */
    private byte[] responseBuffer;
    private int offset;

    /**
     * Buffer for sending request to device
     */
    private byte[] requestPacket;

    /**
     * Counted only on success statuses, and caps the resends made from the status branch.
     */
    private int retryCount = 0;

    /**
     * Constructor
     *
     * @param device       The device is communicating
     * @param listener     listener to return data
     */
    public ReadStringOperation(Context context, Device device, StringReadListener listener) {
        super(context, device, listener);

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            // In mode 3 the UUIDs stay null, and only the sendData path of start and onData uses
            // this instance.
            return;
        }

        stringServiceUuid = Profile.getUUID(7, device.getDeviceMode());
        stringCharacteristicUuid = Profile.getUUID(9, device.getDeviceMode());
    }

    @Override
    protected void prepare() {
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        super.onData(data, isLast);

        // A single byte is a status code
        if (data.length == 1) {
            if (ProfileChecker.isSuccess(data[0])) {

                // Retry while the received string is still empty
                retryCount++;

                String result = ByteUtils.bytesToUtf8String(responseBuffer).trim();

                // Example: on the first empty success retryCount becomes 1 and the request is
                // resent, and on the second it becomes 2 and is resent again. On the third,
                // retryCount reaches 3 and the empty string is reported as the result.
                if (result.isEmpty() && retryCount < 3) {
                    Log.e("RN", "RETRY AGAIN");
                    sendData(requestPacket);

                } else {
                    ((StringReadListener) listener).onStringRead(result);

                    succeed();
                }

            } else
                reportProfileError(data[0]);
        } else {
            // The copy is clamped so that chunks arriving past the 32-byte buffer cannot overflow
            // it. Once offset reaches the end, count is zero or negative and nothing is copied.
            int count = Math.min(data.length, responseBuffer.length - offset);
            if (count > 0)
                System.arraycopy(data, 0, responseBuffer, offset, count);

            String result = ByteUtils.bytesToUtf8String(responseBuffer).trim();

            // Any non-blank text is reported at once. Otherwise offset advances by the chunk
            // length and the request is resent. Unlike the status branch, this path has no retry
            // limit.
            if (!result.isEmpty()) {
                ((StringReadListener) listener).onStringRead(result);

                succeed();
            } else {
                offset += data.length;
                sendData(requestPacket);
            }
        }
    }

    /**
     * Send read name request to the device then wait for data
     */
    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 3) {
            // The buffer and offset are reset on each start, so text from an earlier run is never
            // reported again.
            requestPacket = new byte[]{(byte) 0x15, (byte) 0x04, (byte) 0x00};
            responseBuffer = new byte[32];
            offset = 0;
            sendData(requestPacket);
        } else {
            BleClient.read(device.getMac(), stringServiceUuid, stringCharacteristicUuid, readListener);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
    }

    private final ReadResponseListener readListener = new ReadResponseListener() {
        @Override
        public void onResponse(int status, byte[] data) {
            // Status 0 reports the raw read bytes as text, without the trim used on the mode 3
            // path.
            if (status == 0) {
                ((StringReadListener) listener).onStringRead(ByteUtils.bytesToUtf8String(data));

                succeed();
            } else
                fail(new ReadFailedException(status));
        }
    };

    public interface StringReadListener extends BaseOperation.OperationListener {
        void onStringRead(String name);
    }
}
