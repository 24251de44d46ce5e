/*
 * Sends account settings (an optional device name, a user name and a secret) in one
 * length-prefixed request, then waits up to 60 seconds for replies. A success status ends the
 * operation; ack, mode and speed replies go to the ControlListener; a set of other codes is
 * ignored while waiting; anything else fails it. sendReset sends a separate short command and
 * succeeds at once.
 */
package com.zenromex.smart.operation;

import android.content.Context;
import android.text.TextUtils;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class SetAccountOperation extends BaseOperation {
    public interface ControlListener extends OperationListener {
        void onAck();

        void onSpeedChanged(byte speed);

        void onModeChanged(byte mode);
    }

    private String deviceName, userName, secret;

    private byte[] packet;

    public SetAccountOperation(Context context, Device device, String deviceName, String userName, String secret, ControlListener listener) {
        super(context, device, listener);
        this.deviceName = deviceName;
        this.userName = userName;
        this.secret = secret;
    }

    /**
     * Does not wait for a reply: succeed() is called right after the three bytes 0x9, 0x1f, 0 are
     * handed to sendData.
     */
    public void sendReset() {
        byte[] bytes = new byte[3];
        bytes[0] = 0x9;
        bytes[1] = 0x1f;
        sendData(bytes);
        succeed();
    }

    @Override
    protected void prepare() {
        timeoutMs = 60 * 1000;
    }

    @Override
    void start() {
        super.start();
        packet = buildRequest();
        sendData(packet);
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        // Empty replies are ignored, and the operation keeps waiting.
        if (receivedData.length == 0) {
            return;
        }
        if (receivedData.length > 0 && ProfileChecker.isSuccess(receivedData[0])) {
            succeed();
        } else {
            handleResponse(receivedData);
        }
    }

    private void handleResponse(byte[] receivedData) {
        switch (receivedData[0]) {
            // Mode and speed take byte 1 of the reply, or 0 when the reply is a single byte.
            case (byte) 0xd2:// ack
                ((ControlListener) listener).onAck();
                break;
            case (byte) 0xd1:// mode
                byte mode = 0;
                if (receivedData.length > 1)
                    mode = receivedData[1];
                ((ControlListener) listener).onModeChanged(mode);
                break;
            case (byte) 0xd0:// speed
                byte speed = 0;
                if (receivedData.length > 1)
                    speed = receivedData[1];
                ((ControlListener) listener).onSpeedChanged(speed);
                break;

            // These codes are accepted without action, so the operation keeps waiting for a
            // success status or the timeout.
            case (byte) 0xd3:
            case (byte) 0xd6:
            case (byte) 0xd7:
            case (byte) 0xd8:
            case (byte) 0xd9:
            case (byte) 0xda:
            case (byte) 0xdb:
                break;

            default:
                fail(new InternalException(receivedData));
                break;
        }
    }

    private byte[] buildRequest() {
        // Without a device name the header is 6 bytes and byte 5 is 2; with one, bytes 6 to 19
        // hold the name and byte 5 is 3. For example, no name, user "ab" and secret "xyz" give 6 +
        // 3 + 4 = 13 bytes, with lengths at bytes 6 and 9 and text at 7 to 8 and 10 to 12.
        int length = 6;
        byte len_sub_operator = 0x2;
        if (!TextUtils.isEmpty(deviceName)) {
            length = 20;
            len_sub_operator = 0x3;
        }
        length += userName.getBytes().length + 1;
        length += secret.getBytes().length + 1;

        byte[] content = new byte[length];
        content[0] = 9;
        content[1] = 3;
        content[2] = 3;

        content[5] = len_sub_operator;

        int index = 6;

        if (!TextUtils.isEmpty(deviceName)) {
            // The name is cut at 14 bytes and a shorter one is padded with zeros, so the user name
            // always starts at byte 20.
            if (deviceName.getBytes().length < 14) {
                System.arraycopy(deviceName.getBytes(), 0, content, index, deviceName.getBytes().length);
            } else {
                System.arraycopy(deviceName.getBytes(), 0, content, index, 14);
            }
            index = 20;
        }

        // Each length is cast to byte, so a value over 127 becomes negative; userName and secret
        // must not be null.
        byte len_username = (byte) userName.getBytes().length;
        content[index] = len_username;
        index++;

        System.arraycopy(userName.getBytes(), 0, content, index, userName.getBytes().length);
        index += userName.getBytes().length;

        byte len_secret = (byte) secret.getBytes().length;
        content[index] = len_secret;
        index++;

        System.arraycopy(secret.getBytes(), 0, content, index, secret.getBytes().length);
        return content;
    }

    @Override
    protected void release() {
        bluetooth.clearRequest(device.getMac(), 0);
    }
}
