/*
 * Base for notification listeners: the shared ResponseListener reports a failed notification setup
 * through onError and unframes each incoming packet before handing its payload to the subclass's
 * onData. Subclasses supply the UUIDs and read profileType; setProfileType must be called before
 * UUIDs are looked up, or profileType stays 0.
 */
package com.zenromex.smart.operation.observer;

import android.bluetooth.BluetoothGatt;

import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import app.util.ByteUtils;

import java.util.UUID;

public abstract class GattObserver {
    int profileType;
    private final ResponseListener callback = new ResponseListener() {

        @Override
        public void onResponse(int status) {
            // Only failure is reported; a successful status triggers no callback.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onError(new OpenNotificationFailedException());
            }
        }

        @Override
        public void onNotify(UUID writeUuid, UUID readUuid, byte[] v) {
            // 0x23 marks a framed packet: length in bytes 1-2, payload from byte 3
            if (v != null && v.length >= 3 && v[0] == 0x23) {
                byte lengthHigh = v[2];
                byte lengthLow = v[1];
                short size = ByteUtils.combineToShort(lengthHigh, lengthLow);
                // Rejects a negative length or one longer than the bytes after the three-byte
                // header, so a 10-byte packet can carry at most 7 payload bytes. Packets without
                // the 0x23 marker, or shorter than 3 bytes, are dropped silently, and bytes beyond
                // size are ignored.
                if (size < 0 || size > v.length - 3) {
                    return;
                }

                byte[] data = new byte[size];
                System.arraycopy(v, 3, data, 0, size);
                onData(writeUuid, readUuid, data);
            }
        }
    };

    public ResponseListener getCallback() {
        return callback;
    }

    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    protected abstract void onError(OperationException e);

    protected abstract void onData(UUID writeUuid, UUID readUuid, byte[] v);

    public abstract UUID getWriteUuid();

    public abstract UUID getReadUuid();
}
