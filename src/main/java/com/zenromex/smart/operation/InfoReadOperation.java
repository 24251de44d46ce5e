/*
 * Reads the list of records stored under slotIndex, one record per request. start() sends the
 * request. The device answers with a two-byte count, then returns each record in response to the
 * same request being sent again, and a single acknowledging byte ends the exchange with succeed().
 * Mode 3 devices go through the base packet protocol (sendData and onData); other devices use
 * plain 20-byte writes and raw notifications in responseCallback. A count of zero succeeds at
 * once, and any unexpected reply fails with InternalException.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.InfoRecord;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

public class InfoReadOperation extends BaseOperation {

    public interface InfoListener extends BaseOperation.OperationListener {

        void onCountReceived(int count);

        void onRecordReceived(InfoRecord info);
    }

    private final short slotIndex;
    /**
     * recordId and recordData hold the first half of a record until its name arrives.
     */
    private short recordId;
    private byte[] recordData;
    private int pendingCount;
    private int receivedCount;

    private UUID infoServiceUuid;

    private UUID infoCharacteristicUuid;


    /**
     * Sent again after every reply; it is the only request this operation writes.
     */
    private byte[] requestBuffer;
    /**
     * The mode 3 record being assembled: bytes 0-1 hold the id, 2-11 the data and 12-29 the name.
     */
    private byte[] recordBuffer;

    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            if (!service.equals(infoServiceUuid)
                    || !characteristic.equals(infoCharacteristicUuid)
                    || data.length <= 0) {
                return;
            }
            AppLogger.logToFile(context, "Roger that：" + ByteUtils.bytesToHexString(data));
            // A single byte marks the end of the list: either an acknowledgement or an error code.
            if (data.length == 1) {
                if (ProfileChecker.isAck(data[0])) {
                    succeed();
                } else {
                    fail(new InternalException(data));
                }
            } else if (data.length == 2) {
                pendingCount = ByteUtils.combineToShort(data[1], data[0]);
                if (pendingCount == 0) {
                    succeed();
                    return;
                }
                ((InfoListener) listener).onCountReceived(pendingCount);
                bluetooth.write(device.getMac(), infoServiceUuid, infoCharacteristicUuid, requestBuffer, writeCallback);
            } else if (data.length == 18) {
                String name = ByteUtils.bytesToUtf8String(data).trim();
                InfoRecord infoRecord = new InfoRecord(recordId, recordData, name);
                ((InfoListener) listener).onRecordReceived(infoRecord);
                receivedCount++;
                bluetooth.write(device.getMac(), infoServiceUuid, infoCharacteristicUuid, requestBuffer, writeCallback);
            } else if (data.length == 20) {
                recordId = ByteUtils.combineToShort(data[0], data[1]);
                recordData = new byte[10];
                System.arraycopy(data, 2, recordData, 0, 10);
                bluetooth.write(device.getMac(), infoServiceUuid, infoCharacteristicUuid, requestBuffer, writeCallback);
            }
        }
    };

    /**
     * For mode 3 the UUIDs stay null, because the base class subscribes to its own characteristic
     * in start(), and prepare and release skip their notification calls.
     */
    public InfoReadOperation(Context context, Device device, short slotIndex, InfoListener listener) {
        super(context, device, listener);
        this.slotIndex = slotIndex;
        if (device.getDeviceMode() == 3) {
            return;
        }
        infoServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        infoCharacteristicUuid = Profile.getUUID(35, device.getDeviceMode());
    }

    @Override
    protected void prepare() {
        timeoutMs = NO_TIMEOUT;
        if (device.getDeviceMode() == 3) {
            return;
        }
        bluetooth.enableNotify(device.getMac(), infoServiceUuid, infoCharacteristicUuid, responseCallback);
    }

    @Override
    protected void release() {
        bluetooth.disconnect(device.getMac());
        if (device.getDeviceMode() == 3) {
            return;
        }
        bluetooth.disableNotify(device.getMac(), infoServiceUuid, infoCharacteristicUuid, unnotifyCallback);
    }

    @Override
    protected void onData(byte[] data, boolean last) {
        // Every piece except a final single byte is a data reply; a final single byte is the
        // acknowledgement or an error.
        if (!last || data.length != 1) {
            if (data.length == 2) {
                pendingCount = ByteUtils.combineToShort(data[1], data[0]);
                if (pendingCount == 0) {
                    succeed();
                    return;
                }
                ((InfoListener) listener).onCountReceived(pendingCount);
                // After the count arrives, later requests go out with byte 1 set to 14 instead of
                // the 13 used for the first request.
                requestBuffer[1] = (byte) 14;
                sendData(requestBuffer);
            } else if (data.length == 16) {
                // first part of a record
                recordBuffer = new byte[30];
                System.arraycopy(data, 0, recordBuffer, 0, 16);
                sendData(requestBuffer);
            } else if (data.length == 14 && recordBuffer != null) {
                // second part of a record
                System.arraycopy(data, 0, recordBuffer, 16, 14);
                recordId = ByteUtils.combineToShort(recordBuffer[0], recordBuffer[1]);
                recordData = new byte[10];
                System.arraycopy(recordBuffer, 2, recordData, 0, 10);
                // The name is the 18 bytes from position 12, the rest of the 30-byte buffer.
                String name = ByteUtils.bytesToUtf8String(recordBuffer, 12, 18).trim();
                InfoRecord infoRecord = new InfoRecord(recordId, recordData, name);
                ((InfoListener) listener).onRecordReceived(infoRecord);
                receivedCount++;
                sendData(requestBuffer);
            } else {
                fail(new InternalException(data));
            }
        } else if (ProfileChecker.isAck(data[0])) {
            succeed();
        } else {
            fail(new InternalException(data));
        }
    }

    @Override
    void start() {
        // Calls super.start() first, so notifications are set up before the request goes out.
        super.start();
        receivedCount = 0;
        if (device.getDeviceMode() == 3) {
            requestBuffer = new byte[6];
            requestBuffer[0] = (byte) 7;
            requestBuffer[1] = (byte) 13;
            requestBuffer[2] = (byte) 1;
            requestBuffer[3] = (byte) 32;
            // The slot index is written high byte first in both request formats.
            requestBuffer[4] = ByteUtils.highByte(slotIndex);
            requestBuffer[5] = ByteUtils.lowByte(slotIndex);
            sendData(requestBuffer);
        } else {
            requestBuffer = new byte[20];
            requestBuffer[0] = (byte) 32;
            requestBuffer[1] = (byte) 7;
            requestBuffer[2] = (byte) 4;
            requestBuffer[3] = ByteUtils.highByte(slotIndex);
            requestBuffer[4] = ByteUtils.lowByte(slotIndex);
            // The last byte is a checksum over the first 19 bytes.
            requestBuffer[19] = ByteUtils.checksum(requestBuffer, 19);
            bluetooth.write(device.getMac(), infoServiceUuid, infoCharacteristicUuid, requestBuffer, writeCallback);
        }
    }
}
