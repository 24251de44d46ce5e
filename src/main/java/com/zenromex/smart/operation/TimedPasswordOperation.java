/*
 * Writes a six-character password, valid between a start and an end time, to a given address on
 * the device in one fixed 26-byte request, and ends the operation from a one-byte status reply.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.ByteUtils;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

public class TimedPasswordOperation extends BaseOperation {
    private short address;
    private String password;
    private byte level;
    private long startTime;
    private long endTime;

    private byte[] packet;

    public TimedPasswordOperation(Context context, Device device, short address, String password, byte level, long startTime, long endTime, OperationListener listener) {
        super(context, device, listener);
        this.address = address;
        this.password = password;
        this.level = level;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static byte[] buildTimedPasswordPacket(short address, String password, byte level, long startTime, long endTime) {
        // Bytes 0 to 4 are 0x1f, 1, 3, 0x20, 0x40. Then come 8 and the address (high byte first)
        // at 5 to 7, 8 and the level at 8 and 9, start and end as four bytes each at 10 and 14,
        // then 8, 6 and the password at 20 to 25. A password giving fewer than 6 bytes makes the
        // copy throw.
        byte[] packet = new byte[26];
        packet[0] = 0x1f;
        packet[1] = 1;
        packet[2] = 3;

        packet[3] = 0x20;
        packet[4] = 0x40;

        packet[5] = 8;
        packet[6] = ByteUtils.highByte(address);
        packet[7] = ByteUtils.lowByte(address);

        packet[8] = 8;

        packet[9] = level;
        System.arraycopy(ByteUtils.longSecondsToBytes(startTime), 0, packet, 10, 4);
        System.arraycopy(ByteUtils.longSecondsToBytes(endTime), 0, packet, 14, 4);

        packet[18] = 8;
        packet[19] = 6;
        System.arraycopy(password.getBytes(), 0, packet, 20, 6);

        return packet;
    }

    @Override
    protected void prepare() {
        timeoutMs = 2 * 1000;
    }

    @Override
    void start() {
        super.start();
        packet = buildTimedPasswordPacket(address, password, level, startTime, endTime);
        sendData(packet);
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        // Only pushed data counts; anything but a single status byte fails the operation.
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
