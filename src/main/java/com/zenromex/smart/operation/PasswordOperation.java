/*
 * Adds, edits or deletes a common or monitor password for a user id on the device. start packs one
 * variable-length request and sends it, and onData settles the operation from a one-byte status
 * reply. Every delete, and any request without a password, uses a short six-byte form.
 */
package com.zenromex.smart.operation;

import android.content.Context;
import android.text.TextUtils;

import app.lock.command.LockOperation;
import app.lock.command.PasswordType;
import app.util.ByteUtils;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class PasswordOperation extends BaseOperation {

    private PasswordType passwordType;
    private LockOperation action;
    private short userId;
    private String password;

    private byte[] packet;

    public PasswordOperation(Context context, Device device, short userId, PasswordType passwordType, LockOperation action, String password, OperationListener listener) {
        super(context, device, listener);
        this.passwordType = passwordType;
        this.action = action;
        this.password = password;
        this.userId = userId;
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000;
    }

    @Override
    void start() {
        super.start();

        // The short form is 6 bytes. A password adds 2 extra header bytes, 1 length byte and one
        // byte per character, so "1234" gives 6 + 2 + 5 = 13.
        int length = 6;
        if (!action.equals(LockOperation.Delete) && !TextUtils.isEmpty(password)) {
            length += 2;
            length += password.length() + 1;
        }

        packet = new byte[length];

        // A type other than CommonPWD or MonitorPWD leaves byte 0 at 0; likewise an action outside
        // Add, Delete and Edit leaves byte 1 at 0.
        switch (passwordType) {
            case CommonPWD:
                packet[0] = 11;
                break;
            case MonitorPWD:
                packet[0] = 13;
                break;
        }

        switch (action) {
            case Add:
                packet[1] = 1;
                break;
            case Delete:
                packet[1] = 2;
                break;
            case Edit:
                packet[1] = 3;
                break;
        }

        packet[3] = 0x20;

        int index = 4;
        // In the short form byte 2 is 1 and the user id sits at bytes 4 and 5. In the long form
        // byte 2 is 3, bytes 4 and 5 hold 0 and a type code (4 or 0x10), and the user id moves to
        // bytes 6 and 7.
        if (action.equals(LockOperation.Delete) || TextUtils.isEmpty(password)) {
            packet[2] = 1;
        } else {
            packet[2] = 3;
            packet[4] = 0;

            if (passwordType == PasswordType.CommonPWD) {
                packet[5] = 4;
            } else if (passwordType == PasswordType.MonitorPWD) {
                packet[5] = 0x10;
            }
            index = 6;
        }

        packet[index] = ByteUtils.highByte(userId);
        packet[index + 1] = ByteUtils.lowByte(userId);

        if (!action.equals(LockOperation.Delete)) {
            // the packet only has room for the password when it is not empty
            if (!TextUtils.isEmpty(password)) {
                index += 2;
                packet[index] = (byte) password.length();
                index += 1;
                byte[] passwordBytes = password.getBytes();
                // Tracing "1234": the length byte lands at 8, index becomes 9, and the copy fills
                // the 13 - 9 = 4 remaining bytes. That count is taken from the packet size, not
                // from passwordBytes.
                System.arraycopy(passwordBytes, 0, packet, index, packet.length - index);
            }
        }

        sendData(packet);
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        if (isPushed) {
            if (receivedData.length == 1) {
                if (ProfileChecker.isSuccess(receivedData[0]))
                    succeed();
                else
                    reportProfileError(receivedData[0]);
            } else {
                fail(new InternalException());
            }
        }
    }

    @Override
    protected void release() {

    }
}
