/*
 * Pulls stored records from the device with a ten-second timeout. After the first query, each
 * 16-byte or 4-byte reply triggers a continuation request. Until a 4-byte reply arrives, 16-byte
 * replies are copied into a 200-byte buffer; after it, each 16-byte reply is decoded as an entry
 * and handed to the EntryListener. A one-byte status reply ends the operation.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.ByteUtils;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.profiles.ProfileChecker;

public class ReadRecordsOperation extends BaseOperation {
    private byte[] buffer;
    private int offset;
    private boolean readingBody;
    private byte[] packet;

    public interface EntryListener extends OperationListener {
        void onEntry(String pin, byte type, long startTime, long endTime);
    }

    public ReadRecordsOperation(Context context, Device device, EntryListener listener) {
        super(context, device, listener);
    }

    @Override
    protected void prepare() {
        timeoutMs = 10 * 1000;
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {

        if (receivedData.length == 1) {
            if (ProfileChecker.isSuccess(receivedData[0])) {
                succeed();
            } else {
                reportProfileError(receivedData[0]);
            }
        } else if (receivedData.length == 16) {
            if (!readingBody) {
                // Copies at most the space left in the 200-byte buffer; once the buffer is full,
                // further chunks are dropped without error.
                int count = Math.min(receivedData.length, buffer.length - offset);
                if (count > 0) {
                    System.arraycopy(receivedData, 0, buffer, offset, count);
                    offset += count;
                }
            } else {
                handleEntry(receivedData);
            }
            packet[1] = 0xe;
            sendData(packet);
        } else if (receivedData.length == 4) {
            packet[1] = 0xe;
            readingBody = true;
            sendData(packet);
        } else {
            // A reply of any other length is reported as a profile error from its first byte; an
            // empty reply would throw here.
            reportProfileError(receivedData[0]);
        }
    }

    private void handleEntry(byte[] receivedData) {

        // An entry holds a 6-byte UTF-8 PIN, skips byte 6, has its type at byte 7, and has start
        // and end times as little-endian seconds at bytes 8 and 12. The long multiplier turns them
        // into milliseconds without int overflow.
        String pin = ByteUtils.bytesToUtf8String(receivedData, 0, 6);
        byte type = receivedData[7];

        long startTime, endTime;
        startTime = ByteUtils.readLittleEndianInt(receivedData, 8) * 1000L;
        endTime = ByteUtils.readLittleEndianInt(receivedData, 12) * 1000L;
        ((EntryListener) listener).onEntry(pin, type, startTime, endTime);
    }

    @Override
    void start() {
        super.start();
        buffer = new byte[200];
        offset = 0;
        readingBody = false;

        // The query is 0x1f, 13, 0; byte 1 is later changed to 0xe for each continuation.
        packet = new byte[3];
        packet[0] = 0x1f;
        packet[1] = 13;

        sendData(packet);
    }

    @Override
    protected void release() {
    }
}
