/*
 * Reads the battery level and reports it with verified and charging flags. Mode 3 requests it with
 * a three-byte packet through sendData and gets the reply in onData. Other modes subscribe in
 * prepare and write 1 in start. Both paths end in handleData, which builds a 16-bit level from the
 * first two bytes and decodes an optional flags byte. notifyPowerState then converts the level
 * unless it is lead-acid, reports it and succeeds.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.BatteryCurve;
import com.zenromex.smart.profiles.Profile;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

/**
 * Power state operation, reads the battery level of the device
 */
public class PowerStateOperation extends BaseOperation {
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private final String tag = PowerStateOperation.class.getSimpleName();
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
                handleData(value);
            } else {
                // A notification from any other characteristic fails the operation instead of
                // being ignored.
                fail(new InternalException(value));
            }
        }
    };

    private int convertPowerLevel(int powerLevel) {
        AppLogger.logToFile(context,"powerLevel："+powerLevel);
        // Maps the raw level to a percentage through a BatteryCurve chosen by device type and
        // mode.
        return BatteryCurve.create(device.getDeviceType(), device.getDeviceMode()).percentFor(powerLevel);
    }

    public PowerStateOperation(Context context, Device device, PowerStateListener listener) {
        super(context, device, listener);

        if (device.getDeviceMode() == 3) return;

        serviceUuid = Profile.getUUID(7, device.getDeviceMode());
        characteristicUuid = Profile.getUUID(12, device.getDeviceMode());
    }

    private void notifyPowerState(short powerLevel, boolean verified, boolean isCharging, boolean isLeadAcid) {
        int level = powerLevel;
        // Lead-acid levels are reported raw; only other battery types go through the curve.
        if (!isLeadAcid) {
            level = convertPowerLevel(level);
        }

        if (this.listener instanceof PowerStateListener) {
            ((PowerStateListener) listener).onPowerState(level, verified, isCharging);
            if (isCharging) {
                AppLogger.logToFile(context,"");
            } else {
                AppLogger.logToFile(context,"Is lithium cell");
            }

        }
        // The operation succeeds even when the listener is not a PowerStateListener.
        succeed();
    }

    private void handleData(byte[] data) {
        // Fewer than two bytes is ignored without failing, so the operation then ends only by
        // timeout or another callback.
        if (data.length >= 2) {
            short powerLevel;

            //Mode 3 sends the level with the bytes reversed
            if (device.getDeviceMode() == 3) {
                powerLevel = ByteUtils.combineToShort(data[1], data[0]);
            } else {
                powerLevel = ByteUtils.combineToShort(data[0], data[1]);
            }
            // Two bytes carry no flags, so the level is treated as unverified, not charging and
            // not lead-acid, and is converted.
            if (data.length == 2) {
                notifyPowerState(powerLevel, false, false, false);
            } else if (data.length == 3) {
                byte flags = data[2];
                // Bit 0 means verified, bit 2 charging and bit 3 lead-acid. For example, flags
                // 0x05 gives verified and charging, and the level is still converted.
                boolean verified = ((flags & 1) == 1);
                boolean isCharging = ((flags & 4) == 4);
                boolean isLeadAcid = ((flags & 8) == 8);
                notifyPowerState(powerLevel, verified, isCharging, isLeadAcid);
            } else {
                // More than three bytes fails the operation.
                fail(new InternalException(data));
            }
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;
        if (device.getDeviceMode() == 3) return;
        BleClient.enableNotify(device.getMac(), serviceUuid, characteristicUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleData(data);
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 3) {
            // The third byte is left as 0.
            byte[] packet = new byte[3];
            packet[0] = 0x18;
            packet[1] = 0x04;
            sendData(packet);
        } else {
            BleClient.write(device.getMac(), serviceUuid, characteristicUuid, new byte[]{1}, writeCallback);
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        BleClient.disableNotify(device.getMac(), serviceUuid, characteristicUuid, unnotifyCallback);
    }

    public interface PowerStateListener extends OperationListener {
        void onPowerState(int powerLevel, boolean verified, boolean isCharging);
    }
}
