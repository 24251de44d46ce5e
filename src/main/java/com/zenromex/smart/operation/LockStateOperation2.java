/*
 * Reads the lock's current state and reports it to a LockStateListener as a LockType, using a
 * different transport per device mode. Mode 0 reads a characteristic directly, and mode 3 sends an
 * empty packet through sendData. Other modes subscribe in prepare, write 0xFF in start and take
 * the answer from the notification. The notification path maps a first byte of 1, 2 or 3 to KEY_1,
 * KEY_2 or DEAD_BOLT and anything else to UNKNOWN, then succeeds. release clears pending requests
 * and, outside modes 0 and 3, unsubscribes.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ReadResponseListener;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.operation.exceptions.ReadFailedException;
import com.zenromex.smart.profiles.Profile;

import app.lock.command.LockType;

import java.util.UUID;

/**
 * Queries the lock state
 */
public class LockStateOperation2 extends BaseOperation {
    /**
     * These stay null in mode 3, which is why prepare and release return early for that mode.
     */
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int code) {
            if (code != 0) { //failed to open
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(serviceUuid) && characteristic.equals(characteristicUuid)) {
                // The operation succeeds even when the listener is not a LockStateListener; only
                // the report is skipped.
                if (listener instanceof LockStateListener) {
                    if (value[0] == 0x01) {
                        ((LockStateListener) listener).onLockState(LockType.KEY_1);
                    } else if (value[0] == 0x02) {
                        ((LockStateListener) listener).onLockState(LockType.KEY_2);
                    } else if (value[0] == 0x03) {
                        ((LockStateListener) listener).onLockState(LockType.DEAD_BOLT);
                    } else {
                        ((LockStateListener) listener).onLockState(LockType.UNKNOWN);
                    }
                }
                succeed();
            }
        }
    };
    private final ReadResponseListener readCallback = new ReadResponseListener() {
        @Override
        public void onResponse(int code, byte[] value) {
            if (code == 0) {
                if (listener instanceof LockStateListener) {
                    if(device.getDeviceMode() == 0) {
                        // In mode 0 the second byte takes precedence. A 3 there means DEAD_BOLT
                        // whatever the first byte holds: {0x01, 0x03} gives DEAD_BOLT, while
                        // {0x01, 0x00} gives KEY_1.
                        if(value[1] == 0x03) {
                            ((LockStateListener) listener).onLockState(LockType.DEAD_BOLT);
                        } else {
                            // Unlike the other modes, a first byte of 3 here falls through to
                            // UNKNOWN.
                            if (value[0] == 0x01) {
                                ((LockStateListener) listener).onLockState(LockType.KEY_1);
                            } else if (value[0] == 0x02) {
                                ((LockStateListener) listener).onLockState(LockType.KEY_2);
                            } else {
                                ((LockStateListener) listener).onLockState(LockType.UNKNOWN);
                            }
                        }
                    } else {
                        if (value[0] == 0x01) {
                            ((LockStateListener) listener).onLockState(LockType.KEY_1);
                        } else if (value[0] == 0x02) {
                            ((LockStateListener) listener).onLockState(LockType.KEY_2);
                        } else if (value[0] == 0x03) {
                            ((LockStateListener) listener).onLockState(LockType.DEAD_BOLT);
                        } else {
                            ((LockStateListener) listener).onLockState(LockType.UNKNOWN);
                        }
                    }
                }
                succeed();
            } else {
                // A non-zero read code fails the operation and carries that code.
                fail(new ReadFailedException(code));
            }
        }
    };

    public LockStateOperation2(Context context, Device device, OperationListener callback) {
        super(context, device, callback);

        if (device.getDeviceMode() == 3) return;

        serviceUuid = Profile.getUUID(7, device.getDeviceMode());
        characteristicUuid = Profile.getUUID(14, device.getDeviceMode());
    }

    @Override
    protected void prepare() {
        // timeoutMs is set before the mode-3 return, so every mode gets the 1.5-second limit.
        timeoutMs = 1500L;
        if (device.getDeviceMode() == 3) return;
        // Mode 0 reads instead of waiting for a notification, so only the remaining modes
        // subscribe here.
        if (device.getDeviceMode() != 0) BleClient.enableNotify(device.getMac(), serviceUuid, characteristicUuid, responseCallback);
    }

    @Override
    void start() {
        super.start();

        if (device.getDeviceMode() == 0)
            BleClient.read(device.getMac(), serviceUuid, characteristicUuid, readCallback);
        else if (device.getDeviceMode() == 3) {
            sendData(new byte[]{});
        } else
            BleClient.write(device.getMac(), serviceUuid, characteristicUuid, new byte[]{(byte) 0xFF}, writeCallback);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        if (device.getDeviceMode() != 0) BleClient.disableNotify(device.getMac(), serviceUuid, characteristicUuid, unnotifyCallback);
    }

    public interface LockStateListener extends OperationListener {
        void onLockState(LockType type);
    }
}
