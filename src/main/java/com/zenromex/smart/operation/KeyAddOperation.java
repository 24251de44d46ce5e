/*
 * Writes a credential's key into the device over BLE and reports whether the device accepted it.
 * prepare enables notifications on the command characteristic. start builds one framed payload
 * from the credential and the target device, then sends its first chunk. Each later chunk goes out
 * only when a notification returns a continue status, so the device sets the pace. A success
 * status ends the operation, and any other status fails it.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.ExtendedDeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.KeyExistException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

public class KeyAddOperation extends BaseOperation {

    private final Credential keyModel;
    private final Device targetDevice;

    /**
     * These initializers can read the inherited device field because Java runs field initializers
     * only after the superclass constructor returns.
     */
    private final UUID lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
    private final UUID commandUuid = Profile.getUUID(35, device.getDeviceMode());

    private byte[] payload;
    private int payloadOffset;

    public KeyAddOperation(Context context, Device device, Credential keyModel, Device targetDevice, OperationListener listener) {
        super(context, device, listener);
        this.keyModel = keyModel;
        this.targetDevice = targetDevice;
    }

    private final ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onResponse(int code) {
            // A non-zero code from enabling notifications ends the operation before any chunk
            // reply can arrive.
            if (code != 0){
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] responseValue) {
            // Notification data callback.
            if (service.equals(lockServiceUuid) && character.equals(commandUuid)) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(responseValue));
                // Only the first status byte is examined: success or a raw 1 completes, continue
                // sends the next chunk, 124 maps to KeyExistException, and anything else fails
                // with the whole reply attached.
                if ((ProfileChecker.isSuccess(responseValue[0])) || responseValue[0] == 1) {
                    succeed();
                } else if ((ProfileChecker.isContinue(responseValue[0]))) {
                    sendPayloadChunk();
                } else if (responseValue[0] == 124) {
                    fail(new KeyExistException());
                } else {
                    fail(new InternalException(responseValue));
                }
            }
        }
    };

    /**
     * DeviceInfo and ExtendedDeviceInfo get 64 bytes, an AckKeyModel with a pass code gets 74, and
     * any other credential gets 72. For an AckKeyModel without a pass code the layout is: header
     * 0–3, key 4–19, name 20–37, MAC 38–43, target name 44–58, device type 59, slot or type 61–62,
     * start 63–66, end 67–70, checksum 71.
     */
    private void buildPayload() {
        payloadOffset = 0;
        if (keyModel instanceof ExtendedDeviceInfo) {
            payload = new byte[64];
            payload[0] = 50;
            payload[2] = 6;
        } else if (keyModel instanceof DeviceInfo) {
            payload = new byte[64];
            payload[0] = 50;
            payload[2] = 2;
        } else {
            if ((keyModel instanceof AckKeyModel && ((AckKeyModel) keyModel).getPassCode() != 0)) {
                payload = new byte[74]; // Two extra bytes for the pass code.
                payload[0] = 32;
            } else {
                payload = new byte[72];
            }

            // The ORs here and below merge into bits already set in each branch, so the per-type
            // header values survive.
            payload[0] |= 0x14;
            payload[2] = 3;
            payload[1] = 64;
        }

        payload[1] |= 0x38;
        payload[0] |= 0x80;
        payload[3] = 1;
        System.arraycopy(keyModel.getKey(), 0, payload, 4, 16);

        int position = 20;
        byte[] nameBytes = ByteUtils.getUtf8Bytes(keyModel.getName());
        // Names over 18 UTF-8 bytes are cut, and shorter ones leave zero padding; position then
        // jumps to the field's fixed end.
        int length = nameBytes.length > 18 ? 18 : nameBytes.length;

        System.arraycopy(nameBytes, 0, payload, position, length);
        position = 38; // The key name field spans 18 bytes.

        // A key id or pass code adds two bytes, high byte first, and shifts every later field; the
        // 64- and 74-byte sizes leave room for exactly that shift.
        if (keyModel instanceof DeviceInfo || keyModel instanceof ExtendedDeviceInfo) {
            payload[position++] = ByteUtils.highByte(((DeviceInfo) keyModel).getKeyId());
            payload[position++] = ByteUtils.lowByte(((DeviceInfo) keyModel).getKeyId());
        }

        if (keyModel instanceof AckKeyModel && ((AckKeyModel) keyModel).getPassCode() != 0) {
            payload[position++] = ByteUtils.highByte(((AckKeyModel) keyModel).getPassCode());
            payload[position++] = ByteUtils.lowByte(((AckKeyModel) keyModel).getPassCode());
        }

        String[] mac = targetDevice.getMac().split(":");
        if (mac.length != 6) {
            fail(new InternalException());
            return;
        }

        for (String macPart : mac) {
            payload[position++] = ByteUtils.hexToBytes(macPart)[0];
        }

        nameBytes = ByteUtils.getUtf8Bytes(targetDevice.getName());
        length = nameBytes.length > 15 ? 15 : nameBytes.length;
        System.arraycopy(nameBytes, 0, payload, position, length);
        position += 15;

        // Device types other than 0, 2 and 3 leave this byte zero; position then skips it and the
        // following byte.
        switch (targetDevice.getDeviceType()) {
            case 0:
                payload[position] = 1;
                break;
            case 2:
                payload[position] = 2;
                break;
            case 3:
                payload[position] = 4;
                break;
        }

        position += 2;

        if (keyModel instanceof AckKeyModel) {
            // Set payload time.
            if (((AckKeyModel) keyModel).getKeySlot() > 0) {
                payload[position++] = 1;
                payload[position++] = (byte) ((AckKeyModel) keyModel).getKeySlot();
            } else if (((AckKeyModel) keyModel).getKeyType() != 0) {
                payload[position++] = 8;
                payload[position++] = ((AckKeyModel) keyModel).getKeyType();
            } else {
                payload[position] = 8;
                position += 2;
            }


            System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) keyModel).getStartTime()), 0, payload, position, 4);
            position += 4;
            System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) keyModel).getEndTime()), 0, payload, position, 4);
        }

        payload[payload.length - 1] = ByteUtils.checksum(payload, payload.length - 1);
        // The payload carries the key bytes, so only its size is logged.
        AppLogger.logWarning("payload " + payload.length + " bytes");
    }

    /**
     * Each write carries 19 payload bytes and a checksum in byte 19. A 64-byte payload goes out as
     * 19, 19, 19 and 7 bytes, with the short last chunk zero-padded.
     */
    private void sendPayloadChunk() {
        byte[] parts = new byte[20];
        int length = payloadOffset + 19 > payload.length ? payload.length - payloadOffset : 19;
        System.arraycopy(payload, payloadOffset, parts, 0, length);
        payloadOffset += length;

        parts[19] = ByteUtils.checksum(parts, 19);
        BleClient.write(device.getMac(), lockServiceUuid, commandUuid, parts, writeCallback);
    }

    @Override
    protected void prepare() {
        timeoutMs = 20000L;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, commandUuid, responseCallback);
    }

    @Override
    void start() {
        super.start();
        // The payload must exist and payloadOffset be reset before the first chunk is sliced.
        buildPayload();
        sendPayloadChunk();
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        BleClient.disableNotify(device.getMac(), lockServiceUuid, commandUuid, unnotifyCallback);
    }
}
