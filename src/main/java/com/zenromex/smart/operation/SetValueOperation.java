/*
 * Sends a key id from a DeviceInfo payload, plus the key bytes in mode 3, and returns a 16-bit
 * value built from the device's two-byte reply. The constructor only accepts a ValueCallback, and
 * handleResponse casts listener back to it to deliver the value before succeed. Mode 3 sends a
 * 22-byte packet through sendData. Other modes enable notifications on the command characteristic
 * in prepare and write a 20-byte checksummed packet, with replies through onNotify. release clears
 * requests and disables the notification outside mode 3.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

public class SetValueOperation extends BaseOperation {

    /**
     * Adds onValue to the base listener; it receives the decoded reply just before success is
     * reported.
     */
    public interface ValueCallback extends BaseOperation.OperationListener{

        void onValue(short value);
    }

    private UUID lockServiceUuid;
    private UUID valueCharacteristicUuid;
    /**
     * Only the key id is sent outside mode 3; mode 3 also carries the key bytes.
     */
    private DeviceInfo payload;

    public SetValueOperation(Context context, Device device, DeviceInfo payload,
                             ValueCallback listener) {
        super(context,device,listener);

        this.payload = payload;

        // mode 3 sends its packets through sendData, without characteristics
        if (device.getDeviceMode() == 3) {
            return;
        }

        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        // Index 35 is the same characteristic index that ConnectionParamOperation uses for its
        // command.
        valueCharacteristicUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    private final ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            if (service.equals(lockServiceUuid)
                    && characteristic.equals(valueCharacteristicUuid)) {
                // Empty notifications are dropped, so handleResponse only sees non-empty replies
                // from here.
                if (value.length > 0) {
					AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                    handleResponse(value);
                }
            }
        }
    };

    private void handleResponse(byte[] value) {
        // Only an exactly two-byte reply succeeds; its bytes are combined by combineToShort, and
        // onValue runs before succeed. Any other length fails with the raw bytes.
        if (value.length == 2) {
            short v = ByteUtils.combineToShort(value[0], value[1]);
            ((ValueCallback)listener).onValue(v);
            succeed();
        } else {
            fail(new InternalException(value));
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = 2000L;

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.enableNotify(device.getMac(), lockServiceUuid, valueCharacteristicUuid, responseListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleResponse(data);
    }

    @Override
    void start() {
        super.start();

        if (device.getDeviceMode() == 3) {
            // Key bytes start at offset 4 and the id fills bytes 20..21, so the key must be at
            // most 16 bytes to stay clear of the id. A shorter key leaves zeros between the two.
            byte[] requestBytes = new byte[22];
            requestBytes[0] = 5;
            requestBytes[1] = 4;
            requestBytes[2] = 1;

            requestBytes[3] = 34;

            System.arraycopy(payload.getKey(), 0, requestBytes, 4, payload.getKey().length);

            requestBytes[20] = ByteUtils.highByte(payload.getKeyId());
            requestBytes[21] = ByteUtils.lowByte(payload.getKeyId());

            sendData(requestBytes);
            return;
        }

        // Only the id is carried: bytes 5..18 stay zero, and the checksum over the first 19 bytes
        // is written last.
        byte[] requestBytes = new byte[20];

        requestBytes[0] = 32;
        requestBytes[1] = 5;
        requestBytes[2] = 4;

        requestBytes[3] = ByteUtils.highByte(payload.getKeyId());
        requestBytes[4] = ByteUtils.lowByte(payload.getKeyId());

        requestBytes[19] = ByteUtils.checksum(requestBytes, 19);
        BleClient.write(device.getMac(),lockServiceUuid, valueCharacteristicUuid, requestBytes, writeCallback);
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        if (device.getDeviceMode() == 3) {
            return;
        }

        BleClient.disableNotify(device.getMac(),lockServiceUuid, valueCharacteristicUuid, unnotifyCallback);
    }
}
