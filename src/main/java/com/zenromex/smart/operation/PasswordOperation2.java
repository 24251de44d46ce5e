/*
 * Sends a password action together with a 16-byte, zero-padded password and turns the device's
 * one-byte result into success or failure. Mode 3 sends a 20-byte packet through sendData and
 * reads the result in onData. Other modes subscribe to the password characteristic in prepare,
 * write a PacketBuilder packet in start and take the result from the notification. On a failed
 * Login the listener is first told that authentication is required, and then the error is
 * reported.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.lock.command.LockOperation;
import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

/**
 * Sets, changes or verifies the lock password.
 */
public class PasswordOperation2 extends BaseOperation {
    private static final String EMPTY_STRING = "";
    private final LockOperation passwordAction;
    private final byte[] password;
    private UUID lockServiceUuid;
    private UUID passwordUuid;
    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int code) {
            if (code != 0) { //failed to open
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(lockServiceUuid) && characteristic.equals(passwordUuid)) {
                AppLogger.logToFile(context,"Roger that："+ ByteUtils.bytesToHexString(value));
                handleResult(value[0]);
            }
        }
    };

    /**
     * @param context
     * @param device
     * @param passwordAction
     * @param password password bytes, at most 16 are used
     * @param callback
     */
    public PasswordOperation2(Context context, Device device, LockOperation passwordAction, byte[] password, OperationListener callback) {
        super(context, device, callback);
        this.passwordAction = passwordAction;
        // The buffer is always 16 bytes. A shorter password is zero-padded, a longer one is cut to
        // its first 16 bytes, and null leaves all zeros. For example, a 6-byte password fills
        // bytes 0-5 and bytes 6-15 stay 0.
        this.password = new byte[16];
        if (password != null) System.arraycopy(password, 0, this.password, 0, password.length < 16 ? password.length : 16);
        // Mode 3 never uses these UUIDs. They stay null there, and prepare and release skip the
        // notification calls.
        if (device.getDeviceMode() != 3) {
            lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
            passwordUuid = Profile.getUUID(20, device.getDeviceMode());
        }
    }

    private void handleResult(byte result) {
        if (ProfileChecker.isSuccess(result)) {
            succeed();
        } else {
            if (passwordAction.equals(LockOperation.Login)) {
                // onAuthRequired fires before reportProfileError, so the listener learns of the
                // login failure before the error arrives.
                if (listener instanceof AuthRequiredListener) {
                    ((AuthRequiredListener)listener).onAuthRequired();
                }
            }
            reportProfileError(result);
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 5000L;
        if (device.getDeviceMode() == 3) return;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, passwordUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // Only the final chunk is examined, and its first byte is the result; earlier chunks are
        // ignored.
        if (isLast) {
            handleResult(data[0]);
        }
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 3) {
            sendData(buildPasswordPacket());
        } else {
            BleClient.write(device.getMac(), lockServiceUuid, passwordUuid, PacketBuilder.wrapRequest(passwordAction, password, device.getDeviceMode()), writeCallback);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        BleClient.disableNotify(device.getMac(), lockServiceUuid, passwordUuid, unnotifyCallback);
    }

    protected byte[] buildPasswordPacket() {
        // Layout: byte 0 is 0x01, byte 1 the action code, bytes 2 and 3 are 1, and bytes 4-19 are
        // the 16 password bytes, which exactly fill the packet.
        byte[] packet = new byte[20];
        packet[0] = 0x01;
        // Any action other than Set, UpdatePwd or Login leaves byte 1 as 0.
        switch (passwordAction) {
            case Set: packet[1] = 0x01; break;
            case UpdatePwd: packet[1] = 0x03; break;
            case Login: packet[1] = 0x05; break;
        }
        packet[2] = 1;
        packet[3] = 1;
        System.arraycopy(password, 0, packet, 4, password.length);
        return packet;
    }

    public interface AuthRequiredListener extends OperationListener {
        void onAuthRequired();
    }
}
