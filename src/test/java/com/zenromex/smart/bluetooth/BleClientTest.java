/*
 * Drives BleClient's static request methods against FakeLock and records every callback, in order,
 * as a string in log. Each test compares the whole log, so it checks both the results and their
 * order. Requests for one MAC are handled one at a time, and idle() runs the main looper to
 * deliver pending results.
 */
package com.zenromex.smart.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;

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

import stubs.FakeLock;

/**
 * BleClient against the lock stand-in, which hands each request's result over on the main looper:
 * until the looper runs, a request that waits behind another has not reached the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class BleClientTest {
    private static final String MAC = "0C:1D:2E:3F:40:51";

    private final List<String> log = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BleClient client;
    private FakeLock lock;
    private UUID service;
    private UUID a;
    private UUID b;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants BLUETOOTH_CONNECT and turns the shadow adapter on before the client is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        client = new BleClient(app);
    }

    @After
    public void tearDown() {
        // Closes the link so that no connection carries over into the next test.
        BleClient.disconnect(MAC);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectLock() {
        // a and b are the characteristics that lock.send(35, …) and lock.send(36, …) notify on,
        // both under service.
        lock = new FakeLock(MAC, "Lk", 0x12, 0x34, 0);
        service = lock.uuid(16);
        a = lock.uuid(35);
        b = lock.uuid(36);
        // No retries and 1000 ms limits; idling delivers the result, so every test that calls this
        // logs connect 0 first.
        connect(0, 1000);
        idle();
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
                // Logs A or B according to which characteristic notified, so a listener that heard
                // the other one would show in the log.
                log.add(name + " hears " + (character.equals(a) ? "A" : "B") + Arrays.toString(value));
            }
        };
    }

    private void write(UUID character, int value) {
        BleClient.write(MAC, service, character, new byte[]{(byte) value}, status -> log.add("write " + status));
    }

    /**
     * Formats each value the lock received; one-byte writes of 1 and 4 give [[1], [4]].
     */
    private String written() {
        List<String> values = new ArrayList<>();
        for (byte[] value : lock.written) {
            values.add(Arrays.toString(value));
        }
        return values.toString();
    }


    @Test
    public void notificationsReachOnlyTheirCharacteristicsListeners() {
        connectLock();
        BleClient.enableNotify(MAC, service, a, listener("a"));
        BleClient.enableNotify(MAC, service, b, listener("b"));
        idle();
        lock.send(35, new byte[]{1});
        lock.send(36, new byte[]{2});
        idle();
        BleClient.disableNotify(MAC, service, a, status -> log.add("a off " + status));
        // Sent after disableNotify with no idle in between, yet the log ends with a off 0 and has
        // no A[3].
        lock.send(35, new byte[]{3});
        idle();
        assertEquals(Arrays.asList("connect 0", "a on 0", "b on 0", "a hears A[1]", "b hears B[2]", "a off 0"), log);
    }

    @Test
    public void clearRequestDropsOnlyTheWaitingRequests() {
        connectLock();
        // The first write goes to the lock at once; writes 2 and 3 wait behind it.
        write(a, 1);
        write(a, 2);
        write(b, 3);
        // Drops both waiting writes without calling their callbacks, so only two write 0 entries
        // appear; write 4, queued after the clear, still runs.
        BleClient.clearRequest(MAC, 0);
        write(b, 4);
        idle();
        assertEquals("[[1], [4]]", written());
        assertEquals(Arrays.asList("connect 0", "write 0", "write 0"), log);
    }

    @Test
    public void requestsFailWhenTheLockIsNotConnected() {
        // Issued before any connect: each fails with -1, and the log shows these before connect 0.
        BleClient.enableNotify(MAC, UUID.randomUUID(), UUID.randomUUID(), listener("l"));
        BleClient.disableNotify(MAC, UUID.randomUUID(), UUID.randomUUID(), status -> log.add("off " + status));
        BleClient.read(MAC, UUID.randomUUID(), UUID.randomUUID(), (code, data) -> log.add("read " + code));
        connectLock();
        // a characteristic the lock lacks, then requests waiting when the link is closed
        BleClient.write(MAC, service, UUID.randomUUID(), new byte[]{1}, status -> log.add("missing " + status));
        write(a, 1);
        // The missing-characteristic write is still unanswered, so write 1 is waiting; the
        // disconnect fails it with -1 before it ever reaches the lock.
        BleClient.disconnect(MAC);
        idle();
        write(a, 2);
        idle();
        assertEquals("[]", written());
        assertEquals(Arrays.asList("l on -1", "off -1", "read -1", "connect 0", "missing -1", "write -1", "write -1"), log);
    }

    @Test
    public void connectRetriesThenAnswersTimeoutOrFailure() {
        BluetoothDevice silent = adapter.getRemoteDevice(MAC);
        // The silent device never answers. Three tries of 100 ms time out within the one second
        // idled, each opening its own GATT client, and the single answer is -7.
        connect(3, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, shadowOf(silent).getBluetoothGatts().size());
        // connected, but service discovery finds nothing, on each of three tries
        shadowOf(silent).setGattConnectionInterceptor(gatt -> shadowOf(gatt).notifyConnection(MAC));
        // The log gets one entry per connect call, however many tries that call made.
        connect(3, 100);
        idle();
        assertEquals(Arrays.asList("connect -7", "connect -1"), log);
    }

}
