/*
 * Reads the stored password of a common or monitor user from the device. start sends a three-byte
 * query. onData either takes a monitor password directly or collects reply chunks into a buffer,
 * asking for more after each full-size chunk, until a short chunk or a status byte ends the read.
 * completeRead then splits the buffer into user id, name and password and passes them to the
 * ResultListener.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.lock.command.PasswordType;
import app.util.ByteUtils;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class ReadPasswordOperation extends BaseOperation {
    /**
     * The number of bytes the buffer can hold; a chunk that would go past it fails the read.
     */
    private static final int MAX_DATA = 50;

    public interface ResultListener extends OperationListener {
        void onResult(boolean hasPwd, short userId, String name, String password);
    }

    private PasswordType userType;

    private byte[] buffer;
    private int bytesReceived;
    private byte[] packet;

    public ReadPasswordOperation(Context context, Device device, PasswordType userType, ResultListener listener) {
        super(context, device, listener);
        this.userType = userType;
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000;
    }

    private void completeRead(boolean hasPassword) {
        if (!hasPassword) {
            ((ResultListener) listener).onResult(false, (short) 0, "", "");
            succeed();
            return;
        }
        // The record needs 26 bytes: the id at 0 and 1, an 18-byte name at 2 to 19 and a 6-byte
        // password at 20 to 25. For example, one 16-byte chunk plus a 10-byte chunk fills it
        // exactly. trim strips leading and trailing characters up to space, zero padding included.
        if (bytesReceived < 26) {
            fail(new InternalException());
            return;
        }

        short id = ByteUtils.combineToShort(buffer[0], buffer[1]);

        byte[] buf = new byte[18];
        System.arraycopy(buffer, 2, buf, 0, 18);
        String name = ByteUtils.bytesToUtf8String(buf).trim();

        buf = new byte[6];
        System.arraycopy(buffer, 20, buf, 0, 6);
        String password = ByteUtils.bytesToUtf8String(buf);

        ((ResultListener) listener).onResult(true, id, name, password);
        succeed();
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        if (isPushed) {
            // For a monitor user, any reply longer than one byte is the password itself; it is
            // reported with id 0 and an empty name.
            if (userType.equals(PasswordType.MonitorPWD) && receivedData.length > 1) {
                String name = ByteUtils.bytesToUtf8String(receivedData);
                ((ResultListener) listener).onResult(true, (short) 0, "", name);
                succeed();
            } else {
                // A chunk of 2 to 15 bytes is taken as the last one and completes the read.
                if (receivedData.length < 16 && receivedData.length > 1) {
                    if (!appendToBuffer(receivedData)) {
                        return;
                    }
                    completeRead(true);
                } else if (receivedData.length == 1) {
                    if (ProfileChecker.isSuccess(receivedData[0])) {
                        completeRead(true);
                    } else {
                        // Two particular status codes mean the user has no password; this is
                        // reported as a success with empty values.
                        if (receivedData[0] == -123 || receivedData[0] == -107) {
                            completeRead(false);
                        } else {
                            reportProfileError(receivedData[0]);
                        }
                    }
                } else {
                    // Chunks of 16 bytes or more, and an empty one, are stored and followed by a
                    // continuation request. The query is resent with byte 1 changed to 0xe, and it
                    // stays changed for later requests.
                    if (!appendToBuffer(receivedData)) {
                        return;
                    }

                    packet[1] = 0xe;
                    sendData(packet);
                }
            }
        }
    }

    private boolean appendToBuffer(byte[] receivedData) {
        // The check compares the chunk with the space left, so a chunk that would overflow fails
        // the operation instead of throwing; returning false tells the caller to stop.
        if (receivedData.length > buffer.length - bytesReceived) {
            fail(new InternalException());
            return false;
        }
        System.arraycopy(receivedData, 0, buffer, bytesReceived, receivedData.length);
        bytesReceived += receivedData.length;
        return true;
    }

    @Override
    void start() {
        super.start();
        // The buffer and the count are reset at each start, so a restarted read never mixes with
        // an earlier one.
        buffer = new byte[MAX_DATA];
        bytesReceived = 0;

        packet = new byte[3];
        // Byte 0 picks the user type (11 for common, 13 for monitor, 11 for anything else) and
        // byte 1 is the read opcode 4.
        switch (userType) {
            case CommonPWD:
                packet[0] = 11;
                break;
            case MonitorPWD:
                packet[0] = 13;
                break;
            default:
                packet[0] = 11;
                break;
        }
        packet[1] = 4;
        packet[2] = 0;

        sendData(packet);
    }

    @Override
    protected void release() {

    }
}
