/*
 * Finds locks by a timed Bluetooth LE scan, opens a GATT link to one by MAC and runs its reads,
 * writes and notification switches. A client instance holds only the scan state. Each Link holds
 * its gatt, a first-in-first-out queue of Request objects and the notification listeners. connect
 * must reach ready, which means services are discovered, before requests are queued; a request
 * made earlier fails. Every GATT callback is reposted to the main looper and is dropped unless it
 * comes from the link's current gatt, so a closed or replaced connection can no longer change a
 * link.
 */
package com.zenromex.smart.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.BleConnectResponse;
import com.zenromex.smart.bluetooth.connect.response.CloseNotifyCallback;
import com.zenromex.smart.bluetooth.connect.response.ReadResponseListener;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.connect.response.WriteCallback;
import com.zenromex.smart.bluetooth.model.BleGattProfile;
import com.zenromex.smart.bluetooth.search.SearchRequest;
import com.zenromex.smart.bluetooth.search.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scan.SearchResponse;

/**
 * Bluetooth LE central for the locks: scan, connect with service discovery, then the GATT requests
 * of a connected lock, run one at a time in call order. Links are kept in one table by MAC, so a
 * client made by any operation reaches the link another client connected; the request calls are
 * static for that reason. Every callback arrives on the main thread. Codes: 0 success, -1 failed
 * (also when the lock is not connected or lacks the characteristic), -7 timed out.
 */
public class BleClient {
    /**
     * Any GATT status other than success reaches callers as REQUEST_FAILED.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = -1;
    private static final int REQUEST_TIMEDOUT = -7;

    /**
     * Descriptor written to turn a characteristic's notifications or indications on or off; a
     * characteristic without it makes notify and unnotify requests fail.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Request kinds: Request.start picks the GATT call from them, and Request.run picks the
     * callback type.
     */
    private static final int WRITE = 0;
    private static final int READ = 1;
    private static final int NOTIFY = 2;
    private static final int UNNOTIFY = 3;

    /**
     * Static, so every client sees the same links; an entry leaves only through Link.close of the
     * link it maps to, or is replaced by connect.
     */
    private static final Map<String, Link> links = new HashMap<>();

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    /**
     * The scan in progress, or null; endSearch sets it null, which makes a second endSearch do
     * nothing and silences the old callback through the scan != this check.
     */
    private ScanCallback scan;
    private SearchResponse searchResponse;

    /**
     * Posted for the request's duration; ends the scan as stopped, not canceled.
     */
    private final Runnable searchEnd = new Runnable() {
        @Override
        public void run() {
            endSearch(false);
        }
    };

    public BleClient(Context context) {
        // The application context is kept rather than the caller's; adapter stays null when the
        // Bluetooth service is missing, which isBluetoothOpened reports as false.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothOpened() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Scans for the request's duration; Bluetooth must be on. Results seen after stopSearch are
     * dropped.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        scanner = adapter.getBluetoothLeScanner();
        searchResponse = response;
        scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results from a scan that was ended or replaced by a newer search are dropped
                // here.
                if (scan != this) {
                    return;
                }
                ScanRecord record = result.getScanRecord();
                response.onDeviceFound(new SearchResult(result.getDevice(), record.getDeviceName(),
                        result.getRssi(), record.getBytes()));
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan reports onSearchStopped, the same as a timeout.
                endSearch(false);
            }
        };
        response.onSearchStarted();
        // The timer is armed before startScan; endSearch removes it whether the scan ends by
        // timeout, by stopSearch or by failure.
        handler.postDelayed(searchEnd, request.getDuration());
        scanner.startScan(scan);
    }

    public void stopSearch() {
        endSearch(true);
    }

    /**
     * Runs its body once per scan: after the first call scan is null, so later calls return before
     * touching searchResponse, for example the timer after stopSearch. canceled picks
     * onSearchCanceled (stopSearch) over onSearchStopped (timeout or scan failure).
     */
    private void endSearch(boolean canceled) {
        if (scan == null) {
            return;
        }
        handler.removeCallbacks(searchEnd);
        scanner.stopScan(scan);
        scan = null;
        if (canceled) {
            searchResponse.onSearchCanceled();
        } else {
            searchResponse.onSearchStopped();
        }
    }

    /**
     * Answers 0 at once when the lock is already connected. A connect still in progress for the
     * same MAC is abandoned for this one.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Link link = links.get(mac);
        // Ready means discovery has finished, so the services already found are answered without
        // connecting again.
        if (link != null && link.ready) {
            response.onResponse(REQUEST_SUCCESS, new BleGattProfile(link.gatt.getServices()));
            return;
        }
        // The abandoned attempt hears -1 and its gatt is closed, so its late callbacks fail the
        // from != gatt check in that link.
        if (link != null) {
            link.close(REQUEST_FAILED);
        }
        // The new link answers response once: with 0 after discovery, or with the code of the last
        // failed attempt.
        link = new Link(context, adapter.getRemoteDevice(mac), options, response);
        links.put(mac, link);
        link.connect();
    }

    /**
     * Whether the link to the lock is up and its services discovered.
     */
    public static boolean isConnected(String mac) {
        Link link = links.get(mac);
        return link != null && link.ready;
    }

    /**
     * Closes the link. Requests still waiting or running on it fail with -1.
     */
    public static void disconnect(String mac) {
        Link link = links.get(mac);
        // Also ends a link that is still connecting, whose connect response then hears -1; does
        // nothing when no link exists.
        if (link != null) {
            link.close(REQUEST_FAILED);
        }
    }

    public static void write(String mac, UUID service, UUID character, byte[] value, WriteCallback callback) {
        request(mac, new Request(WRITE, service, character, value, callback));
    }

    public static void read(String mac, UUID service, UUID character, ReadResponseListener callback) {
        request(mac, new Request(READ, service, character, null, callback));
    }

    /**
     * The listener is registered at once, so it hears values notified after any request queued
     * behind this one, and only values of this characteristic.
     */
    public static void enableNotify(String mac, UUID service, UUID character, ResponseListener listener) {
        Link link = links.get(mac);
        if (link != null && link.ready) {
            // Without a ready link nothing is registered, and the request below fails.
            link.listeners(service, character).add(listener);
        }
        request(mac, new Request(NOTIFY, service, character, null, listener));
    }

    /**
     * Every listener of the characteristic stops hearing it at once.
     */
    public static void disableNotify(String mac, UUID service, UUID character, CloseNotifyCallback callback) {
        Link link = links.get(mac);
        if (link != null && link.ready) {
            link.listeners(service, character).clear();
        }
        request(mac, new Request(UNNOTIFY, service, character, null, callback));
    }

    /**
     * Drops the lock's requests that are still waiting, without calling them back; the running
     * one finishes and later requests run as usual. type 0 is every kind, the only one callers use.
     */
    public static void clearRequest(String mac, int type) {
        Link link = links.get(mac);
        if (link != null) {
            // The running request is held in current, not in the queue, so it is left alone.
            link.queue.clear();
        }
    }

    /**
     * Without a ready link the request is not run: it is posted with its status still -1, so the
     * callback comes later on the main thread, never inside the caller's own call. Otherwise it
     * joins the queue and starts at once if nothing is running.
     */
    private static void request(String mac, Request request) {
        Link link = links.get(mac);
        if (link == null || !link.ready) {
            new Handler(Looper.getMainLooper()).post(request);
            return;
        }
        link.queue.add(request);
        link.next();
    }

    /**
     * One GATT request and, once it has run, its status (and value read), which run() reports.
     */
    private static class Request implements Runnable {
        final int type;
        final UUID service;
        final UUID character;
        final byte[] data;
        /**
         * One of WriteCallback, ReadResponseListener, ResponseListener or CloseNotifyCallback,
         * matching type; run casts it by type.
         */
        final Object callback;
        /**
         * Stays -1 unless done records a result, so a request that fails without running reports
         * -1.
         */
        int status = REQUEST_FAILED;
        /**
         * Set only when a read finishes; null otherwise.
         */
        byte[] value;

        Request(int type, UUID service, UUID character, byte[] data, Object callback) {
            this.type = type;
            this.service = service;
            this.character = character;
            this.data = data;
            this.callback = callback;
        }

        /**
         * Issues the GATT call and returns whether the platform accepted it; false makes next
         * report a failure right away.
         */
        boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            if (type == WRITE) {
                // The default write type asks the lock for a response, and the resulting
                // onCharacteristicWrite is what ends the request.
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                c.setValue(data);
                return gatt.writeCharacteristic(c);
            }
            if (type == READ) {
                return gatt.readCharacteristic(c);
            }
            BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
            // Local delivery is switched first; the descriptor write then tells the lock, and its
            // onDescriptorWrite ends the request.
            if (d == null || !gatt.setCharacteristicNotification(c, type == NOTIFY)) {
                return false;
            }
            if (type == UNNOTIFY) {
                d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }
            return gatt.writeDescriptor(d);
        }

        @Override
        public void run() {
            if (type == WRITE) {
                ((WriteCallback) callback).onStatus(status);
            } else if (type == READ) {
                ((ReadResponseListener) callback).onResponse(status, value);
            } else if (type == NOTIFY) {
                ((ResponseListener) callback).onResponse(status);
            } else {
                ((CloseNotifyCallback) callback).onStatus(status);
            }
        }
    }

    /**
     * The link to one lock: the connect attempts, then its request queue and notification
     * listeners. GATT callbacks are moved to the main thread and ignored once their gatt is
     * replaced. run() is the timeout of the connect or discovery attempt under way.
     */
    private static class Link extends BluetoothGattCallback implements Runnable {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context;
        final BluetoothDevice device;
        final BleConnectOptions options;
        /**
         * The connect callback, set to null once it is answered so it is never called twice.
         */
        BleConnectResponse response;
        /**
         * Attempts made so far, checked against the options by retry. discoverTries is not reset
         * on reconnect, so discovery attempts count across all connections of the link.
         */
        int connectTries;
        int discoverTries;
        /**
         * linked: the current gatt reported connected; ready: its services are discovered and
         * requests may be queued.
         */
        boolean linked;
        boolean ready;
        /**
         * Every callback is checked against this; it is null once the gatt is closed, so all later
         * callbacks are dropped.
         */
        BluetoothGatt gatt;
        final LinkedList<Request> queue = new LinkedList<>();
        /**
         * The request waiting for its GATT callback; at most one runs at a time.
         */
        Request current;
        /**
         * Keyed by the list [service, characteristic]; Arrays.asList compares by elements, so a
         * new key built from the same UUIDs finds the same set.
         */
        final Map<List<UUID>, Set<ResponseListener>> listeners = new HashMap<>();

        Link(Context context, BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.context = context;
            this.device = device;
            this.options = options;
            this.response = response;
        }

        /**
         * Creates an empty set on first use, so callers always get a live set they can add to or
         * clear.
         */
        Set<ResponseListener> listeners(UUID service, UUID character) {
            List<UUID> key = Arrays.asList(service, character);
            if (!listeners.containsKey(key)) {
                listeners.put(key, new LinkedHashSet<ResponseListener>());
            }
            return listeners.get(key);
        }

        void connect() {
            connectTries++;
            // Arms this link's timeout before connecting; autoConnect false makes it a direct
            // attempt that the timeout can cut short.
            handler.postDelayed(this, options.getConnectTimeout());
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void discover() {
            discoverTries++;
            handler.postDelayed(this, options.getServiceDiscoverTimeout());
            // A refused discovery fails the attempt at once, which also cancels the timeout just
            // posted.
            if (!gatt.discoverServices()) {
                retry(REQUEST_FAILED);
            }
        }

        @Override
        public void run() {
            retry(REQUEST_TIMEDOUT);
        }

        /**
         * The attempt under way failed with code: try again while attempts are left, else give up.
         */
        void retry(int code) {
            // Cancelling the timeout first keeps one attempt from being failed twice when the
            // timeout and a callback both arrive.
            handler.removeCallbacks(this);
            if (!linked) {
                closeGatt();
                // With connectRetry 3, the third failure finds 3 < 3 false and gives up; with 0,
                // the first failure gives up.
                if (connectTries < options.getConnectRetry()) {
                    connect();
                    return;
                }
            } else if (discoverTries < options.getServiceDiscoverRetry()) {
                discover();
                return;
            }
            close(code);
        }

        void closeGatt() {
            // gatt is cleared before the old one is closed, so any callback it still delivers
            // fails the from != gatt check.
            BluetoothGatt closing = gatt;
            gatt = null;
            if (closing != null) {
                closing.disconnect();
                closing.close();
            }
        }

        /**
         * Ends the link: an unanswered connect gets code, running and waiting requests get -1.
         */
        void close(int code) {
            // Removes the entry only while it still maps to this link, so a superseded link cannot
            // drop its replacement.
            if (links.get(device.getAddress()) == this) {
                links.remove(device.getAddress());
            }
            handler.removeCallbacks(this);
            ready = false;
            closeGatt();
            if (current != null) {
                // The running request goes back to the front so that failures are reported in call
                // order.
                queue.addFirst(current);
                current = null;
            }
            for (Request request : queue) {
                // Each is posted with status -1, so these callbacks run after close returns, while
                // the connect response below is called directly.
                handler.post(request);
            }
            queue.clear();
            if (response != null) {
                // response is cleared before the call, so a second close, even one made from
                // inside the callback, answers nothing more.
                BleConnectResponse unanswered = response;
                response = null;
                unanswered.onResponse(code, null);
            }
        }

        void next() {
            // Keeps one request in flight; done calls next again when the running one ends.
            if (current != null || queue.isEmpty()) {
                return;
            }
            current = queue.poll();
            BluetoothGattService service = gatt.getService(current.service);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(current.character);
            // A missing service or characteristic, or a call the platform refuses, goes through
            // done as a GATT failure, so even this failure reaches the caller on a later turn of
            // the main thread.
            if (c == null || !current.start(gatt, c)) {
                done(gatt, BluetoothGatt.GATT_FAILURE, null);
            }
        }

        /**
         * Reports the running request and starts the next one.
         */
        void done(final BluetoothGatt from, final int status, final byte[] value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped when the gatt was replaced or closed, or when nothing is running
                    // because close already failed it.
                    if (from != gatt || current == null) {
                        return;
                    }
                    Request finished = current;
                    // current is cleared before the callback, so a request the callback queues
                    // starts at once from request(); the next() below then finds it running and
                    // returns.
                    current = null;
                    // Any non-success status, including the GATT_FAILURE from next, becomes -1.
                    finished.status = status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED;
                    finished.value = value;
                    finished.run();
                    next();
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt from, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (from != gatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        // The linked guard ignores a repeated connected report, so discovery
                        // starts once per connection; the connect timeout is cancelled and
                        // discover arms its own.
                        if (!linked) {
                            linked = true;
                            handler.removeCallbacks(Link.this);
                            discover();
                        }
                    } else if (ready) {
                        // A drop after ready ends the link with no reconnect, and pending requests
                        // fail with -1.
                        close(REQUEST_FAILED);
                    } else {
                        // A drop or error before ready, even during discovery, goes back to
                        // connecting: with linked false, retry closes the gatt and reconnects
                        // while connect attempts remain.
                        linked = false;
                        retry(REQUEST_FAILED);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt from, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ready guard keeps a repeated discovery report from answering the connect
                    // response again.
                    if (from != gatt || ready) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        retry(REQUEST_FAILED);
                        return;
                    }
                    handler.removeCallbacks(Link.this);
                    ready = true;
                    BleConnectResponse answered = response;
                    response = null;
                    answered.onResponse(REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic c, int status) {
            done(from, status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic c, int status) {
            done(from, status, c.getValue());
        }

        /**
         * The overload with a value parameter is the one newer platform levels call; both end the
         * running read with the value read.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic c, byte[] value, int status) {
            done(from, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor d, int status) {
            done(from, status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic c) {
            // The value is taken now, before posting, so a later change to the characteristic
            // cannot alter what listeners receive.
            onCharacteristicChanged(from, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt from, BluetoothGattCharacteristic c, final byte[] value) {
            final UUID service = c.getService().getUuid();
            final UUID character = c.getUuid();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (from != gatt) {
                        return;
                    }
                    // Only listeners of this exact service and characteristic pair are told; a
                    // notification nobody listens to leaves an empty set in the map.
                    Set<ResponseListener> hearing = listeners(service, character);
                    // Iterates a copy so a listener may add or remove listeners during onNotify;
                    // the contains check skips one removed earlier in the same round, for example
                    // by disableNotify.
                    for (ResponseListener listener : new ArrayList<>(hearing)) {
                        if (hearing.contains(listener)) {
                            listener.onNotify(service, character, value);
                        }
                    }
                }
            });
        }
    }
}
