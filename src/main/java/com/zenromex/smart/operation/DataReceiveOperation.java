/*
 * Receives one length-prefixed payload from the lock in chunks and acknowledges each step. start()
 * resets the buffer and sends the 0x13/0x04 frame. A 4-byte header beginning 0x23 0x23 sets
 * expectedLength and is answered with 0x0E. Data chunks are then appended and answered with 0x0E
 * until the count reaches expectedLength; at that point the bytes go to DataListener.onData and
 * 0x04 is sent. A single byte that is not the last missing byte is read as a final status.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.ByteUtils;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.profiles.ProfileChecker;

public class DataReceiveOperation extends BaseOperation {

    private int receivedCount;
    private int expectedLength;
    private byte[] buffer;

    public interface DataListener extends OperationListener {
        void onData(byte[] data);
    }

    public DataReceiveOperation(Context context, Device device, DataListener listener) {
        super(context, device, listener);
    }

    /**
     * Copies only the receivedCount bytes actually filled, not the whole 100-byte buffer.
     */
    private void deliverData() {
        byte[] result = new byte[receivedCount];
        System.arraycopy(buffer, 0, result, 0, receivedCount);
        ((DataListener) listener).onData(result);
    }

    /**
     * Frames are three bytes: 0x13, then flag, with the third byte left zero; start() sends the
     * same shape with flag 0x04.
     */
    private void sendAck(byte flag) {
        byte[] ack = new byte[3];
        ack[0] = (byte)0x13;
        ack[1] = flag;
        sendData(ack);
    }

    @Override
    protected void prepare() {
        timeoutMs = 15000L;
    }

    @Override
    protected void onData(byte[] value, boolean isLast) {
        super.onData(value, isLast);
        // A one-byte chunk counts as data only when exactly one byte is still missing, e.g.
        // expectedLength 21 after 20 received. Otherwise it is a status byte: an ack succeeds and
        // anything else goes to reportProfileError.
        if (value.length == 1 && ((expectedLength - receivedCount) == 1)) {
            System.arraycopy(value, 0, buffer, receivedCount++, value.length);
            deliverData();
            sendAck((byte) 0x04);
        } else if(value.length == 1){
            if(ProfileChecker.isAck(value[0])){
                succeed();
            } else {
                reportProfileError(value[0]);
            }
        } else if (value.length == 4 &&
                value[0] == 0x23 && value[1] == 0x23) {
            // A header restarts counting with a fresh 100-byte buffer.
            expectedLength = ByteUtils.combineToShort(value[3], value[2]);
            receivedCount = 0;
            buffer = new byte[100];
            sendAck((byte) 0x0E);
        } else {
            System.arraycopy(value, 0, buffer, receivedCount, value.length);
            receivedCount += value.length;
            // Example: with expectedLength 25, a 20-byte chunk is answered 0x0E and a following
            // 5-byte chunk completes delivery and is answered 0x04.
            if (receivedCount == expectedLength) {
                deliverData();
                sendAck((byte) 0x04);
            } else {
                sendAck((byte) 0x0E);
            }
        }
    }

    @Override
    void start() {
        super.start();
        buffer = new byte[100];
        receivedCount = 0;
        byte[] command = new byte[3];
        command[0] = 0x13;
        command[1] = 0x04;
        sendData(command);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
    }
}
