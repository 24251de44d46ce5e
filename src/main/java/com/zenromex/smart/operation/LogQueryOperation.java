/*
 * Downloads the lock's logs over BLE and hands each parsed record to the listener. onEnqueue sends
 * the mode-specific start request. Each reply packet, from notifications or onData, goes through
 * handleReceived. There the checksum is checked, the first packet's header gives the total length,
 * progress is reported and the data is appended to a 200-byte buffer. parseFrames cuts complete
 * frames off the front of the buffer, recursing while whole frames remain, and requestNextChunk
 * asks for more. Non-mode-3 devices without the new function send two passes, the second on
 * responseUuid, each worth half of the progress.
 */
package com.zenromex.smart.operation;

import android.content.Context;

import app.util.AppLogger;
import app.util.ByteUtils;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.model.log.BaseLogRecord;
import com.zenromex.smart.model.log.DoorEventRecord;
import com.zenromex.smart.model.log.KeyManageEntry;
import com.zenromex.smart.model.log.LogRecord;
import com.zenromex.smart.model.log.UserType;
import com.zenromex.smart.operation.exceptions.CrcCheckFailedException;
import com.zenromex.smart.operation.exceptions.InternalException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.operation.exceptions.OperationTimeoutException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ProfileChecker;

import java.util.UUID;

public class LogQueryOperation extends BaseOperation {

    private static final String TAG = "a0";

    /**
     * Reassembly capacity. A packet that would bring the buffer to 200 bytes or more is not
     * copied, and the next chunk is requested instead.
     */
    private static final int BUFFER_SIZE = 200;

    public interface LogQueryListener extends OperationListener {
        void onProgressUpdate(float progress);
        void onLogRead(LogRecord logRecord);
    }

    private UUID lockServiceUuid;
    private UUID commandUuid;
    private UUID responseUuid;

    private boolean headerParsed;
    private boolean useSecondChannel;
    private int dataLength;
    /**
     * Counts payload bytes of the current pass against dataLength from its header; going past
     * dataLength ends the pass.
     */
    private int bytesReceived;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferLength = 0;
    private int readCount;
    private int controlCode;
    private int keyCode;
    /**
     * Ensures the 2-second start timer is cancelled on the first reply only.
     */
    private boolean responded;
    private byte pendingCommand;
    private LogQueryType queryType;

    public void finishOperation() {
        succeed();
    }

    enum LogQueryType {
        ControlLogQuery,
        ManageLogQuery,
        MonitorEventQuery,
        MonitorEventDelete
    }

    /**
     * Posted for 2 seconds by onEnqueue, and removed by the first reply or by release.
     */
    private final Runnable responseTimeoutTask = new Runnable() {
        @Override
        public void run() {
            fail(new OperationTimeoutException());
        }
    };

    public LogQueryOperation(Context context, Device device, LogQueryListener listener) {
        super(context, device, listener);

        if (device.getDeviceMode() == 3) {
            return;
        }
        lockServiceUuid = Profile.getUUID(16, device.getDeviceMode());
        commandUuid = Profile.getUUID(17, device.getDeviceMode());
        responseUuid = Profile.getUUID(18, device.getDeviceMode());
    }

    /**
     * Runs at most once, guarded by the state check. It cancels the base timeout if one was set,
     * then notifies the listener.
     */
    @Override
    protected void complete() {
        if (state == STATE_DONE) return;
        if (timeoutMs != NO_TIMEOUT) handler.removeCallbacks(timeoutTask);
        listener.onComplete();
        state = STATE_DONE;
    }

    /**
     * Takes length as the body size of the frame at the front of the buffer; two terminator bytes
     * follow the body. The frame is validated and parsed, and the record is delivered. The frame
     * is then removed from the buffer, and the next frame length is computed the same way
     * handleReceived does before recursing.
     */
    private void parseFrames(int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, 0, bytes, 0, length);

        AppLogger.logWarning("parse log: " + ByteUtils.bytesToHexString(bytes));
        if (device.isHasNewFunction()) {
            // With the new function, two leading zero bytes mark misaligned data: the buffer is
            // resynced past the next "##" and more is requested.
            if (buffer[0] == 0 && buffer[1] == 0) {
                skipToFrameStart(0);
                requestNextChunk();
                return;
            }
        }

        readCount++;

        AppLogger.logWarning("read: " + readCount + ", control: " + controlCode + ", key: " + keyCode);

        // Every frame must be terminated by "##" or 0xEF 0xEF
        byte end1 = buffer[length];
        byte end2 = buffer[length + 1];
        // With any other terminator no record is emitted; the buffer is resynced past the next
        // "##" and more data is requested.
        if (end1 != 0x23 || end2 != 0x23) {
            if (end1 != -17 || end2 != -17) {
                skipToFrameStart(0);
                requestNextChunk();
                return;
            }
        }

        LogRecord record = null;
        // Mode 3 and new-function devices decode records in BaseLogRecord. Older devices pick by
        // size: a 27-byte body is a DoorEventRecord, and anything else, such as the 45-byte frames
        // of the second pass, is a KeyManageEntry.
        if (device.getDeviceMode() == 3) {
            record = BaseLogRecord.parseRecord(bytes);
        } else if (device.isHasNewFunction()) {
            record = BaseLogRecord.createRecord(bytes[0], bytes[1], bytes);
        } else {
            if (length == 0x1B) {
                record = new DoorEventRecord(bytes, device.getDeviceMode());
            } else {
                record = new KeyManageEntry(bytes, device.getDeviceMode());
            }
        }
        if (record == null) {
            skipToFrameStart(0);
            requestNextChunk();
            return;
        }

        // KeyManageEntry records of UserType.ShareKey are consumed but never passed to the
        // listener.
        if (record instanceof KeyManageEntry) {
            if (((KeyManageEntry) record).getUserType() != UserType.ShareKey) {
                ((LogQueryListener) listener).onLogRead(record);
            }
        } else {
            ((LogQueryListener) listener).onLogRead(record);
        }

        AppLogger.logWarning("***********: " + ByteUtils.bytesToHexString(buffer));

        // For example, with bufferLength 60 and a 27-byte body, 29 bytes remain and move to index
        // 0.
        byte[] temp = new byte[BUFFER_SIZE];
        System.arraycopy(buffer, length + 2, temp, 0, bufferLength - length - 2);
        bufferLength = bufferLength - length - 2;
        buffer = temp;
        AppLogger.logWarning("***********: " + ByteUtils.bytesToHexString(buffer));

        // Mode 3 frames take their length from bytes 1 and 2, plus 3, unless byte 0 is 0x01, in
        // which case byte 1 alone is used, plus 2. Older devices use a fixed 27, or 45 on the
        // second pass. New-function devices read bytes 0 and 1, plus 2.
        int len = 0;
        if (device.getDeviceMode() == 3) {
            if (buffer[0] != 0x01) {
                int overallKeyLength = ProfileChecker.getLength(buffer[1], buffer[2]);
                len = overallKeyLength + 3;
            } else {
                int overallKeyLength = ProfileChecker.getLength(buffer[1], (byte) 0x00);
                len = overallKeyLength + 2;
            }
        } else if (!device.isHasNewFunction()) {
            if (useSecondChannel) {
                len = 45;
            } else {
                len = 27;
            }
        } else {
            int keyLength = ProfileChecker.getLength(buffer[0], buffer[1]);
            len = keyLength + 2;
        }

        // Recursion continues only while the buffer holds a whole further frame with its
        // terminator.
        if (len >= 0 && len <= bufferLength - 2) {
            parseFrames(len);
        } else {
            requestNextChunk();
        }
    }

    @Override
    protected void prepare() {
        timeoutMs = NO_TIMEOUT;
        if (device.getDeviceMode() == 3) return;
        if (device.getDeviceMode() == 0) {
            BleClient.enableNotify(device.getMac(), lockServiceUuid, commandUuid, responseCallback);
        }
        BleClient.enableNotify(device.getMac(), lockServiceUuid, responseUuid, responseCallback);
    }

    @Override
    protected void onData(byte[] data, boolean isLast) {
        handleReceived(data);
    }

    private void handleReceived(byte[] data) {
        if (!responded) {
            responded = true;
            handler.removeCallbacks(responseTimeoutTask);
        }

        // A single 0x34 or end code ends the current pass.
        if (data.length == 1 && (data[0] == 0x34 || ProfileChecker.isEndCode(data[0]))) {
            finishTransfer();
            return;
        }

        if (data.length == 1 && data[0] != 0x23 && data[0] != -1) {
            if (ProfileChecker.isEndCode(data[0]) && device.getDeviceMode() == 0) {
                headerParsed = false;
                bufferLength = 0;
                requestNextChunk();
                return;
            }
            // Of the remaining single bytes, 0xEF and 0x13 end the pass, and any other value is a
            // profile error. Single 0x23 or 0xFF bytes skip this block and fail below as an
            // InternalException.
            if (data[0] != -17 && data[0] != 0x13 && data[0] != 0x34) {
                reportProfileError(data[0]);
                return;
            }
            finishTransfer();
            return;
        }

        if (data.length <= 1) {
            fail(new InternalException(data));
            return;
        }

        // Outside mode 3 the last byte of each packet is a checksum; it is excluded from
        // packetLength just below.
        if (device.getDeviceMode() != 3 && !ByteUtils.isChecksumValid(data)) {
            fail(new CrcCheckFailedException());
            return;
        }

        int packetLength = data.length;
        int receivedLength = 0;
        int dataStart = 0;
        if (device.getDeviceMode() != 3) {
            packetLength = data.length - 1;
        }

        // The first packet starts with a 6-byte header holding the total data length
        if (!headerParsed) {
            if (packetLength < 4) {
                fail(new InternalException(data));
                return;
            }
            headerParsed = true;
            dataStart = 6;
            receivedLength = packetLength - 6;

            // The first 4 header bytes hold the total data length, little-endian in mode 3 and
            // big-endian otherwise. For example, 00 00 01 2C read big-endian is 300. Payload bytes
            // start at index 6.
            byte[] headerBytes = new byte[4];
            System.arraycopy(data, 0, headerBytes, 0, 4);

            if (device.getDeviceMode() == 3) {
                dataLength = ByteUtils.readLittleEndianInt(headerBytes, 0);
            } else {
                dataLength = ByteUtils.readBigEndianInt(headerBytes, 0);
            }

            // Each pass starts with an empty buffer.
            buffer = new byte[BUFFER_SIZE];
            AppLogger.logWarning("data length: " + dataLength);
        } else {
            receivedLength = packetLength;
        }

        bytesReceived = receivedLength + bytesReceived;
        if (bytesReceived > dataLength) {
            finishTransfer();
            return;
        }

        if (receivedLength < 1) {
            requestNextChunk();
            return;
        }

        // New-function devices report 0 to 100 in one pass. Older devices report 0 to 50 per pass
        // plus 50 on the second. For example, 150 of 300 bytes is 25 on the first pass and 75 on
        // the second.
        float progress = 0;
        if (device.isHasNewFunction()) {
            progress = bytesReceived * 1.0f / dataLength * 100;
        } else {
            progress = bytesReceived * 1.0f / dataLength * 50;
        }
        if (useSecondChannel) {
            progress += 50;
        }
        ((LogQueryListener) listener).onProgressUpdate(progress);

        if (bufferLength + receivedLength >= BUFFER_SIZE) {
            requestNextChunk();
            return;
        }

        System.arraycopy(data, dataStart, buffer, bufferLength, receivedLength);
        bufferLength += receivedLength;

        int len = 0;
        if (device.getDeviceMode() == 3) {
            if (buffer[0] != 0x01) {
                int overallKeyLength = ProfileChecker.getLength(buffer[1], buffer[2]);
                len = overallKeyLength + 3;
            } else {
                int overallKeyLength = ProfileChecker.getLength(buffer[1], (byte) 0x00);
                len = overallKeyLength + 2;
            }
        } else if (!device.isHasNewFunction()) {
            if (useSecondChannel) {
                len = 45;
            } else {
                len = 27;
            }
        } else {
            int keyLength = ProfileChecker.getLength(buffer[0], buffer[1]);
            len = keyLength + 2;
        }
        AppLogger.logWarning("length: " + len + "， current pos: " + bufferLength);
        // For example, a 27-byte frame needs bufferLength of at least 29 before parsing; otherwise
        // the next chunk is requested.
        if (len >= 0 && len <= bufferLength - 2) {
            parseFrames(len);
        } else {
            requestNextChunk();
        }
    }

    @Override
    void start() {
        super.start();
        if (queryType == LogQueryType.MonitorEventQuery || queryType == LogQueryType.MonitorEventDelete) return;
        onEnqueue();
    }

    @Override
    public void enqueue() {
        start();
    }

    /**
     * New-function devices, mode 3 and second passes are finished. Otherwise the first pass of an
     * older device has ended, so progress is set to 50 and the second pass begins.
     */
    private void finishTransfer() {
        if (useSecondChannel || device.isHasNewFunction() || device.getDeviceMode() == 3) {
            succeed();
            return;
        }

        ((LogQueryListener) listener).onProgressUpdate(50);
        switchToSecondChannel();
    }

    /**
     * Arms the 2-second start timer and sends the mode-specific start request: 0x05 to commandUuid
     * in mode 0, a 3-byte request through sendData in mode 3, and A7 03 or A0 03 otherwise. Later
     * chunk requests use the same first byte.
     */
    private void onEnqueue() {
        handler.postDelayed(responseTimeoutTask, 2000L);
        useSecondChannel = false;
        if (device.getDeviceMode() == 0) {
            BleClient.write(device.getMac(), lockServiceUuid, commandUuid, new byte[]{0x05}, writeCallback);
        } else if (device.getDeviceMode() == 3) {
            headerParsed = false;
            bufferLength = 0;
            readCount = 0;
            bytesReceived = 0;
            byte[] bytes = new byte[3];
            bytes[0] = 18;
            bytes[1] = 13;
            bytes[2] = 0x00;
            sendData(bytes);
        } else {
            if (device.isHasNewFunction()) {
                BleClient.write(device.getMac(), lockServiceUuid, commandUuid, new byte[]{(byte) 0xA7, (byte) 0x03}, writeCallback);
            } else {
                BleClient.write(device.getMac(), lockServiceUuid, commandUuid, new byte[]{(byte) 0xA0, 0x03}, writeCallback);
            }
            headerParsed = false;
            bufferLength = 0;
            readCount = 0;
            bytesReceived = 0;
        }
    }

    /**
     * The second pass sends its start request on responseUuid: 0x05 in mode 0, or A1 03 otherwise.
     */
    private void switchToSecondChannel() {
        useSecondChannel = true;
        if (device.getDeviceMode() == 0) {
            BleClient.write(device.getMac(), lockServiceUuid, responseUuid, new byte[]{0x05}, writeCallback);
        } else {
            BleClient.write(device.getMac(), lockServiceUuid, responseUuid, new byte[]{(byte) 0xA1, 0x03}, writeCallback);
        }
        // The second channel starts with its own header, in every mode.
        headerParsed = false;
        bufferLength = 0;
        readCount = 0;
        bytesReceived = 0;
    }

    /**
     * Does nothing once the operation has stopped. Mode 3 sends a 3-byte request through sendData.
     * Mode 0 writes 0x01. Other modes write the pass's start byte and then 0x01; 0xA6 + 1 gives
     * the same 0xA7 used by onEnqueue. The write goes to responseUuid on the second pass and
     * commandUuid otherwise.
     */
    private void requestNextChunk() {
        if (!isRunning()) return;
        if (device.getDeviceMode() == 3) {
            byte[] bytes = new byte[3];
            bytes[0] = 18;
            bytes[1] = 14;
            bytes[2] = 0x00;
            sendData(bytes);
            return;
        }
        byte[] response = null;
        if (device.getDeviceMode() == 0) {
            response = new byte[]{0x01};
        } else {
            byte responseType = (byte) (device.isHasNewFunction() ? 0xA6 + 1 : useSecondChannel ? 0xA1 : 0xA0);
            response = new byte[]{responseType, 0x01};
        }
        BleClient.write(device.getMac(), lockServiceUuid, (useSecondChannel ? responseUuid : commandUuid), response, writeCallback);
    }

    // Drops buffered bytes up to and including the next "##" marker; keeps only the last byte if none is found
    private void skipToFrameStart(int start) {
        // For example, with bufferLength 10 and "##" at indexes 3 and 4, bytes 5 to 9 move to the
        // front and bufferLength becomes 5. The bound on i keeps buffer[i + 1] inside the array.
        for (int i = start; i < bufferLength; i++) {
            if (i < BUFFER_SIZE - 2 && buffer[i] == 0x23 && buffer[i + 1] == 0x23) {
                byte[] temp = new byte[BUFFER_SIZE];
                System.arraycopy(buffer, i + 2, temp, 0, bufferLength - i - 2);
                bufferLength = bufferLength - i - 2;
                buffer = temp;
                return;
            }
        }

        byte[] temp = new byte[BUFFER_SIZE];
        System.arraycopy(buffer, bufferLength - 1, temp, 0, 1);
        bufferLength = 1;
        buffer = temp;
    }

    @Override
    protected void release() {
        BleClient.clearRequest(device.getMac(), 0);
        handler.removeCallbacks(responseTimeoutTask);
        if (device.getDeviceMode() == 3) return;
        if (device.getDeviceMode() == 0) {
            BleClient.disableNotify(device.getMac(), lockServiceUuid, commandUuid, unnotifyCallback);
        }
        BleClient.disableNotify(device.getMac(), lockServiceUuid, responseUuid, unnotifyCallback);
    }

    /**
     * Both characteristics feed the same handleReceived, so both passes share one parsing path.
     */
    private final ResponseListener responseCallback = new ResponseListener() {

        @Override
        public void onResponse(int code) {
            if (code != 0) {
                AppLogger.logWarning(TAG + ": notify failed");
                fail(new OpenNotificationFailedException(code));
                return;
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] value) {
            AppLogger.logWarning("receive value ***********: " + ByteUtils.bytesToHexString(value));
            if (!service.equals(lockServiceUuid)) return;
            if (!(characteristic.equals(commandUuid) || characteristic.equals(responseUuid))) return;

            handleReceived(value);
        }
    };
}
