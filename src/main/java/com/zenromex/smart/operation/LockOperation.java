/*
 * Sends a lock, unlock, hold-open, auto-open or monitor command to a lock and turns its
 * notifications into listener callbacks. The constructor resolves the service, write and notify
 * characteristics, except in mode 3. prepare() subscribes to notifyUuid on the secure path and to
 * writeUuid otherwise, and release() drops that same subscription. start() picks the request by
 * device mode and isSecure: a pairing byte or PacketBuilder handshake in mode 0, a whole packet
 * via sendData in mode 3, and otherwise a status request or a chunked extended packet.
 * handleNotify decides success or failure from one-byte status codes or two-byte state flags.
 */
package com.zenromex.smart.operation;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import app.util.AppLogger;
import app.util.ByteUtils;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.AntiLockEnableException;
import com.zenromex.smart.operation.exceptions.HoldOpenEnableException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

public class LockOperation extends BaseOperation {

    private final static String TAG = "d";
    /**
     * Callbacks fired from handleNotify. onOperating and onOpened can arrive without succeed()
     * being called.
     */
    public interface LockOperationListener extends OperationListener {
        void onLocked();
        void onUnlocked();
        void onMonitored();
        void onOpened();
        void onOperating();
    }


    private final boolean isSecure;
    private final Credential target;
    /**
     * Read each time a packet or code is built, so a change through setOperation affects whatever
     * is built next.
     */
    private app.lock.command.LockOperation operation;
    /**
     * Index in packet of the next byte sendNextPacket will copy; buildExtendedPacket resets it to
     * 0.
     */
    private int sendOffset;

    /**
     * Whole request built by buildInitialPacket or buildExtendedPacket, then sent in one piece
     * through sendData or in 19-byte slices.
     */
    private byte[] packet;
    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LockOperation.this.fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Accepts notifications on either characteristic, even though prepare() subscribes to
            // only one of them.
            if (service.equals(lockServiceUuid) && (character.equals(writeUuid) || character.equals(notifyUuid))) {
                AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(value));
                AppLogger.logTagged("PostEvent", "onNotify");
                LockOperation.this.handleNotify(value);
            }
        }
    };

    private UUID lockServiceUuid;
    private UUID writeUuid;
    private UUID notifyUuid;

    public LockOperation(Context context, Device device, app.lock.command.LockOperation operation, boolean isSecure, Credential target,
                         LockOperationListener listener) {
        super(context, device, listener);
        this.operation = operation;
        this.target = target;
        this.isSecure = isSecure;
        // Mode 3 leaves all three UUIDs null; every BLE write and notify path in this class is
        // skipped for that mode.
        if (this.device.getDeviceMode() == 3) return;
        lockServiceUuid = Profile.getUUID(16, this.device.getDeviceMode());
        writeUuid = Profile.getUUID(31, this.device.getDeviceMode());
        notifyUuid = Profile.getUUID(28, this.device.getDeviceMode());
    }



    /**
     * DeviceInfo targets use 4 for Lock and 3 for any other operation; all other targets use 15
     * and 14.
     */
    private byte getRequestType() {
        if (target instanceof DeviceInfo) {
            return app.lock.command.LockOperation.Lock.equals(operation) ? (byte) 4 : (byte) 3;
        } else {
            return app.lock.command.LockOperation.Lock.equals(operation) ? (byte) 15 : (byte) 14;
        }
    }

    /**
     * Any operation not listed here yields 0.
     */
    private byte getOperationCode() {
        switch (operation) {
            case Lock:
                return 17;
            case Unlock:
                return 18;
            case DisableHoldOpenDoor:
                return 21;
            case EnableHoldOpenDoor:
                return 22;
            case AutoOpen:
                return 20;
            case Monitor:
                return 23;
        }
        return 0;
    }

    /**
     * Goes into index 2 of the extended packet and of the status request; operations not listed
     * here give 0.
     */
    private byte getStateCode() {
        switch (operation) {
            case Lock:
                return 1;
            case Unlock:
                return 2;
            case DisableHoldOpenDoor:
                return 5;
            case EnableHoldOpenDoor:
                return 6;
            case AutoOpen:
                return 4;
            case Monitor:
                return 7;
        }
        return 0;
    }

    /**
     * Mode 0 plain path: one write to writeUuid of a command built by PacketBuilder from the
     * target and the request type.
     */
    private void sendHandshake() {
        byte[] command = PacketBuilder.buildCommand(target, getRequestType());
        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, command, writeCallback);
    }

    /**
     * buildExtendedPacket must run first because it replaces packet and resets sendOffset. Only
     * the first slice goes out here; each later slice waits for a -64 notification.
     */
    private void sendPackets() {
        buildExtendedPacket();
        sendNextPacket();
    }

    /**
     * Builds the unchunked mode 3 request, with no checksum. The secure form is three bytes: 1,
     * operation code, 0. For a DeviceInfo target the plain form is 22 bytes: 2, code, 1, 0x0A, the
     * key at 4..19, then two zeros. Other targets get 49 bytes: 3, code, 2, two contact bytes, key
     * at 5..20, name at 21..38, permission at 39..40, start time at 41..44 and end time at 45..48.
     */
    private void buildInitialPacket() {
        if (!isSecure) { // Basic channel
            byte[] contactInfo;
            if (target instanceof DeviceInfo) { // Credential mode
                contactInfo = new byte[]{0x0A};
                packet = new byte[22]; // 'key start'(1) + op code(1) + contact info size(1) + contact info(1) + key(16) + 0 + 0
                packet[0] = 2; //key start
            } else { // Custom key mode
                contactInfo = new byte[]{20, 64};
                packet = new byte[49]; // 'key start'(1) + op code(1) + contact info size(1) + contact info(2) + key(16) + key name(18) + permission(2) + start(4) + end(4)
                packet[0] = 3; //key start
            }
            packet[1] = getOperationCode();
            packet[2] = (byte) contactInfo.length;
            System.arraycopy(contactInfo, 0, packet, 3, contactInfo.length); // contact info

            //seek for key
            int credentialOffset = 3 + contactInfo.length;
            // target.getKey() must hold at least 16 bytes or the copy throws.
            System.arraycopy(target.getKey(), 0, packet, credentialOffset, 16); //credential
            credentialOffset += 16;
            //  custom key name
            if (target instanceof DeviceInfo) {
                packet[credentialOffset] = 0;
                packet[credentialOffset + 1] = 0;
            } else {
                byte[] customKeyName = ByteUtils.getUtf8Bytes(target.getName());
                // Names longer than 18 UTF-8 bytes are cut at byte 18; shorter names leave the
                // rest zero.
                int length = customKeyName.length > 18 ? 18 : customKeyName.length;
                System.arraycopy(customKeyName, 0, packet, credentialOffset, length);
                credentialOffset += 18;
                // Permission is two bytes: 1 and the slot when keySlot is positive; otherwise 8
                // and keyType when keyType is non-zero; otherwise 8 and 0. The casts require every
                // non-DeviceInfo target to be an AckKeyModel.
                int dataOffset = 0;
                // permission
                if (((AckKeyModel) target).getKeySlot() > 0) {
                    // slot
                    packet[credentialOffset + dataOffset++] = 1;
                    // The slot is cast to a byte, so only its low 8 bits are sent.
                    packet[credentialOffset + dataOffset++] = (byte) ((AckKeyModel) target).getKeySlot();
                } else if(((AckKeyModel)target).getKeyType()!=0){
                    // permission
                    packet[credentialOffset + dataOffset++] = 8;
                    packet[credentialOffset + dataOffset++] = ((AckKeyModel)target).getKeyType();
                } else {
                    packet[credentialOffset + dataOffset++] = 8;
                    // Skipping the second byte leaves it at the 0 it got when the array was
                    // created.
                    dataOffset++;
                }
                // time
                System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) target).getStartTime()), 0, packet, credentialOffset + dataOffset, 4);
                // Start and end times take four bytes each from longSecondsToBytes, directly after
                // the permission.
                dataOffset += 4;
                System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) target).getEndTime()), 0, packet, credentialOffset + dataOffset, 4);
            }
        } else {
            // The secure form carries no key, name or times, only the operation code.
            packet = new byte[3];
            packet[0] = 1; // key start
            packet[1] = getOperationCode();
            packet[2] = 0x0;
        }
    }

    /**
     * Every form shares this layout: index 0 is a lead byte (3, 37 or 5), index 1 is 2 or 3
     * (overwritten with 1 when isSecure), index 2 is the state code, 3..18 hold the key and the
     * last byte is a checksum. DeviceInfo targets give 22 bytes with zeros at 19 and 20.
     * AckKeyModel targets with positive start and end times give 48 bytes: name at 19..36,
     * permission at 37..38, times at 39..46. Other custom targets give 38 bytes with the name at
     * 19..36.
     */
    private void buildExtendedPacket() {
        int totalLength;
        int firstByte;
        sendOffset = 0;
        if (target instanceof DeviceInfo) { // Credential mode
            totalLength = 22;
            packet = new byte[totalLength];
            firstByte = 3;
            packet[1] = 2;
            packet[19] = 0;
            packet[20] = 0;
        } else { // Custom key mode
            // The condition holds whenever target is an AckKeyModel with positive start and end
            // times, whether or not the device reports the new function.
            if ((device.isHasNewFunction() && target instanceof AckKeyModel
                    && ((AckKeyModel) target).getStartTime() > 0 && ((AckKeyModel) target).getEndTime() > 0)
                    || (target instanceof AckKeyModel && ((AckKeyModel) target).getStartTime() > 0 && ((AckKeyModel) target).getEndTime() > 0)) {
                totalLength = 48;
                packet = new byte[totalLength];
                packet[1] = 3;
                byte[] defaultKeyName = ByteUtils.getUtf8Bytes(target.getName());
                int length = defaultKeyName.length > 18 ? 18 : defaultKeyName.length;
                System.arraycopy(defaultKeyName, 0, packet, 19, length);
                int dataOffset = 0;
                firstByte = 37;
                // permission
                if (((AckKeyModel) target).getKeySlot() > 0) {
                    // slot
                    packet[37 + dataOffset++] = 1;
                    packet[37 + dataOffset++] = (byte) ((AckKeyModel) target).getKeySlot();
                } else if(((AckKeyModel)target).getKeyType()!=0){
                    // permission
                    packet[37 + dataOffset++] = 8;
                    packet[37 + dataOffset++] = ((AckKeyModel)target).getKeyType();
                } else {
                    packet[37 + dataOffset++] = 8;
                    dataOffset++;
                }
                //startDate
                System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) target).getStartTime()), 0, packet, 37 + dataOffset, 4);
                dataOffset += 4;
                System.arraycopy(ByteUtils.longSecondsToBytes(((AckKeyModel) target).getEndTime()), 0, packet, 37 + dataOffset, 4);
            } else {
                totalLength = 38;
                packet = new byte[totalLength];
                firstByte = 5;
                packet[1] = 3;
                byte[] defaultKeyName = ByteUtils.getUtf8Bytes(target.getName());
                int length = defaultKeyName.length > 18 ? 18 : defaultKeyName.length;
                System.arraycopy(defaultKeyName, 0, packet, 19, length);

            }
        }

        // Applied after the branches so that it overrides the 2 or 3 set above.
        if(isSecure) packet[1] = 1;
        packet[0] = (byte) firstByte;
        packet[2] = getStateCode(); //extended operator segmentation
        // The checksum goes in last because it is computed from the packet; any byte written after
        // it would not be covered. Example: a 38-byte packet puts it at index 37.
        int keyEnd = totalLength - 1;
        System.arraycopy(target.getKey(), 0, packet, 3, 16);
        packet[keyEnd] = ByteUtils.checksum(packet, keyEnd); //lock key & checksum
    }

    /**
     * One-byte messages are status codes and two-byte messages are state flags; anything else
     * fails with InternalException. In mode 0, codes 1 and 2 map to onLocked and onUnlocked; in
     * other modes the mapping is swapped.
     */
    private void handleNotify(byte[] value) {
        if (value.length == 1) {
            // -64 (0xC0 as a signed byte) asks for the next slice of packet and does not end the
            // operation.
            if (value[0] == -64) {
                // the lock requests the next packet
                sendNextPacket();
            } else if (value[0] == 14) { //success
                succeed();
            } else if (value[0] == 1) { //lock success
                if (listener instanceof LockOperationListener) {
                    if (device.getDeviceMode() == 0)
                        ((LockOperationListener) listener).onLocked();
                    else
                        ((LockOperationListener) listener).onUnlocked();
                }
                AppLogger.logTagged("PostEvent", "0x01");
                succeed();
            } else if (value[0] == 2) { //unlock success
                if (listener instanceof LockOperationListener) {
                    if (device.getDeviceMode() == 0) {
                        ((LockOperationListener) listener).onUnlocked();
                    } else {
                        ((LockOperationListener) listener).onLocked();
                    }
                }
                AppLogger.logTagged("PostEvent", "0x02");
                succeed();
            } else if (value[0] == 3) { //pending
                // Codes 3 and 4 only notify the listener and leave the operation running; codes 8
                // and 9 further down do nothing at all.
                if (listener instanceof LockOperationListener)
                    ((LockOperationListener) listener).onOperating();
            } else if (value[0] == 4) { //open
                if (listener instanceof LockOperationListener)
                    ((LockOperationListener) listener).onOpened();
            } else if (value[0] == 5) { //success
                succeed();
            } else if(value[0] == 8 || value[0] == 9){
                // ignored
            } else {
                // Every code not handled above is passed to reportProfileError.
                reportProfileError(value[0]);
            }
        } else if (value.length == 2) { // lock state flags
            AppLogger.logTagged("PostEvent", "value.length == 2");
            // Bits are tested on the combined short. Example: flags 0x0600 has 0x400 without
            // 0x1000 and lacks 0x100. It therefore reaches the last branch: onOperating, then
            // onLocked for 0x200, then succeed.
            short flag = ByteUtils.combineToShort(value[0], value[1]);
            if ((flag & 0x400) == 0x400 &&
                    (flag & 0x1000) == 0x1000) {
                // Enable anti-lock failure
                fail(new AntiLockEnableException());
            } else if ((flag & 0x100) == 0x100 &&
                    (flag & 0x800) == 0x800) {
                // With both hold-open bits set, the result counts as success only when
                // EnableHoldOpenDoor was requested.
                if (operation.equals(app.lock.command.LockOperation.EnableHoldOpenDoor)) {
                    succeed();
                } else {
                    // Enable constant holding failure
                    fail(new HoldOpenEnableException());
                }
            } else {
                ((LockOperationListener) listener).onOperating();
                // This branch casts listener without the instanceof check used for one-byte codes,
                // so the listener must be a LockOperationListener. 0x2000 takes priority over
                // 0x200.
                if ((flag & 0x2000) == 0x2000) {
                    ((LockOperationListener) listener).onMonitored();
                } else if ((flag & 0x200) == 0x200) {
                    ((LockOperationListener) listener).onLocked();
                    AppLogger.logTagged("PostEvent", "LOCK_STATE_CLUTCH_OPEN");
                } else {
                    ((LockOperationListener) listener).onUnlocked();
                }
                succeed();
            }
        } else {
            fail(new InternalException(value));
        }
    }

    /**
     * Each frame is 20 bytes: up to 19 bytes of packet plus a checksum at index 19. A 48-byte
     * packet goes out as slices of 19, 19 and 10 bytes, with the last frame zero padded. Once
     * sendOffset equals packet.length, a further request sends a frame with no payload.
     */
    private void sendNextPacket() {
        int realSize = 19;
        byte[] sendPack = new byte[20];

        if (sendOffset + realSize > packet.length) {
            realSize = packet.length - sendOffset;
        }

        System.arraycopy(packet, sendOffset, sendPack, 0, realSize);
        sendOffset += realSize;
        sendPack[19] = ByteUtils.checksum(sendPack, 19); // checksum

        BleClient.write(device.getMac(), lockServiceUuid, writeUuid, sendPack, writeCallback);

    }


    /**
     * Because packets and codes are built at send time, calling this before start() changes which
     * codes go out.
     */
    public void setOperation(app.lock.command.LockOperation operation) {
        this.operation = operation;
    }

    /**
     * Mode 0 secure path: writes one byte to notifyUuid, 2 for Lock and 1 for every other
     * operation.
     */
    private void sendPairing() {
        byte[] pairing = app.lock.command.LockOperation.Lock.equals(operation) ? new byte[]{0x02} : new byte[]{0x01};
        BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, pairing, writeCallback);
    }

    /**
     * Secure path outside modes 0 and 3: a 20-byte frame to notifyUuid carrying the state code at
     * index 2 and ByteUtils.checksum with length argument 3 at index 19.
     */
    private void sendStatusRequest() {
        byte[] command = new byte[20];
        command[0] = 0x0;
        command[1] = 1; // RAW mode
        command[2] = getStateCode();
        command[19] = ByteUtils.checksum(command, 3); // checksum
        BleClient.write(device.getMac(), lockServiceUuid, notifyUuid, command, writeCallback);
    }

    @Override
    protected void prepare() {
        timeoutMs = 22000L;
        if (device.getDeviceMode() == 3) return;
        // The subscribed characteristic must match the one release() disables, so both methods
        // branch on isSecure.
        if(isSecure) {
            BleClient.enableNotify(device.getMac(), lockServiceUuid, notifyUuid, responseCallback);
        } else {
            BleClient.enableNotify(device.getMac(), lockServiceUuid, writeUuid, responseCallback);
        }
    }

    @Override
    protected void onData(byte[] value, boolean isLast) {
        // Intermediate chunks are ignored. The last one triggers handleNotify on the inherited
        // receivedData rather than on this chunk alone.
        if(!isLast){
            return;
        }
        handleNotify(receivedData);
    }

    @Override
    void start() {
        rawMode = true;
        super.start();
        if (device.getDeviceMode() == 0) {
            if(isSecure) {
                sendPairing();
            } else {
                sendHandshake();
            }
        } else if(device.getDeviceMode() == 3){
            buildInitialPacket();
            sendData(packet);
        } else {
            if (isSecure) {
                sendStatusRequest();
            } else {
                sendPackets();
            }
        }
    }

    @Override
    protected void release() {
        // clearRequest runs in every mode; unsubscribing is skipped in mode 3 because no
        // subscription was made.
        BleClient.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        if (isSecure) {
            BleClient.disableNotify(device.getMac(), lockServiceUuid, notifyUuid, unnotifyCallback);
        } else {
            BleClient.disableNotify(device.getMac(), lockServiceUuid, writeUuid, unnotifyCallback);
        }
    }
}
