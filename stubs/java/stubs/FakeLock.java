/*
 * Every reply is posted to the main looper, so a test sees nothing until it idles that looper. A
 * Side callback sits between Robolectric's GATT shadow and the app's own callback. It tracks the
 * characteristics the app enabled notifications on, records each write and chooses which queue
 * answers each request. The constructor sets a default handshake reply per mode, and handshake()
 * can replace it later.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a lock: a Bluetooth LE device played over Robolectric's Bluetooth shadows. It
 * advertises its MAC, name and two service-data bytes (control byte, device flag), accepts a GATT
 * connection, offers the services and characteristics Profile names (UUIDs from ShadowProfile for
 * its mode), answers the validation handshake on (5, 6) with fixed replies, and answers every other
 * write with the frames queued by answer(), as notifications. It records every write and computes
 * nothing of the protocol.
 */
public class FakeLock {
    /** Result byte the lock sends for an accepted handshake. */
    public static final byte SUCCESS = 0x0E;

    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Characteristic indices under each service index.
    private static final int[][] TABLE = {
            {2, 3, 4},
            {5, 6},
            {7, 9, 10, 11, 12, 13, 14, 15, 34},
            {16, 17, 18, 19, 20, 21, 26, 27, 28, 31, 32, 33, 35, 36, 38, 39},
    };

    public final BluetoothDevice device;
    /** Every value written to the lock, in order, with the characteristic it went to. */
    public final List<byte[]> written = new ArrayList<>();
    public final List<UUID> writtenTo = new ArrayList<>();

    private final String name;
    private final byte controlByte;
    private final byte deviceFlag;
    private final int mode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<byte[]> handshake = new ArrayDeque<>();
    private final ArrayDeque<byte[][]> answers = new ArrayDeque<>();
    private final ArrayDeque<byte[]> reads = new ArrayDeque<>();
    private final List<BluetoothGattCharacteristic> listened = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** A lock with this address and name whose firmware uses the UUIDs of the given mode. */
    public FakeLock(String mac, String name, int controlByte, int deviceFlag, int mode) {
        this.name = name;
        this.controlByte = (byte) controlByte;
        this.deviceFlag = (byte) deviceFlag;
        this.mode = mode;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        for (int[] row : TABLE) {
            BluetoothGattService service = new BluetoothGattService(uuid(row[0]),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(row[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                c.setValue(new byte[0]);
                service.addCharacteristic(c);
            }
            services.add(service);
        }
        if (mode == 0) {
            handshake(new byte[]{105}, new byte[]{15});
        } else if (mode == 2) {
            handshake(new byte[]{0x12, 0x34}, new byte[]{SUCCESS});
        } else {
            handshake(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new byte[]{SUCCESS});
        }
    }

    public UUID uuid(int index) {
        return UUID.fromString(ShadowProfile.getUUIDString(index, mode));
    }

    /** Makes the lock seen by running and later LE scans, in place of what it advertised before. */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(new byte[]{3, 0x16, controlByte, deviceFlag}, 0, 4);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        Set<ScanResult> stored = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
        stored.removeIf(old -> old.getDevice().equals(device));
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Replaces the replies to the handshake writes on (5, 6), one per write. */
    public void handshake(byte[]... replies) {
        handshake.clear();
        handshake.addAll(Arrays.asList(replies));
    }

    /**
     * Queues the frames that answer the next write: notifications on the written characteristic
     * if the app listens there, else on the one it enabled last (none: dropped). No frames: that
     * write goes unanswered.
     */
    public void answer(byte[]... frames) {
        answers.add(frames);
    }

    /** Queues the value returned by the next read. */
    public void answerRead(byte[] value) {
        reads.add(value);
    }

    /** Sends frames unasked, on the characteristic with this index the app listens on. */
    public void send(int index, byte[]... frames) {
        for (BluetoothGattCharacteristic c : listened) {
            if (c.getUuid().equals(uuid(index))) {
                notify(c, frames);
                return;
            }
        }
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        listened.clear();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setGattCallback(new Side());
        shadow.notifyConnection(device.getAddress());
    }

    private void notify(BluetoothGattCharacteristic c, byte[]... frames) {
        for (byte[] frame : frames) {
            main.post(() -> {
                c.setValue(frame);
                app.onCharacteristicChanged(gatt, c, frame);
            });
        }
    }

    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        written.add(value);
        writtenTo.add(c.getUuid());
        if (c.getUuid().equals(uuid(6)) && c.getService().getUuid().equals(uuid(5))) {
            if (!handshake.isEmpty()) {
                notify(c, handshake.poll());
            }
        } else if (!answers.isEmpty()) {
            byte[][] frames = answers.poll();
            if (listened.contains(c)) {
                notify(c, frames);
            } else if (!listened.isEmpty()) {
                notify(listened.get(listened.size() - 1), frames);
            }
        }
    }

    /** The lock's side of the link: sees each request, then hands the result to the app. */
    private class Side extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                listened.clear();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic c = d.getCharacteristic();
            listened.remove(c);
            if (!Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                listened.add(c);
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            onWrite(c, value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] v = reads.isEmpty() ? value : reads.poll();
            main.post(() -> {
                c.setValue(v);
                app.onCharacteristicRead(g, c, v, status);
            });
        }
    }
}
