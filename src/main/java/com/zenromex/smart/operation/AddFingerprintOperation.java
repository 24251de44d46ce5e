/*
 * Enrolls a fingerprint on the lock, or writes a stored credential to it, by driving a command and
 * status exchange over BLE. The constructor fixes the slot, user id and template index. start
 * builds a command frame (and, for a credential, a payload) and sends it, through sendData in mode
 * 3 or as checksummed 20-byte writes in other modes, where notifications on the service are
 * enabled first. Replies arrive via onNotify or onData and pass through handleResponse to
 * handleStatus, which maps the status byte to listener callbacks, success or failure. sendStep,
 * abortEnroll and cancelAll patch bytes of the commandBuffer that buildCommand made, so they are
 * only usable after start.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.AppLogger;
import app.util.ByteUtils;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.FingerprintExistException;
import com.zenromex.smart.operation.exceptions.FingerprintFullException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.ModuleException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OperationTimeoutException;
import com.zenromex.smart.operation.exceptions.RecordInvalidException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class AddFingerprintOperation extends BaseOperation {

    public interface AddFingerprintListener extends OperationListener {
        void onWaitForTouch();
        void onLiftFinger();
        void onFingerprintAdded();
        void onFingerprintError(OperationException e);
        void onCancel();

        void onRetry();
    }

    private UUID lockServiceUuid;
    private UUID notifyUuid;
    private short slot;
    private short userId;
    private int sequence;
    private Credential template;
    private boolean hasTemplate;
    private byte[] commandBuffer;
    private short templateIndex;
    private byte[] payload;
    private int payloadOffset;
    /**
     * Armed before every non-mode-3 write and removed when a matching notification arrives; if no
     * reply comes within timeoutMillis the operation fails with a timeout.
     */
    private final Runnable responseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            fail(new OperationTimeoutException());
        }
    };

    /**
     * prepare sets the base timeoutMs to NO_TIMEOUT, so outside mode 3 this 15 second per-write
     * timer is what bounds each wait for a reply.
     */
    private long timeoutMillis = 15 * 1000;

    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int code) {
            // Only a nonzero result of enabling notifications matters; it fails the operation
            // before any reply can be handled.
            if (code != 0) {
                fail(new OpenNotificationFailedException(code));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            // Other services, other characteristics and empty values return early, so they neither
            // cancel the reply timer nor reach handleResponse.
            if (!service.equals(lockServiceUuid) || !characteristic.equals(notifyUuid) || value.length <= 0)
                return;
            AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
            // The timer is removed before handling because handling may send the next write, which
            // arms a fresh one.
            handler.removeCallbacks(responseTimeoutTask);
            handleResponse(value);
        }
    };

    private byte getCommandCode() {
        return 0x60;
    }

    /**
     * Lays out the command frame. Mode 3 uses 9 bytes: prefix, 0x01, 0x01 and the command code,
     * with fields from index 4. Other modes use 20 bytes: command code, prefix and 1, with fields
     * from index 3. The fields are slot high and low, 0x01 and template index high and low. For
     * example, outside mode 3 with slot 0x0102 and index 5, bytes 3 to 7 become 01 02 01 00 05.
     * The last byte is left for the checksum that transmitCommand writes. The prefix is 5, or 7
     * for an AckKeyModel.
     */
    private void buildCommand() {
        int prefix = 5;
        int start = 3;
        if (hasTemplate) {
            if (template instanceof AckKeyModel) {
                prefix = 7;
            }
            buildPayload();
        }

        if (device.getDeviceMode() == 3) {
            commandBuffer = new byte[9];
            commandBuffer[0] = (byte) prefix;
            commandBuffer[1] = 0x01;
            commandBuffer[2] = 0x01;
            commandBuffer[3] = getCommandCode();
            start = 4;
        } else {
            commandBuffer = new byte[20];
            commandBuffer[0] = getCommandCode();
            commandBuffer[1] = (byte) prefix;
            commandBuffer[2] = 1;
        }

        commandBuffer[start++] = ByteUtils.highByte(slot);
        commandBuffer[start++] = ByteUtils.lowByte(slot);
        commandBuffer[start++] = 0x01;
        // sequence restarts at 1 to match the 0x01 just written. That byte (index 5, or 6 in mode
        // 3) is the one sendStep, abortEnroll and cancelAll overwrite.
        sequence = 0x01;
        commandBuffer[start++] = ByteUtils.highByte(templateIndex);
        commandBuffer[start++] = ByteUtils.lowByte(templateIndex);
    }

    /**
     * Builds the credential record that follows the command. The header depends on the mode. It is
     * followed by the key bytes, then the slot for a DeviceInfo, or an 18-byte name field for an
     * AckKeyModel. Next come 0x01 and the template index. An AckKeyModel then adds a tagged key
     * type plus start and end times of 4 bytes each. The array is zero-filled, so fields the code
     * skips go out as zeros.
     */
    private void buildPayload() {
        if (template == null) return;

        byte keyType = 0x40;
        byte keyProperty = 0;
        if (template instanceof DeviceInfo) {
            keyType = 0x62;
        } else if (template instanceof AckKeyModel) {
            keyType = 0x54;
            keyProperty = 0x40;
        }

        // Non digital-lock devices expect the high bit set on the key type
        if (device.getDeviceMode() != 3) {
            // For example, the default 0x40 becomes (byte) 0xC0, and 0x62 becomes (byte) 0xE2.
            keyType = (byte) (-128 + keyType);
        }

        int payloadLength = ProfileChecker.getKeyDataLength(keyType, keyProperty);
        // The size comes from ProfileChecker for this key type and property, so the bytes written
        // below must fit within it.
        payload = new byte[payloadLength + 5];

        int pointer = 0;
        if (device.getDeviceMode() == 3) {
            if (template instanceof DeviceInfo) {
                payload[pointer++] = 0x05;
            } else {
                payload[pointer++] = 0x07;
            }
            payload[pointer++] = 0x01;
            payload[pointer++] = 0x01;

            payload[pointer++] = (byte) keyType;

            if (keyProperty != 0) {
                // When a property byte follows the key type, the second 0x01 of the mode 3 header
                // is changed to 0x02.
                payload[2] = 0x02;
                payload[pointer++] = (byte) keyProperty;
            }
        } else {
            payload[pointer++] = (byte) keyType;
            payload[pointer++] = (byte) keyProperty;
            payload[pointer++] = 7;
            payload[pointer++] = 0x01;
        }

        System.arraycopy(template.getKey(), 0, payload, pointer, template.getKey().length);

        pointer += template.getKey().length;
        if (template instanceof DeviceInfo) {
            payload[pointer++] = ByteUtils.highByte(slot);
            payload[pointer++] = ByteUtils.lowByte(slot);
        }
        if (template instanceof AckKeyModel) {
            byte[] descriptionBytes = ByteUtils.getUtf8Bytes(template.getName());
            int descriptionStart = pointer;
            // Names longer than 18 UTF-8 bytes are cut. The pointer always advances a full 18, so
            // later fields keep fixed offsets whatever the name length.
            System.arraycopy(descriptionBytes, 0, payload, descriptionStart, descriptionBytes.length <= 18 ? descriptionBytes.length : 18);
            pointer += 18;
        }

        payload[pointer++] = 0x01;
        payload[pointer++] = ByteUtils.highByte(templateIndex);
        payload[pointer++] = ByteUtils.lowByte(templateIndex);

        if (template instanceof AckKeyModel) {
            AckKeyModel key = (AckKeyModel) template;
            if (key.getKeyType() != 0) {
                payload[pointer++] = 0x08;
                payload[pointer++] = key.getKeyType();
            } else {
                // With a zero key type, only the 0x08 tag is written; the value byte stays 0 and
                // is skipped.
                payload[pointer] = 0x08;
                pointer += 2;
            }

            System.arraycopy(ByteUtils.longSecondsToBytes(key.getStartTime()), 0, payload, pointer, 4);
            pointer += 4;
            System.arraycopy(ByteUtils.longSecondsToBytes(key.getEndTime()), 0, payload, pointer, 4);
            pointer += 4;
        }

        // Outside mode 3 the final byte holds a checksum over all bytes before it. Mode 3 payloads
        // carry none.
        if (device.getDeviceMode() != 3)
            payload[pointer] = ByteUtils.checksum(payload, payload.length - 1);
        // The payload carries the key bytes, so only its size is logged.
        AppLogger.logWarning("payload " + payload.length + " bytes");
        // Reset so that sendPayloadChunk starts from the first byte of the new payload.
        payloadOffset = 0;
    }

    /**
     * The checksum is recomputed on every send because sendStep, abortEnroll, cancelAll and slot
     * updates change bytes in place.
     */
    private void transmitCommand() {
        handler.postDelayed(responseTimeoutTask, timeoutMillis);
        final int lastIndex = commandBuffer.length - 1;
        commandBuffer[lastIndex] = ByteUtils.checksum(commandBuffer, lastIndex);
        // Commands go to the same characteristic whose notifications responseCallback listens to.
        BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, commandBuffer, writeCallback);
    }

    // Sends the next 19-byte slice of the payload followed by its checksum
    private void sendPayloadChunk() {
        final byte[] buffer = new byte[20];
        // A 45-byte payload goes out as slices of 19, 19 and 7 bytes, each zero-padded to 19
        // before the checksum. After the first slice, each further slice is sent only when
        // handleResponse sees a one-byte continue reply.
        int bytesToSend = payloadOffset + 19 > payload.length ? payload.length - payloadOffset : 19;
        System.arraycopy(payload, payloadOffset, buffer, 0, bytesToSend);
        payloadOffset += bytesToSend;

        final int lastIndex = buffer.length - 1;
        buffer[lastIndex] = ByteUtils.checksum(buffer, lastIndex);
        handler.postDelayed(responseTimeoutTask, timeoutMillis);
        BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, buffer, writeCallback);
    }

    /**
     * Posted for 8 seconds on status 0x68 and removed on 0x82 or 0x83. If it fires,
     * FingerprintFullException is reported to the listener without ending the operation.
     */
    private final Runnable noResponseTask = new Runnable() {
        @Override
        public void run() {
            ((AddFingerprintListener) listener).onFingerprintError(new FingerprintFullException());
        }
    };

    /**
     * Acts on the status in value[1]. Only 0x62 succeeds; 0x65, 0x67 and 0x0f fail the operation.
     * 0x63 and 0x0e are ignored. Every other code reports to the listener and leaves the operation
     * running for further statuses. Unknown codes become a ModuleException carrying the byte.
     */
    private void handleStatus(byte[] value) {
        switch (value[1]) {
            case 0x60:
                ((AddFingerprintListener) listener).onLiftFinger();
                break;
            case 0x61:
                ((AddFingerprintListener) listener).onWaitForTouch();
                break;
            case 0x62:
                ((AddFingerprintListener) listener).onFingerprintAdded();
                succeed();
                break;
            case 0x63:
                break;
            case 0x64:
                ((AddFingerprintListener) listener).onRetry();
                break;
            case 0x65:
                AppLogger.logWarning("AddFingerprintOperation");
                ((AddFingerprintListener) listener).onCancel();
                fail(new InternalException());
                break;
            case 0x67:
                // After failing, abortEnroll still writes 0xee into the sequence byte and sends
                // the frame.
                fail(new OperationTimeoutException());
                abortEnroll();
                break;
            case 0x0e:
                break;
            case 0x0f:
                fail(new InternalException());
                break;
            case 0x59:
                ((AddFingerprintListener) listener).onFingerprintError(new FingerprintExistException());
                break;
            case (byte) 0x83:
                handler.removeCallbacks(noResponseTask);
                ((AddFingerprintListener) listener).onFingerprintError(new FingerprintFullException());
                break;
            case (byte) 0x82:
                handler.removeCallbacks(noResponseTask);
                // startPayload rebuilds the frame, which resets sequence to 1 and picks up any
                // slot a 4-byte reply stored, then resends the payload or command.
                startPayload();
                break;
            case 0x68:
                handler.postDelayed(noResponseTask, 8000);
                break;
            case 0x6a:
            case 0x6b:
                ((AddFingerprintListener) listener).onFingerprintError(new RecordInvalidException());
                break;
            default:
                ((AddFingerprintListener) listener).onFingerprintError(new ModuleException(value[1]));
        }
    }

    /**
     * Dispatches by reply length. A 1-byte reply is either a continue code, which sends the next
     * payload slice, or an error. A 4-byte reply carries a slot. A 2-byte reply is a plain status.
     * Any other length reports value[1] as a profile error.
     */
    private void handleResponse(byte[] value) {
        if (value.length == 1) {
            if (ProfileChecker.isContinue(value[0])) {
                sendPayloadChunk();
            } else {
                reportProfileError(value[0]);
            }
            return;
        }

        if (value.length == 4) {
            // For example, a reply {x, 0x61, 0x00, 0x07} sets slot to 7. The frame then carries 00
            // 07 at bytes 3 and 4 (4 and 5 in mode 3), and onWaitForTouch is called.
            slot = ByteUtils.combineToShort(value[2], value[3]);
            int poi = 4;
            if (device.getDeviceMode() != 3) {
                poi = 3;
            }
            commandBuffer[poi++] = ByteUtils.highByte(slot);
            commandBuffer[poi++] = ByteUtils.lowByte(slot);
            handleStatus(value);
            return;
        }

        if (value.length == 2) {
            handleStatus(value);
            return;
        }
        reportProfileError(value[1]);
    }

    /**
     * Resends the current commandBuffer through transmitCommand, whatever the mode; buildCommand
     * must already have run.
     */
    public void sendInitialCommand() {
        transmitCommand();
    }

    /**
     * Writes 0xee into the sequence byte and resets sequence to 0, so a later sendStep sends 1
     * again.
     */
    public void abortEnroll() {
        int i = 5;
        if (device.getDeviceMode() == 3) {
            i = 6;
        }
        sequence = 0;
        commandBuffer[i] = (byte) 0xee;
        if (device.getDeviceMode() == 3) {
            sendData(commandBuffer);
        } else {
            transmitCommand();
        }
    }

    /**
     * Same as abortEnroll but with 0xff in the sequence byte.
     */
    public void cancelAll() {
        int i = 5;
        if (device.getDeviceMode() == 3) {
            i = 6;
        }
        sequence = 0;
        commandBuffer[i] = (byte) 0xff;
        if (device.getDeviceMode() == 3) {
            sendData(commandBuffer);
        } else {
            transmitCommand();
        }
    }

    /**
     * Advances the sequence byte. When there is no template, or the template is a DeviceInfo, it
     * also writes userId into the next two bytes, over the template index. For example, outside
     * mode 3 just after start, bytes 5 to 7 become 02 and the userId bytes.
     */
    public void sendStep() {
        int i = 5;
        if (device.getDeviceMode() == 3) {
            i = 6;
        }
        sequence++;
        commandBuffer[i++] = (byte) sequence;
        if (template == null || (template instanceof DeviceInfo)) {
            commandBuffer[i++] = ByteUtils.highByte(userId);
            commandBuffer[i++] = ByteUtils.lowByte(userId);
        }

        if (device.getDeviceMode() == 3) {
            sendData(commandBuffer);
        } else {
            transmitCommand();
        }
    }

    /**
     * With a credential, mode 3 sends the whole payload in one sendData call. Other modes send its
     * first slice, and the rest follow continue replies. Without a credential, the command frame
     * itself is sent. In every case buildCommand runs first so that later steps have a frame to
     * patch.
     */
    public void startPayload() {
        buildCommand();
        if (hasTemplate) {
            if (device.getDeviceMode() == 3) {
                sendData(payload);
            } else {
                sendPayloadChunk();
            }
        } else {
            if (device.getDeviceMode() == 3) {
                sendData(commandBuffer);
            } else {
                transmitCommand();
            }
        }
    }

    public void finishOperation() {
        succeed();
    }

    /**
     * Enrollment without a template. In mode 3 the UUIDs stay null; there, prepare and release
     * skip notifications, and startPayload, sendStep, abortEnroll and cancelAll use sendData
     * instead.
     */
    public AddFingerprintOperation(Context context, Device device, short slot, short userId, int index, AddFingerprintListener listener) {
        super(context, device, listener);
        this.slot = slot;
        this.userId = userId;
        this.hasTemplate = false;
        this.templateIndex = (short) index;
        if (device.getDeviceMode() == 3) return;
        this.lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        this.notifyUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    /**
     * Writes an existing credential. The slot comes from a DeviceInfo's key id and otherwise keeps
     * its default of 0.
     */
    public AddFingerprintOperation(Context context, Device device, Credential record, short userId, int offset, AddFingerprintListener listener) {
        super(context, device, listener);
        this.template = record;
        this.hasTemplate = true;
        this.templateIndex = (short) offset;
        this.userId = userId;
        if (record instanceof DeviceInfo)
            this.slot = ((DeviceInfo) record).getKeyId();
        if (device.getDeviceMode() == 3) return;
        this.lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        this.notifyUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    @Override
    protected void prepare() {
        // Waiting is bounded by responseTimeoutTask per write rather than by a base timeout for
        // the whole operation.
        timeoutMs = NO_TIMEOUT;
        if (device.getDeviceMode() == 3) return;
        BleClient.enableNotify(device.getMac(), lockServiceUuid, notifyUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        if (isLast) handleResponse(receivedData);
    }

    @Override
    void start() {
        // The first frame or payload slice goes out as soon as the operation starts.
        super.start();
        startPayload();
    }

    @Override
    protected void release() {
        // Clears queued BLE requests and, outside mode 3, undoes the notification subscription
        // made in prepare.
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        BleClient.disableNotify(device.getMac(), lockServiceUuid, notifyUuid, unnotifyCallback);
    }
}
