package com.zenromex.smart.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.search.SearchRequest;
import com.zenromex.smart.bluetooth.search.SearchResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import scan.SearchResponse;

/**
 * BleClient against Robolectric's Bluetooth shadows: a device whose GATT offers one service with
 * characteristics A and B. The shadow answers each request at once, and the client hands its
 * result over on the main looper, so a request left running shows as the last bytes written.
 */
@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    private static final String MAC = "0C:1D:2E:3F:40:51";
    private static final UUID SERVICE = UUID.fromString("0000aa00-0000-1000-8000-00805f9b34fb");
    private static final UUID A = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb");
    private static final UUID B = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb");

    private final List<String> log = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BleClient client;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        client = new BleClient(app);
    }

    @After
    public void tearDown() {
        BleClient.disconnect(MAC);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice lock(boolean withServices) {
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            if (withServices) {
                BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (UUID uuid : new UUID[]{A, B}) {
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
                    c.setValue(new byte[]{uuid == A ? (byte) 0xA : (byte) 0xB});
                    service.addCharacteristic(c);
                    shadowOf(g).allowCharacteristicNotification(c);
                }
                shadowOf(g).addDiscoverableService(service);
            }
            shadowOf(g).notifyConnection(MAC);
        });
        return device;
    }

    private void connect(int retries, int timeout) {
        client.connect(MAC, new BleConnectOptions.ConnectOptionsBuilder()
                .setConnectRetry(retries).setConnectTimeout(timeout)
                .setServiceDiscoverRetry(retries).setServiceDiscoverTimeout(timeout)
                .build(), (code, profile) -> log.add("connect " + code));
    }

    private ResponseListener listener(String name) {
        return new ResponseListener() {
            @Override
            public void onResponse(int code) {
                log.add(name + " on " + code);
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                log.add(name + " hears " + (character.equals(A) ? "A" : "B") + Arrays.toString(value));
            }
        };
    }

    private void write(UUID character, int value) {
        BleClient.write(MAC, SERVICE, character, new byte[]{(byte) value},
                status -> log.add("write " + status + " " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes())));
    }

    private void notifyValue(UUID character, int value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(SERVICE).getCharacteristic(character), new byte[]{(byte) value});
        idle();
    }

    @Test
    public void requestsRunOneAtATimeInCallOrder() {
        lock(true);
        connect(0, 1000);
        idle();
        BleClient.enableNotify(MAC, SERVICE, A, listener("l"));
        write(A, 1);
        write(B, 2);
        BleClient.read(MAC, SERVICE, B, (code, data) -> log.add("read " + code + " " + Arrays.toString(data)));
        // only the first request has reached the lock so far
        assertEquals("[1, 0]", Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        idle();
        assertEquals(Arrays.asList("connect 0", "l on 0", "write 0 [1]", "write 0 [2]", "read 0 [2]"), log);
    }

    @Test
    public void notificationsReachOnlyTheirCharacteristicsListeners() {
        lock(true);
        connect(0, 1000);
        idle();
        BleClient.enableNotify(MAC, SERVICE, A, listener("a"));
        BleClient.enableNotify(MAC, SERVICE, B, listener("b"));
        idle();
        notifyValue(A, 1);
        notifyValue(B, 2);
        BleClient.disableNotify(MAC, SERVICE, A, status -> log.add("a off " + status));
        notifyValue(A, 3);
        assertEquals(Arrays.asList("connect 0", "a on 0", "b on 0", "a hears A[1]", "b hears B[2]", "a off 0"), log);
    }

    @Test
    public void clearRequestDropsOnlyTheWaitingRequests() {
        lock(true);
        connect(0, 1000);
        idle();
        write(A, 1);
        write(A, 2);
        write(B, 3);
        BleClient.clearRequest(MAC, 0);
        write(B, 4);
        idle();
        assertEquals(Arrays.asList("connect 0", "write 0 [1]", "write 0 [4]"), log);
    }

    @Test
    public void requestsFailWhenTheLockIsNotConnected() {
        BleClient.enableNotify(MAC, SERVICE, A, listener("l"));
        BleClient.disableNotify(MAC, SERVICE, A, status -> log.add("off " + status));
        BleClient.read(MAC, SERVICE, A, (code, data) -> log.add("read " + code));
        lock(true);
        connect(0, 1000);
        idle();
        // a characteristic the lock lacks, then a request waiting when the link is closed
        BleClient.write(MAC, SERVICE, UUID.randomUUID(), new byte[]{1}, status -> log.add("missing " + status));
        write(A, 1);
        write(A, 2);
        BleClient.disconnect(MAC);
        idle();
        write(A, 3);
        idle();
        assertEquals(Arrays.asList("l on -1", "off -1", "read -1", "connect 0", "missing -1", "write -1 null",
                "write -1 null", "write -1 null"), log);
    }

    @Test
    public void connectRetriesThenAnswersTimeoutOrFailure() {
        BluetoothDevice silent = adapter.getRemoteDevice(MAC);
        connect(1, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(2, shadowOf(silent).getBluetoothGatts().size());
        // connected, but service discovery finds nothing, on each of two tries
        lock(false);
        connect(1, 100);
        idle();
        assertEquals(Arrays.asList("connect -7", "connect -1"), log);
    }

    @Test
    public void searchReportsEachDeviceThenStopsOrIsCanceled() throws Exception {
        byte[] raw = {2, 0x01, 0x06, 3, 0x09, 'L', 'k', 4, 0x16, 0x12, 0x34, 0x56};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(raw), -60, 0));
        SearchResponse response = new SearchResponse() {
            @Override
            public void onSearchStarted() {
                log.add("started");
            }

            @Override
            public void onDeviceFound(SearchResult result) {
                log.add(result.device.getAddress() + " " + result.name + " " + result.rssi + " "
                        + Arrays.equals(raw, result.scanRecord));
            }

            @Override
            public void onSearchStopped() {
                log.add("stopped");
            }

            @Override
            public void onSearchCanceled() {
                log.add("canceled");
            }
        };
        client.search(new SearchRequest.Builder().setDuration(1000).build(), response);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        client.search(new SearchRequest.Builder().setDuration(1000).build(), response);
        client.stopSearch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String found = MAC + " Lk -60 true";
        assertEquals(Arrays.asList("started", found, "stopped", "started", found, "canceled"), log);
    }
}
