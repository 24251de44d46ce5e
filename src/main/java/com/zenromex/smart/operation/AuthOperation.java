/*
 * Runs an authorization exchange with a lock over BLE. In device mode 0 it takes two steps:
 * start() writes a 20-byte opener with 0x04 at index 0, the first ack triggers a channel request
 * from PacketBuilder, and the second ack succeeds. Other modes send one command frame and succeed
 * on the first ack. Acks arrive either through responseCallback, which prepare() subscribes, or
 * through onData. Both paths feed handleResponse, which picks its next step from authSent.
 */
package com.zenromex.smart.operation;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.util.AppLogger;
import app.util.ByteUtils;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class AuthOperation extends BaseOperation {
    /**
     * False means the next ack should trigger the channel request; true means the next ack
     * completes the operation.
     */
    private boolean authSent = false;
    private final short command;

    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                fail(new OpenNotificationFailedException(status));
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Only notifications from the lock service on writeUuid are handled; the operation
            // both writes to and listens on that one characteristic.
            if (service.equals(lockServiceUuid)
                    && character.equals(writeUuid)) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                handleResponse(value);
            }
        }
    };

    private UUID lockServiceUuid;
    private UUID writeUuid;

    public AuthOperation(Context context, Device device, short command, BaseOperation.OperationListener listener) {
        super(context, device, listener);
        this.command = command;

        // Mode 3 returns before the UUIDs are resolved, leaving them null, so prepare(), release()
        // and start() all avoid BLE notify and write calls in that mode.
        if (this.device.getDeviceMode() == 3) return;
        lockServiceUuid = Profile.getUUID(16, this.device.getDeviceMode());
        writeUuid = Profile.getUUID(33, this.device.getDeviceMode());
    }

    /**
     * Only value[0] is inspected. Any byte that ProfileChecker does not accept as an ack fails the
     * operation with the whole response attached.
     */
    private void handleResponse(byte[] value) {
        if (ProfileChecker.isAck(value[0])) {
            if (!authSent) {
                authSent = true;
                write(PacketBuilder.buildChannelRequest(command, 1));
            } else succeed();
        } else {
            fail(new InternalException(value));
        }
    }

    private void write(byte[] value) {
        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, value, writeCallback);
    }


    @Override
    protected void prepare() {
        timeoutMs = 5000L;
        if (device.getDeviceMode() == 3) return;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, writeUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] value, boolean isLast) {
        handleResponse(value);
    }

    @Override
    void start() {
        super.start();
        // The 20-byte array starts all zero, so every byte not set below goes out as zero.
        byte[] value = new byte[20];
        if (device.getDeviceMode() == 0) {
            authSent = false;
            value[0] = 0x04;
            write(value);
        } else if (device.getDeviceMode() == 3){
            byte[] request = new byte[6];
            // authSent is set true so that an ack reaching handleResponse succeeds instead of
            // calling write(), which would use the null UUIDs of mode 3.
            authSent = true;
            request[0] = 2;
            request[1] = 2;
            request[2] = 1;
            request[3] = 32;
            request[4] = ByteUtils.highByte(command);
            request[5] = ByteUtils.lowByte(command);
            sendData(request);
        } else {
            authSent = true;
            value[0] = 32;
            value[1] = 0x02;
            value[2] = 0x02;
            // The command goes out high byte first, at index 3, with its low byte at index 4.
            value[3] = ByteUtils.highByte(command);
            value[4] = ByteUtils.lowByte(command);
            // Written last because it is computed from the bytes already placed in the frame.
            value[19] = ByteUtils.checksum(value, 19); // checksum
            write(value);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        BleClient.disableNotify(device.getMac(), lockServiceUuid, writeUuid, unnotifyCallback);
    }
}
