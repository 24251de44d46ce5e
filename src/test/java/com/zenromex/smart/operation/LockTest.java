/*
 * Base class for the operation tests. found() enables the Robolectric Bluetooth adapter, has a new
 * FakeLock advertise, then scans and connects through BleClient; open() also validates and then
 * clears what was recorded. Every SDK callback goes through a listener() proxy that appends to
 * events, last and calls. The main looper moves only through idle() and idleFor(), so replies and
 * timeouts happen only when a test idles. The static helpers build the frames a test expects to
 * see written, and close() runs after each test and may also be called midway to start over.
 */
package com.zenromex.smart.operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.BleConnectResponse;
import com.zenromex.smart.bluetooth.search.SearchRequest;
import com.zenromex.smart.bluetooth.search.SearchResult;
import com.zenromex.smart.model.device.Device;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import listener.ValidationListener;
import scan.SearchResponse;
import stubs.FakeLock;

/**
 * Finds, connects and validates a lock stand-in the way the app does, then records what the
 * operations' listeners are told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockTest {
    /**
     * Its six bytes, C0 11 22 33 44 55, appear in binary frames, while MAC.getBytes() gives the 17
     * ASCII characters.
     */
    static final String MAC = "C0:11:22:33:44:55";
    static final byte OK = 0x0E;

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * events and calls grow together, one entry per listener call, so an index into events finds
     * that call's arguments in calls.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Only the latest arguments for each method name are kept here, and nothing clears this map,
     * so an entry from an earlier step can remain.
     */
    final Map<String, Object[]> last = new HashMap<>();
    final List<Object[]> calls = new ArrayList<>();
    FakeLock lock;
    Device device;

    /** Scans for a lock advertising these bytes, connects, validates, then forgets what was said. */
    Device open(int control, int flag, int mode) {
        found(control, flag, mode);
        device.startValidation(new BleClient(context), listener(ValidationListener.class));
        idle();
        assertEquals("onSuccess()", events.get(events.size() - 1));
        again();
        return device;
    }

    /** The lock found by a scan and connected, before validation. */
    Device found(int control, int flag, int mode) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new FakeLock(MAC, "Door", control, flag, mode);
        lock.advertise();
        BleClient client = new BleClient(context);
        client.search(new SearchRequest.Builder().setDuration(1000).build(), listener(SearchResponse.class));
        // last is read before any idle, so onDeviceFound must already have arrived when search
        // returns; otherwise indexing the null entry throws.
        device = new Device((SearchResult) last.get("onDeviceFound")[0]);
        client.stopSearch();
        client.connect(MAC, new BleConnectOptions.ConnectOptionsBuilder().build(), listener(BleConnectResponse.class));
        idle();
        assertEquals(0, last.get("onResponse")[0]);
        events.clear();
        calls.clear();
        return device;
    }

    /** A listener of any of the SDK's listener interfaces that records each call. */
    <T> T listener(Class<T> type) {
        // Returning null suits void methods. A listener method with a primitive return type would
        // throw NullPointerException, and so would hashCode, because Object's methods on the proxy
        // also come through here.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName()).append('(');
            // args is null for a method without parameters.
            for (int i = 0; args != null && i < args.length; i++) {
                call.append(i > 0 ? "," : "").append(text(args[i]));
            }
            events.add(call.append(')').toString());
            last.put(method.getName(), args);
            calls.add(args);
            return null;
        }));
    }

    private static String text(Object arg) throws NoSuchMethodException {
        if (arg instanceof byte[]) return Arrays.toString((byte[]) arg);
        // An exception prints as its simple name, which is the form failure() expects.
        if (arg instanceof Throwable) return arg.getClass().getSimpleName();
        // getMethod finds the public toString, whose declaring class is Object unless it is
        // overridden. Null and types with their own toString print as text; everything else prints
        // as its simple class name, as in onKeyExchanged(DeviceInfo,AckKeyModel).
        if (arg == null || arg.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
            return String.valueOf(arg);
        }
        return arg.getClass().getSimpleName();
    }

    void run(BaseOperation operation) {
        operation.enqueue();
        idle();
    }

    /** Lets the queue take the next operation and forgets what was said so far. */
    void again() {
        idleFor(50);
        // Clearing the lock's records here keeps the validation frames out of any later written().
        lock.written.clear();
        lock.writtenTo.clear();
        events.clear();
        calls.clear();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What an operation reports when it succeeds, after what the lock told it. */
    static List<String> success(String... told) {
        List<String> expected = new ArrayList<>();
        expected.add("onStart()");
        expected.addAll(Arrays.asList(told));
        expected.add("onSuccess()");
        expected.add("onComplete()");
        return expected;
    }

    static List<String> failure(String exception) {
        return Arrays.asList("onStart()", "onError(" + exception + ")", "onComplete()");
    }

    /** The frames written, in order. */
    List<String> written() {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : lock.written) {
            frames.add(Arrays.toString(frame));
        }
        return frames;
    }

    /** A 20-byte frame with these first bytes and their sum in byte 19. */
    static String summed(int... head) {
        byte[] frame = new byte[20];
        for (int i = 0; i < head.length; i++) {
            frame[i] = (byte) head[i];
            // Both the frame byte and the sum wrap as bytes, so summed(0, 1, 7) puts 8 in byte 19.
            frame[19] += (byte) head[i];
        }
        return Arrays.toString(frame);
    }

    /** A single-packet mode 3 message as sent by the app: 35, length, payload, 0xF1 at 19. */
    static String sent(int... payload) {
        byte[] frame = new byte[20];
        frame[0] = 35;
        frame[1] = (byte) payload.length;
        // Byte 2 stays 0, and the payload must be at most 16 bytes or it reaches byte 19.
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        frame[19] = (byte) 0xF1;
        return Arrays.toString(frame);
    }

    /**
     * A long mode 3 message as sent by the app: segment 36 with the length and 14 bytes, 37s with
     * 17, a last 38 with up to 16.
     */
    static List<String> sentInChunks(byte[] payload) {
        List<String> frames = new ArrayList<>();
        int at = 0;
        boolean last = false;
        for (int segment = 1; !last; segment++) {
            byte[] frame = new byte[20];
            // The first segment always takes 14 bytes, so the payload must hold at least 14 or
            // arraycopy throws. Middle segments take up to 17.
            int length = segment == 1 ? 14 : Math.min(17, payload.length - at);
            // A segment counts as middle while more than 16 bytes remain. The layouts 5+14, 2+17
            // and 3+16 each stop at byte 18, which leaves byte 19 for 0xF1.
            last = segment > 1 && payload.length - at <= 16;
            frame[0] = (byte) (segment == 1 ? 36 : last ? 38 : 37);
            // Byte 1 is the total length in the first segment, the segment number in middle ones,
            // and the chunk length in the last. For 22 bytes this gives [36, 22, then 14 bytes]
            // and [38, 8, then 8 bytes].
            frame[1] = (byte) (segment == 1 ? payload.length : last ? length : segment);
            int head = segment == 1 ? 5 : last ? 3 : 2;
            System.arraycopy(payload, at, frame, head, length);
            frame[19] = (byte) 0xF1;
            frames.add(Arrays.toString(frame));
            at += length;
        }
        return frames;
    }

    /** A single-packet mode 3 message from the lock. */
    static byte[] msg(int... payload) {
        // Unlike sent(), there is no padding or 0xF1 trailer: the frame is just 3 header bytes
        // plus the payload.
        byte[] frame = new byte[3 + payload.length];
        frame[0] = 35;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte) payload[i];
        return frame;
    }

    static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @After
    public void close() {
        // Idling 60 s runs past the 30 s validation timeout, so any pending timers fire before the
        // disconnect.
        idleFor(60_000);
        BleClient.disconnect(MAC);
        idle();
    }
}
