package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

/**
 * Exchanges the keys with the device
 */
public class KeyExchangeOperation extends BaseOperation {

    /**
     * Internal state machine, nothing has been sent yet
     */
    private static final int STATE_NOT_STARTED = 0;
    /**
     * Send the secure key and wait for response then extract the shift key
     */
    private static final int STATE_SECURE = 1;
    /**
     * Send the ack key and wait for the ack response to finish the process of exchanging key
     */
    private static final int STATE_ACK = 2;

    /**
     * Which key the device is acknowledging in mode 0. The status listener reads it to pick which
     * entry to send and how to treat the shift reply.
     */
    private int exchangeState;

    /**
     * key for secured mode, should be sent to device and return the shift key
     */
    private final DeviceInfo secureKey;

    /**
     * key for ack command, sent to the device after the secure key
     */
    private final AckKeyModel ackKey;

    private byte[] buffer;

    /**
     * Offset for the next dataset will be started
     */
    private int offset;

    private UUID lockServiceUuid;
    private UUID writeUuid;
    private UUID notifyUuid;

    /**
     * @param device         Represents the device will be processed
     * @param name           name of user chosen
     * @param hasAck         flag stored in the secure key
     * @param listener       a listener to return the result
     */
    public KeyExchangeOperation(Context context, Device device, String name, boolean hasAck, KeyExchangeListener listener) {
        super(context, device, listener);
        // Nonce indices 0 and 1 give the secure key and the ack key distinct key material.
        this.secureKey = new DeviceInfo(PacketBuilder.digestNonce(0), name, device.getMac());
        this.secureKey.setHasAck(hasAck);
        this.ackKey = new AckKeyModel(PacketBuilder.digestNonce(1), device.getMac());

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            // In mode 3 these UUIDs stay null. That mode talks only through sendData and onData.
            return;
        }

        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        writeUuid = Profile.getUUID(35, device.getDeviceMode());
        notifyUuid = Profile.getUUID(32, device.getDeviceMode());
    }


    /**
     * Handles the response of the device to the key exchange
     *
     * @param response it represents the response from device
     */
    private void handleKeyResponse(byte[] response) {
        AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(response));
        // Byte 0 is the status and bytes 1-2 carry the shift, so a success reply must be at least
        // 3 bytes long.
        if (ProfileChecker.isSuccess(response[0])) {
            short shift = ByteUtils.combineToShort(response[1], response[2]);

            secureKey.setKeyId(shift);

            ((KeyExchangeListener) listener).onKeyExchanged(secureKey, ackKey);
            succeed();
        } else if (ProfileChecker.isContinue(response[0])) {
            // A "continue" status is the device asking for the next 19-byte chunk, so each chunk
            // after the first is sent only from here.
            sendPayloadChunk();
        } else
            reportProfileError(response[0]);
    }

    /**
     * Building the flags showing what data will be sent
     *
     * @return the flags byte of the request
     */
    private byte buildFlags() {
        // Both keys are created in the constructor, so the flags come to 2|4|8|0x10 = 0x1E.
        byte flags = 0;
        if (secureKey != null)
            flags |= 2;
        if (ackKey != null)
            flags |= 4;
        flags |= 8 | 0x10;
        return flags;
    }

    private void buildPayload() {
        offset = 0;
        // keys plus 19 bytes for the zero byte and the name
        int len = ackKey != null ? 51 : 35;

        int position;
        if (device.getDeviceMode() == 3) {
            // Mode 3 needs 3 header bytes, the flags byte and one extra zero byte, e.g. 51+5 = 56.
            // Other modes need 51+3 = 54.
            buffer = new byte[len + 3 + 1 + 1];
            buffer[0] = 2;
            buffer[1] = 1;
            buffer[2] = 1;
            buffer[3] = buildFlags();
            position = 4;
        } else {
            buffer = new byte[len + 3];
            buffer[0] = buildFlags();
            buffer[1] = 2;
            buffer[2] = 1;
            position = 3;
        }
        /**
         * building packet sequentially including
         * - secure key
         * - ack key
         * - zero bytes
         * - optional marker bytes
         * - device name
         */
        System.arraycopy(secureKey.getKey(), 0, buffer, position, 16);
        position += 16;
        if (ackKey != null) {
            System.arraycopy(ackKey.getKey(), 0, buffer, position, 16);
            position += 16;
        }
        // This extra zero byte is the one counted by the final +1 in the mode 3 buffer size.
        if (device.getDeviceMode() == 3)
            buffer[position++] = 0;
        buffer[position++] = 0;
        final byte[] name = ByteUtils.getUtf8Bytes(secureKey.getName());
        int count;
        if (secureKey.hasAck()) {
            buffer[position++] = 1;
            buffer[position++] = 1;
            buffer[position++] = 1;
            // The three marker bytes take space from the name. 1 zero + 3 markers + 15 name = 19,
            // against 1 + 18 without markers, so the name always ends at the buffer end.
            count = name.length <= 15 ? name.length : 15;
        } else
            count = name.length <= 18 ? name.length : 18;
        // Shorter names leave the tail zero-filled, since a new byte array starts as zeros.
        System.arraycopy(name, 0, buffer, position, count);
    }

    /**
     * Send the secure key to device and wait for the result
     */
    private void sendKeyRequest() {
        if (secureKey == null)
            // Never execute, finishing the process
            return;

        exchangeState = STATE_SECURE; // change state machine

        // The reply comes as a notification to statusListener, which drives the rest of the mode 0
        // exchange.
        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, PacketBuilder.buildCommand(secureKey, (byte) 0xFF), writeCallback);
    }

    /**
     * Sending data to device chunk by chunk, each chunk is 19 bytes with checksum byte then finish
     */
    private void sendPayloadChunk() {
        // Each packet holds up to 19 payload bytes plus the checksum at index 19. A 54-byte buffer
        // goes out as 19, 19 and 16; the last packet is zero-padded before its checksum.
        byte[] packet = new byte[20];
        int count = offset + 19 <= buffer.length ? 19 : buffer.length - offset;
        System.arraycopy(buffer, offset, packet, 0, count);
        offset += count;
        // Do compute the check sum
        packet[19] = ByteUtils.checksum(packet, 19);

        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, packet, writeCallback);
    }

    private void sendKeyAck(final Credential ack) {
        // The entry goes to the notify characteristic, not the write one.
        BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, PacketBuilder.buildEntry(ack), writeCallback);
    }

    private void sendAckKey() {
        exchangeState = STATE_ACK;
        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, PacketBuilder.buildCommand(ackKey, (byte) 0xFF), writeCallback);
    }


    private final ResponseListener dataListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {

        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            // Notifications on any other characteristic are ignored.
            if (service.equals(lockServiceUuid) && characteristic.equals(writeUuid))
                handleKeyResponse(data);
        }
    };

    private final ResponseListener statusListener = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            if (service.equals(lockServiceUuid) && characteristic.equals(writeUuid)) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(data));
                // In mode 0 a success on the write characteristic means the command was accepted.
                // The entry for the key matching the current state is then sent.
                if (ProfileChecker.isSuccess(data[0])) {
                    if (exchangeState == STATE_SECURE)
                        sendKeyAck(secureKey);
                    else if (exchangeState == STATE_ACK)
                        sendKeyAck(ackKey);
                    else
                        fail(new InternalException());
                } else
                    fail(new InternalException(data));
            } else if (service.equals(lockServiceUuid) && characteristic.equals(notifyUuid)) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(data));
                // A single-byte error on the notify characteristic aborts the exchange in any
                // state.
                if (data.length == 1 && ProfileChecker.isError(data[0]))
                    fail(new InternalException(data));
                else if (exchangeState == STATE_SECURE && data.length > 1) {
                    // Here the shift sits in bytes 0-1, not 1-2 as in handleKeyResponse.
                    short shift = ByteUtils.combineToShort(data[0], data[1]);
                    secureKey.setKeyId(shift);
                    if (ackKey != null) {
                        // The ack key takes the same shift as the secure key before it is sent.
                        ackKey.setKeyId(shift);
                        sendAckKey();
                    } else {
                        ((KeyExchangeListener) listener).onKeyExchanged(secureKey, null);
                        succeed();
                    }
                } else if (exchangeState == STATE_ACK && data.length > 1) {
                    ((KeyExchangeListener) listener).onKeyExchanged(secureKey, ackKey);

                    succeed();
                } else
                    fail(new InternalException());
            }
        }
    };

    @Override
    protected void prepare() {
        // The whole exchange, including every chunk and key, must finish within 20 seconds.
        timeoutMs = 20 * 1000;
        exchangeState = STATE_NOT_STARTED;

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            return;
        }

        // Mode 0 listens on both characteristics. Other modes get every reply on the write
        // characteristic.
        if (device.getDeviceMode() == 0) {
            BleClient.enableNotify(device.getMac(), lockServiceUuid, writeUuid, statusListener);
            BleClient.enableNotify(device.getMac(), lockServiceUuid, notifyUuid, statusListener);
        } else
            BleClient.enableNotify(device.getMac(), lockServiceUuid, writeUuid, dataListener);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        // Only runs when isLast is set, and it parses the accumulated receivedData rather than
        // this data argument.
        if (isLast)
            handleKeyResponse(receivedData);
    }

    @Override
    void start() {
        super.start();
        if (device.getDeviceMode() == 0)
            /**
             * In mode 0 the keys are sent one by one as commands
             */
            sendKeyRequest();
        else {
            /**
             * Otherwise we build full packet first then send it.
             * In mode 3 it goes in one piece, else chunk by chunk until the buffer is completed
             */
            buildPayload();
            if (device.getDeviceMode() == 3)
                sendData(buffer);
            else
                sendPayloadChunk();
        }
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);

        // Mode 3 does not use these characteristics
        if (device.getDeviceMode() == 3){
            return;
        }

        // Matches prepare: writeUuid is enabled in every non-3 mode, notifyUuid only in mode 0.
        BleClient.disableNotify(device.getMac(), lockServiceUuid, writeUuid, unnotifyCallback);
        if (device.getDeviceMode() == 0)
            BleClient.disableNotify(device.getMac(), lockServiceUuid, notifyUuid, unnotifyCallback);
    }

    /**
     * A listener that receives the exchanged keys
     */
    public interface KeyExchangeListener extends BaseOperation.OperationListener {
        void onKeyExchanged(DeviceInfo secureKey, AckKeyModel ackKey);
    }
}
