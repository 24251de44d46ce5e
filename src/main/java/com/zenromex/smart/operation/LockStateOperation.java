/*
 * Queries a lock's current state and reports it to a LockStateListener as one or more LockState
 * values. The constructor always resolves the service and notify characteristics, and prepare()
 * subscribes to notifications except in mode 3. start() sends a query that depends on the mode.
 * Replies reach handleResponse either from responseCallback or from onData once the last chunk
 * arrives. A one-byte reply yields a single state, and a two-byte reply from certain device types
 * yields a series of flag-derived states; both then call succeed().
 */
package com.zenromex.smart.operation;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.util.ByteUtils;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

public class LockStateOperation extends BaseOperation {
    public interface LockStateListener extends OperationListener {
        void onLockState(LockState state);
    }

    public enum LockState {
        Lock, Unlock, Operating, Opened,
        HoldOpen, HoldClose,
        HoldOpenFunction, HoldOpenFunctionDisable,
        AntiLock, AntiLockFunction, AntiLockFunctionDisable,
        FROZEN, DEADBOLT_LATCH,
        DEADBOLT_LATCH_DISABLE, Monitored, AntiLose, PowerSave
    }

    private final String tag = LockStateOperation.class.getSimpleName();
    private final UUID lockServiceUuid;
    private final UUID notifyUuid;

    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                fail(new OpenNotificationFailedException(status));
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            if (service.equals(lockServiceUuid) && character.equals(notifyUuid)) {
                // A reply starting 0x23 is framed: value[1] gives the payload length, which must
                // fit in the remaining bytes. Example: {0x23, 2, a, b, c} passes {a, b} on, while
                // {0x23, 5, a} fails with InternalException. Shorter replies, or replies not
                // starting with 0x23, pass through whole.
                if (value.length >= 2 && value[0] == 0x23){
                    int length = value[1];
                    if (length < 0 || length > value.length - 2) {
                        fail(new InternalException(value));
                        return;
                    }
                    byte[] bytes = new byte[length];
                    System.arraycopy(value, 2, bytes, 0, length);
                    handleResponse(bytes);
                } else {
                    handleResponse(value);
                }
            }
        }
    };

    public LockStateOperation(Context context, Device device, LockStateListener listener) {
        super(context, device, listener);
        lockServiceUuid = Profile.getUUID(16, this.device.getDeviceMode());
        notifyUuid = Profile.getUUID(26, this.device.getDeviceMode());
    }

    /**
     * Anything that is neither one byte, nor two bytes from device types 3, 7, -1 or 10, leads to
     * neither succeed nor fail.
     */
    private void handleResponse(byte[] value) {
        if(value!=null && value.length == 1) {
            switch (value[0]) {
                case 0x01:
                    // In mode 0, code 1 means Unlock and code 2 (or -1) means Lock; other modes
                    // reverse this.
                    if (device.getDeviceMode() == 0)
                        ((LockStateListener) listener).onLockState(LockState.Unlock);
                    else ((LockStateListener) listener).onLockState(LockState.Lock);
                    break;
                case -1:
                case 0x02:
                    if (device.getDeviceMode() == 0)
                        ((LockStateListener) listener).onLockState(LockState.Lock);
                    else ((LockStateListener) listener).onLockState(LockState.Unlock);
                    break;
                case 0x03:
                    ((LockStateListener) listener).onLockState(LockState.Operating);
                    break;
                // -127 is 0x81 read as a signed byte.
                case -127:
                    ((LockStateListener) listener).onLockState(LockState.FROZEN);
                    break;
                case 0x04:
                    ((LockStateListener) listener).onLockState(LockState.Opened);
                    break;
                // Unknown codes go to reportProfileError and return early, skipping succeed().
                default:
                    reportProfileError(value[0]);
                    return;
            }
            succeed();
        } else if((
                device.getDeviceType() == 3 ||
                device.getDeviceType() == 7 ||
                device.getDeviceType() == -1 ||
                        device.getDeviceType() == 10) &&
                        value.length == 2){
            // two-byte lock state flags
            short flags = ByteUtils.combineToShort(value[0], value[1]);
            // Bit 0x200 set reports Unlock, clear reports Lock. Type 10 then adds only AntiLose
            // and PowerSave; other types also report latch, hold and anti-lock states. Example,
            // type 3 with flags 0x0900: Lock, DEADBOLT_LATCH_DISABLE, HoldOpen, HoldOpenFunction,
            // AntiLockFunctionDisable, then succeed.
            if((flags & 0x200) == 0x200)
                ((LockStateListener) listener).onLockState(LockState.Unlock);
            else
                ((LockStateListener) listener).onLockState(LockState.Lock);
            if(device.getDeviceType() == 10){
                if((flags & 0x8000) == 0x8000){
                    ((LockStateListener) listener).onLockState(LockState.AntiLose);
                }
                if((flags & 0x40) == 0x40){
                    ((LockStateListener) listener).onLockState(LockState.PowerSave);
                }
            } else {
                // Monitored takes priority, so no deadbolt latch state is reported while 0x2000 is
                // set.
                if((flags & 0x2000) == 0x2000)
                    ((LockStateListener) listener).onLockState(LockState.Monitored);
                else if((flags & 0x4000)==0x4000)
                    ((LockStateListener) listener).onLockState(LockState.DEADBOLT_LATCH);
                else
                    ((LockStateListener) listener).onLockState(LockState.DEADBOLT_LATCH_DISABLE);
                if((flags & 0x100) == 0x100)
                    ((LockStateListener) listener).onLockState(LockState.HoldOpen);
                else ((LockStateListener) listener).onLockState(LockState.HoldClose);
                // AntiLock has no matching state when its bit is clear.
                if((flags & 0x400) == 0x400)
                    ((LockStateListener) listener).onLockState(LockState.AntiLock);
                if((flags & 0x800) == 0x800)
                    ((LockStateListener) listener).onLockState(LockState.HoldOpenFunction);
                else
                    ((LockStateListener) listener).onLockState(LockState.HoldOpenFunctionDisable);
                if((flags & 0x1000) == 0x1000)
                    ((LockStateListener) listener).onLockState(LockState.AntiLockFunction);
                else
                    ((LockStateListener) listener).onLockState(LockState.AntiLockFunctionDisable);
                // 0x8000 is the short's sign bit. Sign extension keeps that bit set in the int, so
                // the mask test still works for negative flags.
                if((flags & 0x8000) == 0x8000){
                    ((LockStateListener) listener).onLockState(LockState.AntiLose);
                }
                if((flags & 0x40) == 0x40){
                    ((LockStateListener) listener).onLockState(LockState.PowerSave);
                }
            }
            succeed();
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;
        if (device.getDeviceMode() == 3) return;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, notifyUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] value, boolean isLast) {
        // Only the final chunk is acted on, and the whole inherited receivedData is handled.
        if (isLast) handleResponse(receivedData);
    }

    @Override
    void start() {
        rawMode = true;
        super.start();
        // Mode 3 sends {2, 19, 0} through sendData, mode 0 writes a single 0x01 to notifyUuid, and
        // other modes write a 20-byte frame with 2 and 3 at indexes 1 and 2 and 5 in the last
        // byte.
        if (device.getDeviceMode() == 3) {
            byte[] command = new byte[3];
            command[0] = 2;
            command[1] = 19;
            sendData(command);
        } else {
            if (device.getDeviceMode() == 0) {
                BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, new byte[]{0x01}, writeCallback);
            } else {
                byte[] command = new byte[20];
                command[1] = 2;
                command[2] = 3;
                command[19] = 5;
                BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, command, writeCallback);
            }
        }
    }


    @Override
    protected void release() {
        // clearRequest runs in every mode; the notify subscription exists only outside mode 3, so
        // only then is it disabled.
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        BleClient.disableNotify(device.getMac(), lockServiceUuid, notifyUuid, unnotifyCallback);
    }
}
