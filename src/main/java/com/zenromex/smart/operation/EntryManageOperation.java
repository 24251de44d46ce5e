/*
 * Adds, resets, deletes or queries lock entries through a chunked request/response exchange. start
 * builds a request of 0x0C plus an action code, optionally followed by a slot, and sends it. Each
 * multi-byte reply is appended to a buffer and the request is resent to fetch more. A one-byte
 * reply is the final status. On success the collected bytes are parsed by their total length and
 * passed to the EntryListener.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.profiles.ProfileChecker;

import app.lock.command.LockOperation;
import app.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class EntryManageOperation extends BaseOperation {
    private byte[] requestBytes;
    /**
     * Holds up to 200 collected bytes, with responseLength as the fill level. Both are reset in
     * start, so a restarted operation does not see old data.
     */
    private byte[] responseBuffer;
    private int responseLength;
    private LockOperation action;
    private short slot;

    /**
     * @param context, context
     * @param device, device object
     * @param action lock action
     * @param slot entry slot; 0 sends no slot number
     */
    public EntryManageOperation(Context context, Device device, LockOperation action, short slot, EntryListener listener) {
        super(context, device, listener);
        this.action = action;
        this.slot = slot;
    }

    @Override
    protected void prepare() {
        timeoutMs = 5000L;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        //A single byte is the status code of the exchange
        if (data.length == 1) {
            if (ProfileChecker.isSuccess(data[0])) {
                //Parse the collected response by its length
                List<String> entries = new ArrayList<>();
                // 80 bytes holds the slot in bytes 0-1, an 18-byte name in bytes 2-19, then ten
                // 6-byte entries in bytes 20-79.
                if (responseLength == 80) {
                    short slot = ByteUtils.combineToShort(responseBuffer[0], responseBuffer[1]);
                    String name = ByteUtils.bytesToUtf8String(responseBuffer, 2, 18);
                    for (int i = 20; i < 80; i = i + 6) {
                        entries.add(ByteUtils.bytesToUtf8String(responseBuffer, i, 6));
                    }
                    ((EntryListener)listener).onEntriesRead(slot, name, entries);
                } else if (responseLength == 60) {
                    // 60 bytes holds ten entries only, so slot 0 and an empty name are reported.
                    for (int i = 0; i < 60; i = i + 6) {
                        entries.add(ByteUtils.bytesToUtf8String(responseBuffer, i, 6));
                    }
                    ((EntryListener)listener).onEntriesRead((short) 0, "", entries);
                } else if (responseLength == 20) {
                    // 20 bytes holds just the slot and name, so the entry list stays empty. Any
                    // other length still succeeds without calling the listener.
                    short slot = ByteUtils.combineToShort(responseBuffer[0], responseBuffer[1]);
                    String name = ByteUtils.bytesToUtf8String(responseBuffer, 2, 18);
                    ((EntryListener)listener).onEntriesRead(slot, name, entries);
                }
                succeed();
            } else {
                reportProfileError(data[0]);
            }
        } else {
            // A chunk that would overrun the buffer fails the operation instead of being
            // truncated.
            if (data.length > responseBuffer.length - responseLength) {
                fail(new InternalException(data));
                return;
            }
            System.arraycopy(data, 0, responseBuffer, responseLength, data.length);
            responseLength += data.length;
            //Resend the request with step 14 to continue reading
            requestBytes[1] = 0x0E;
            // The second byte stays 0x0E for every later continuation request, because
            // requestBytes is rebuilt only in start.
            sendData(requestBytes);
        }
    }

    @Override
    void start() {
        super.start();
        responseBuffer = new byte[200];
        responseLength = 0;
        // With a nonzero slot the request is six bytes: bytes 2-3 are 0x01, 0x20 and bytes 4-5
        // hold the slot high then low byte. A zero slot gives a three-byte request whose last byte
        // is 0.
        if (slot != 0 && (!action.equals(LockOperation.Delete) || !action.equals(LockOperation.Query))) {
            requestBytes = new byte[6];
        } else {
            requestBytes = new byte[3];
        }
        requestBytes[0] = 0x0C;
        // Any other action leaves the second byte as 0.
        switch (action) {
            case Add:
                requestBytes[1] = 0x01;
                break;
            case Reset:
                requestBytes[1] = 0x06;
                break;
            case Delete:
                requestBytes[1] = 0x02;
                break;
            case Query:
                requestBytes[1] = 0x0D;
                break;
        }
        if (slot != 0 && (!action.equals(LockOperation.Delete) || !action.equals(LockOperation.Query))) {
            requestBytes[2] = 0x01;
            requestBytes[3] = 0x20;
            requestBytes[4] = ByteUtils.highByte(slot); //slot high byte
            requestBytes[5] = ByteUtils.lowByte(slot); //slot low byte
        }
        sendData(requestBytes);
    }

    @Override
    protected void release() {

    }

    public interface EntryListener extends OperationListener {
        void onEntriesRead(short slot, String description, List<String> infos);
    }
}
