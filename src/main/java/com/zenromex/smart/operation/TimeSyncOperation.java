/*
 * Sets the device clock to the current time or to a time given at construction, by one of three
 * paths chosen from the device. In mode 3, start sends a short request, and onData answers a
 * six-byte pushed reply carrying a counter with a ten-byte frame holding the scrambled counter and
 * the time. Devices with the newer function have the time characteristic read, its counter
 * scrambled and written back with the time. Other devices get a seven-byte UTC timestamp written
 * directly. Outside mode 3, prepare subscribes to notifications on that characteristic, and a
 * matching notification settles the operation.
 */
package com.zenromex.smart.operation;

import android.content.Context;
import android.util.Log;

import app.util.ByteUtils;

import com.zenromex.smart.bluetooth.connect.response.ReadResponseListener;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class TimeSyncOperation extends BaseOperation {
    private long time;
    private final UUID timeServiceUuid;
    private final UUID timeCharacteristicUuid;

    public TimeSyncOperation(Context context, Device device, OperationListener listener) {
        super(context, device, listener);

        // A time of 0 means the clock is read at send time, in both onData and readCallback.
        time = 0;
        Log.e("TimeSync", "Sync with default");

        // Both UUIDs are looked up from the device mode and stay fixed for the life of the
        // operation.
        timeServiceUuid = Profile
                .getUUID(7, this.device
                        .getDeviceMode());
        timeCharacteristicUuid = Profile.getUUID(
                15, this.device
                        .getDeviceMode());
    }

    public TimeSyncOperation(Context context, Device device, long time, OperationListener listener) {
        super(context, device, listener);
        // The given time is used in place of System.currentTimeMillis(), so it is expected in the
        // same unit; 0 falls back to the clock.
        this.time = time;
        Log.e("TimeSync", "Sync with time:" + time);

        timeServiceUuid = Profile
                .getUUID(7, this.device
                        .getDeviceMode());
        timeCharacteristicUuid = Profile.getUUID(
                15, this.device
                        .getDeviceMode());
    }

    //scramble algorithm
    private short scrambleCounter(int sequenceNumber) {
        // Combines shifted copies of the counter with constant masks and keeps the low 16 bits of
        // their XOR. For 0, left is 0x8a, right is all ones and the result is 0xFF75, which is
        // -139.
        int temp = (sequenceNumber >> 1);
        int left = (sequenceNumber << 2) | (temp | 0x8a);
        int right = ~temp | ((sequenceNumber << 6) | 0x6c) | 0x34;

        return (short) (left ^ right);
    }

    @Override
    protected void prepare() {
        // Mode 3 never subscribes, so release skips disableNotify for it too.
        if (device.getDeviceMode() == 3) return;
        bluetooth.enableNotify(device.getMac(), timeServiceUuid,
                timeCharacteristicUuid, connectCallback);
    }

    @Override
    protected void onData(byte[] receivedData, boolean isPushed) {
        if (isPushed) {
            if (receivedData.length == 6) {

                // The counter takes byte 2 as its low byte and byte 4 as its high byte; the mask
                // on the next line drops the sign bits that byte 4 can bring in.
                int sequenceNumber = (receivedData[2] & 0xff) + (receivedData[4] << 8);
                short scrambledSequenceNumber = scrambleCounter(sequenceNumber & 0xffff);
                // This local array shadows the time field, which is why the field is read through
                // this.time.
                byte[] time = new byte[10];
                // The frame is 15, 3, 1, -128, then the scrambled counter low byte first, then
                // four time bytes from ByteUtils.longSecondsToBytes.
                time[0] = 15;
                time[1] = 3;
                time[2] = 1;
                time[3] = -128;
                time[4] = (byte) (scrambledSequenceNumber & 0xff);
                time[5] = (byte) (scrambledSequenceNumber >> 8 & 0xff);
                long timeNow = this.time == 0 ? System.currentTimeMillis() : this.time;
                System.arraycopy(ByteUtils.longSecondsToBytes(timeNow), 0, time, 6, 4);
                sendData(time);

            } else {
                if (ProfileChecker.isSuccess(receivedData[0])) {
                    succeed();
                } else {
                    fail(new InternalException(receivedData));
                }
            }

        }
    }

    @Override
    void start() {
        super.start();
        // Mode 3 sends only 15, 4, 0 here and carries on in onData.
        if (device.getDeviceMode() == 3) {
            byte[] time = new byte[3];
            time[0] = 15;
            time[1] = 4;
            sendData(time);
            return;
        }
        if (device.isHasNewFunction()) {
            bluetooth.read(device.getMac(), timeServiceUuid,
                    timeCharacteristicUuid, readCallback);
        } else {
            byte[] timestamp = PacketBuilder.utcTimestamp();
            bluetooth.write(device.getMac(), timeServiceUuid,
                    timeCharacteristicUuid, timestamp, writeCallback);
        }
    }

    @Override
    protected void release() {
        bluetooth.clearRequest(device.getMac(), 0);
        if (device.getDeviceMode() == 3) return;
        bluetooth.disableNotify(device.getMac(), timeServiceUuid, timeCharacteristicUuid, unnotifyCallback);
    }

    private final ReadResponseListener readCallback = new ReadResponseListener() {
        @Override
        public void onResponse(int code, byte[] receivedValue) {
            if (code == 0) {
                // Needs at least five bytes. The counter comes from bytes 2 and 4 as in onData,
                // and the six bytes written back are the scrambled counter low byte first,
                // followed by four time bytes.
                int sequenceNumber = (receivedValue[2] & 0xff) + (receivedValue[4] << 8);
                sequenceNumber = sequenceNumber & 0xffff;
                sequenceNumber = scrambleCounter(sequenceNumber);
                short scrambled = (short) sequenceNumber;
                byte data[] = new byte[6];
                data[0] = (byte) scrambled;
                data[1] = (byte) (scrambled >> 8);
                long timeNow = time == 0 ? System.currentTimeMillis() : time;
                System.arraycopy(ByteUtils.longSecondsToBytes(timeNow), 0, data, 2,
                        4);
                bluetooth.write(device.getMac(), timeServiceUuid,
                        timeCharacteristicUuid, data, writeCallback);
            } else {
                fail(new InternalException());
            }
        }
    };

    private final ResponseListener connectCallback = new ResponseListener() {
        @Override
        public void onResponse(int errorCode) {
            // Only a failed subscription ends the operation; a successful one leaves it waiting
            // for the notification.
            if (errorCode != 0) {
                fail(new OpenNotificationFailedException(errorCode));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] response) {
            // Notifications from other characteristics are ignored; the first byte of a matching
            // one settles the operation.
            if (service.equals(timeServiceUuid)
                    && characteristic.equals(timeCharacteristicUuid)) {
                byte type = response[0];
                if (ProfileChecker.isSuccess(type)) {
                    succeed();
                } else {
                    fail(new InternalException(response));
                }
            }
        }
    };
}
