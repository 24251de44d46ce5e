/*
 * Runs one request-and-response exchange with a BLE device and reports its lifecycle to an
 * OperationListener. A subclass supplies prepare() and release(). start() calls prepare,
 * subscribes to notifications when the device mode is 3, arms a timeout on the main-thread handler
 * and calls onStart. In mode 3, sendData packs outgoing payloads into 20-byte packets, and
 * notifyCallback reassembles incoming packets and passes the pieces to onData. Every path ends in
 * succeed or fail: each calls release, reports to the listener, then runs cleanup and complete,
 * where the state becomes STATE_DONE and the shared OperationQueue moves to its next operation.
 */
package com.zenromex.smart.operation;

import android.content.Context;
import android.os.Handler;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.response.CloseNotifyCallback;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.connect.response.WriteCallback;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.exceptions.OperationAlreadyRunningException;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.operation.exceptions.OperationTimeoutException;
import com.zenromex.smart.operation.exceptions.OpenNotificationFailedException;
import com.zenromex.smart.operation.exceptions.WriteFailedException;
import com.zenromex.smart.profiles.Profile;
import com.zenromex.smart.profiles.ResponseFactory;

import app.util.AppLogger;
import app.util.ByteUtils;

import java.util.UUID;

public abstract class BaseOperation {


    /**
     * Sentinel value for timeoutMs. When it is set, start() posts no timeout and complete()
     * removes none. Subclasses set it in prepare(), which start() calls before it checks
     * timeoutMs.
     */
    static final long NO_TIMEOUT = -1;

    final Context context;
    final BleClient bluetooth;
    final Device device;
    final OperationListener listener;
    final Handler handler;

    /**
     * Holds one of STATE_IDLE, STATE_RUNNING or STATE_DONE. The constructor sets IDLE, start()
     * sets RUNNING and complete() sets DONE; once DONE, fail() and complete() return without doing
     * anything.
     */
    int state;
    /**
     * Default of five seconds from start() until timeoutTask fires.
     */
    long timeoutMs = 5 * 1000;
    /**
     * Created on first use by reportProfileError and kept for later error codes.
     */
    private ResponseFactory profile;

    protected static final int STATE_IDLE = 1;
    protected static final int STATE_RUNNING = 2;
    protected static final int STATE_DONE = 3;

    /**
     * Posted by start() on the main-looper handler. When it fires, the operation fails with
     * OperationTimeoutException unless it is already done.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                fail(new OperationTimeoutException());
            }
        }
    };

    /**
     * Both are set by subscribe() and compared against every notification in notifyCallback, so
     * packets from other characteristics are ignored. They stay null unless the device mode is 3.
     */
    protected UUID serviceUuid;
    protected UUID characteristicUuid;
    /**
     * Sender progress: pendingData is the whole payload, packetIndex numbers the next packet
     * starting at 1, and dataOffset counts the payload bytes already packed.
     */
    protected byte[] pendingData;
    protected int packetIndex;
    protected int dataOffset;
    /**
     * When true, subscribe() uses characteristic 31 instead of 38.
     */
    protected boolean rawMode;
    /**
     * Receiver state: receivedData is sized from the first segment's length field, and
     * receivedLength counts the bytes copied into it so far. The guards in notifyCallback keep
     * every copy inside that array.
     */
    protected byte[] receivedData;
    protected int receivedLength;


    public interface OperationListener {
        void onStart();

        void onError(OperationException e);

        void onSuccess();

        void onComplete();
    }

    public interface DataOperationListener extends OperationListener {

        void onData(byte[] data);
    }

    BaseOperation(Context context, Device device, OperationListener listener) {
        this.context = context;
        this.bluetooth = new BleClient(context);
        this.device = device;
        this.listener = listener;
        // Uses the main looper, so timeout tasks run on the main thread.
        this.handler = new Handler(context.getMainLooper());
        this.state = STATE_IDLE;
    }


    protected abstract void prepare();

    protected abstract void release();

    /**
     * Called with each decoded piece of an incoming message. isLast is true for a single-packet
     * message and for the last segment. Does nothing by default.
     */
    protected void onData(byte[] data, boolean isLast) {
    }

    /**
     * For mode 3 devices, turns notifications off again to match the subscribe() done in start(),
     * then completes.
     */
    private void cleanup() {
        if (device.getDeviceMode() == 3) {
            bluetooth.disableNotify(device.getMac(), serviceUuid, characteristicUuid, unnotifyCallback);
        }
        complete();
    }

    /**
     * Copies length bytes starting at destPos of the packet, so the subclass gets an array of
     * exactly the payload size rather than the padded packet.
     */
    private void deliverChunk(byte[] data, int destPos, int length, boolean isFinal) {
        byte[] chunk = new byte[length];
        System.arraycopy(data, destPos, chunk, 0, length);
        onData(chunk, isFinal);
    }

    private void subscribe() {
        serviceUuid = Profile.getUUID(16, device.getDeviceMode());
        if (rawMode) {
            characteristicUuid = Profile.getUUID(31, device.getDeviceMode());
        } else {
            characteristicUuid = Profile.getUUID(38, device.getDeviceMode());
        }
        bluetooth.enableNotify(device.getMac(), serviceUuid, characteristicUuid, notifyCallback);
    }

    /**
     * Builds packet number packetIndex of a chunked transfer. sendData sends the first packet;
     * each later one is sent only when the device notifies with command -64. Byte 19 is always the
     * -15 trailer. Example with a 40-byte payload: packet 1 holds the length and bytes 0-13;
     * packet 2 sees 26 bytes left, so it takes bytes 14-30 as a middle segment; packet 3 sees 9
     * left and sends them as the last segment.
     */
    private void sendNextChunk() {
        byte[] chunk = new byte[20];
        chunk[19] = -15;
        int segmentCounter = packetIndex;

        if (segmentCounter == 1) {
            // first segment: total length, then 14 payload bytes
            chunk[0] = 36;
            // Writes the total payload length as four bytes at positions 1-4, the same field that
            // case 36 of notifyCallback reads back.
            byte[] sizeBytes = ByteUtils.intToLittleEndianBytes(pendingData.length);
            System.arraycopy(sizeBytes, 0, chunk, 1, 4);
            System.arraycopy(pendingData, 0, chunk, 5, 14);
            dataOffset += 14;
        } else if (pendingData.length - dataOffset > 16) {
            // middle segment: segment index, then 17 payload bytes; the last one holds at most 16
            // so that its bytes stop before the trailer at 19
            chunk[0] = 37;
            chunk[1] = (byte) segmentCounter;
            System.arraycopy(pendingData, dataOffset, chunk, 2, 17);
            dataOffset += 17;
        } else {
            // last segment: remaining length, then the rest of the payload
            chunk[0] = 38;
            // Writes the two-byte count of remaining bytes at positions 1 and 2, so the receiver
            // knows how much of the packet is payload.
            chunk[1] = ByteUtils.lowByte((short) (pendingData.length - dataOffset));
            chunk[2] = ByteUtils.highByte((short) (pendingData.length - dataOffset));
            System.arraycopy(pendingData, dataOffset, chunk, 3, pendingData.length - dataOffset);
        }
        packetIndex++;
        bluetooth.write(device.getMac(), serviceUuid, characteristicUuid, chunk, writeCallback);
    }

    /**
     * Packs a payload of under 16 bytes into one packet with command 35: length at positions 1-2,
     * payload from position 3, trailer at 19. A 15-byte payload ends at position 17, clear of the
     * trailer.
     */
    private void sendSmallPayload() {
        byte[] chunk = new byte[20];
        chunk[19] = -15;
        chunk[0] = 35;
        chunk[1] = ByteUtils.lowByte((short) pendingData.length);
        chunk[2] = ByteUtils.highByte((short) pendingData.length);
        System.arraycopy(pendingData, 0, chunk, 3, pendingData.length);
        bluetooth.write(device.getMac(), serviceUuid, characteristicUuid, chunk, writeCallback);
    }

    /**
     * Runs at most once: the DONE check makes any later call from fail, cleanup or the timeout
     * return early. The state is set to DONE before the queue is told to process its next
     * operation.
     */
    void complete() {
        if (state == STATE_DONE) {
            return;
        }
        if (timeoutMs != NO_TIMEOUT) {
            handler.removeCallbacks(timeoutTask);
        }
        listener.onComplete();
        state = STATE_DONE;
        OperationQueue.getInstance().processNext();
    }

    /**
     * Maps a device error code to an exception using the ResponseFactory for this device's type
     * and mode, then fails with that exception.
     */
    public void reportProfileError(final byte code) {
        if (profile == null) {
            profile = ResponseFactory.create(device.getDeviceType(), device.getDeviceMode());
        }
        fail(profile.responseFor(code));
    }

    void fail(OperationException e) {
        // A finished operation reports nothing more: a request that its release cut short may
        // still answer with a failure.
        if (state == STATE_DONE) {
            return;
        }
        // Releases first, so the subclass stops its own timers and subscriptions before the
        // listener hears about the error.
        release();
        listener.onError(e);
        cleanup();
    }

    public String getMac() {
        return device.getMac();
    }

    public int getState() {
        return state;
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /**
     * prepare() runs before the timeout check so a subclass can switch the timeout off. A second
     * start while RUNNING reports OperationAlreadyRunningException and ends the operation through
     * cleanup, without calling release.
     */
    void start() {
        prepare();
        if (device.getDeviceMode() == 3) {
            subscribe();
        }
        if (state == STATE_RUNNING) {
            listener.onError(new OperationAlreadyRunningException());
            cleanup();
        } else {
            state = STATE_RUNNING;
            if (timeoutMs != NO_TIMEOUT) {
                handler.postDelayed(timeoutTask, timeoutMs);
            }
            listener.onStart();
        }
    }

    public void enqueue() {
        OperationQueue.getInstance().submit(this);
    }

    /**
     * Follows the same order as fail(): release, then the listener, then cleanup and complete.
     */
    void succeed() {
        release();
        listener.onSuccess();
        cleanup();
    }

    /**
     * A payload under 16 bytes fits in one packet. Longer payloads reset the segment counter and
     * offset, send the first segment, and leave the rest to the device's -64 requests.
     */
    protected void sendData(byte[] data) {
        this.pendingData = data;
        if (data.length < 16) {
            sendSmallPayload();
        } else {
            packetIndex = 1;
            dataOffset = 0;
            sendNextChunk();
        }
    }

    protected ResponseListener notifyCallback = new ResponseListener() {
        @Override
        public void onResponse(int status) {
            if (status != 0) {
                fail(new OpenNotificationFailedException(status));
            }
        }

        @Override
        public void onNotify(UUID service, UUID characteristic, byte[] data) {
            if (!service.equals(serviceUuid)
                    || !characteristic.equals(characteristicUuid)
                    || data.length <= 0) {
                return;
            }
            if (data.length == 0) {
                return;
            }

            byte command = data[0];
            switch (command) {

                // the device asks for the next segment
                case -64: {
                    sendNextChunk();
                    break;
                }

                // single-packet message
                case 35: {
                    if (data.length < 3) {
                        break;
                    }
                    // Reads the length at positions 1-2, where sendSmallPayload writes it. A
                    // negative value, or one larger than the bytes actually present, drops the
                    // packet.
                    int msgLength = ByteUtils.combineToShort(data[2], data[1]);
                    if (msgLength < 0 || msgLength > data.length - 3) {
                        break;
                    }
                    receivedData = new byte[msgLength];
                    System.arraycopy(data, 3, receivedData, 0, msgLength);
                    AppLogger.logWarning("receive data: " + ByteUtils.bytesToHexString(receivedData));
                    // The whole message arrives in one packet, so onData gets it complete with
                    // isLast true.
                    onData(receivedData, true);
                    break;
                }

                // first segment
                case 36: {
                    if (data.length < 19) {
                        break;
                    }
                    // Reads the total message length from positions 1-4. It must be at least 14 so
                    // that the first 14 payload bytes fit in the new buffer.
                    int totalLength = ByteUtils.readLittleEndianInt(data, 1);
                    if (totalLength < 14) {
                        break;
                    }
                    // A new first segment always replaces any earlier buffer and restarts
                    // receivedLength at 14.
                    receivedData = new byte[totalLength];
                    System.arraycopy(data, 5, receivedData, 0, 14);
                    receivedLength = 14;
                    deliverChunk(data, 5, 14, false);
                    break;
                }

                // middle segment
                case 37: {
                    // The packet is dropped if no first segment has been seen, if it is short, or
                    // if 17 more bytes would overrun the total. Example: with a total of 40, after
                    // 14 + 17 = 31 bytes, another middle segment would reach 48 and is rejected.
                    if (receivedData == null || data.length < 19
                            || receivedLength + 17 > receivedData.length) {
                        break;
                    }
                    System.arraycopy(data, 2, receivedData, receivedLength, 17);
                    receivedLength += 17;
                    deliverChunk(data, 2, 17, false);
                    break;
                }

                // last segment
                case 38: {
                    if (receivedData == null || data.length < 3) {
                        break;
                    }
                    // Reads the remaining length at positions 1-2. It must fit both within this
                    // packet and within the space left in receivedData.
                    int msgLength = ByteUtils.combineToShort(data[2], data[1]);
                    if (msgLength < 0 || msgLength > data.length - 3
                            || receivedLength + msgLength > receivedData.length) {
                        break;
                    }
                    System.arraycopy(data, 3, receivedData, receivedLength, msgLength);
                    AppLogger.logWarning("receive data: " + ByteUtils.bytesToHexString(receivedData));
                    // Only this final piece is marked last when it reaches onData.
                    deliverChunk(data, 3, msgLength, true);
                    break;
                }
            }
        }
    };

    /**
     * Shared write callback: only a nonzero status matters, and it fails the operation with
     * WriteFailedException.
     */
    protected WriteCallback writeCallback = new WriteCallback() {
        @Override
        public void onStatus(int status) {
            if (status != 0) {
                fail(new WriteFailedException(status));
            }
        }
    };

    /**
     * The status of closing notifications is not checked.
     */
    protected CloseNotifyCallback unnotifyCallback = new CloseNotifyCallback() {
        @Override
        public void onStatus(int status) {

        }
    };
}
