/*
 * Passes raw data both ways through the base packet protocol. rawMode selects the raw
 * characteristic, every received piece goes straight to the listener, and no timeout is armed, so
 * the operation stays open until finish().
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.device.Device;

public class RawDataOperation extends BaseOperation {

    public interface RawDataListener extends BaseOperation.OperationListener {
        void onData(byte[] data);

    }

    public RawDataOperation(Context context, Device device, RawDataListener listener) {
        super(context, device, listener);
        rawMode = true;
    }

    @Override
    protected void prepare() {
        timeoutMs = NO_TIMEOUT;
    }

    @Override
    protected void release() {
        // NO-OP
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        ((RawDataListener) listener).onData(data);
    }

    public void finish() {
        complete();
    }

    public void send(byte[] data) {
        sendData(data);
    }

    @Override
    void start() {
        super.start();
    }


    /**
     * Starts at once instead of waiting in OperationQueue, although finish() still calls
     * complete(), which asks the queue for its next operation.
     */
    @Override
    public void enqueue() {
        start();
    }

}
