/*
 * Listens for control responses from the device and forwards them to a ControlListener. start
 * sends an empty packet, and onData dispatches each non-empty packet by its first byte. Only a
 * speed change (-48) completes the operation. Mode changes and acks are reported while it keeps
 * running, the listed codes are ignored, and any other code fails it. Unless setTimeout is called
 * it runs with NO_TIMEOUT, and completeNow lets the caller end it.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;

public class ControlResponseOperation extends BaseOperation {
    /**
     * Copied into timeoutMs in prepare, so setTimeout only has an effect if it is called before
     * prepare runs.
     */
    private long timeout = NO_TIMEOUT;

    public ControlResponseOperation(Context context, Device device, SetAccountOperation.ControlListener callback) {
        super(context, device, callback);
    }

    private void dispatchResponse(byte[] data) {
        switch (data[0]) {
            case 14:
                break;
            case -48:
                // A one-byte packet reports speed 0.
                byte newSpeed = data.length > 1 ? data[1] : 0;
                ((SetAccountOperation.ControlListener)listener).onSpeedChanged(newSpeed);
                succeed();
                break;
            case -47:
                byte newMode = data.length > 1 ? data[1] : 0;
                ((SetAccountOperation.ControlListener)listener).onModeChanged(newMode);
                break;
            case -46:
                ((SetAccountOperation.ControlListener)listener).onAck();
                break;
            case -45:
                break;
            case -42:
            case -41:
            case -40:
            case -39:
            case -38:
            case -37:
                break;
            default:
                fail(new InternalException(data));
                break;
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = timeout;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        super.onData(data, isLast);
        if (data.length == 0) return;
        dispatchResponse(data);
    }

    @Override
    void start() {
        super.start();
        sendData(new byte[]{});
    }

    /**
     * Calls start directly instead of the inherited enqueue.
     */
    @Override
    public void enqueue() {
        start();
    }

    @Override
    protected void release() {
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void completeNow() {
        succeed();
    }
}
