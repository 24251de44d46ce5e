/*
 * Turns one of two loss modes on or off, using a 20-byte raw packet that carries the credential's
 * key. start sets rawMode before calling super.start, fills the packet and hands it to sendData.
 * Replies are judged only on the final chunk, from receivedData. No BLE characteristics or
 * notifications are used, and release does nothing.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;

public class SetLossModeOperation extends BaseOperation {

    public enum LossMode {
        AntiLose,
        PowerSave,
    }

    private boolean enabled;
    private LossMode mode;
    private byte[] data;
    private Credential keyModel;

    public SetLossModeOperation(Context context, Device device, Credential keyModel, LossMode mode, boolean enableSetting, OperationListener listener) {
       super(context,device,listener);
        this.keyModel = keyModel;
        this.mode = mode;
       this.enabled = enableSetting;
    }

    private void handleResponse(byte[] response) {
        // Null or empty replies fail, a reply of exactly two bytes succeeds whatever it contains,
        // and any other length passes its first byte to reportProfileError. Example: {5, 0, 0}
        // reports 5.
        if (response == null || response.length == 0) {
            fail(new InternalException());

        } else {
            if (response.length == 2) {
                succeed();
            } else {
                reportProfileError(response[0]);
            }
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // Decided only once isLast is set, from the inherited receivedData.
        if (isLast) {
            handleResponse(receivedData);
        }
    }

    @Override
    void start() {
        // Assigned ahead of super.start, so it is already in place when the base start runs.
        rawMode = true;
        super.start();

        byte [] key = new byte[1];
        key[0] = 0x02;
        data = new byte[20];

        data[0] = mode.equals(LossMode.AntiLose) ? (byte) 27 : (byte) 28;
        data[1] = enabled ? (byte) 18 : (byte) 17;
        data[2] = 1;

        System.arraycopy(key, 0, data, 3, key.length);
        // Exactly 16 key bytes fill offsets 4..19; getKey must return at least 16 bytes, or
        // arraycopy throws.
        System.arraycopy(keyModel.getKey(), 0, data, 4, 16);

        sendData(data);
    }

    @Override
    protected void release() {

    }
}
