/*
 * Bridges JS calls and the app's own receivers to one Bluetooth lock. scanAndOperator scans for
 * the MAC, and connect links and validates the lock, then stores it in device. unlockLock and
 * lockDevice build a credential and queue a LockOperation on that device, and result reports the
 * outcome to both the JS promise and the stored callback. disconnect clears device, and
 * findPhoneRegisterSelfHandler needs it to be set. All this state belongs to one instance, reached
 * from elsewhere through getInstance.
 */
package welnelin.iot.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.BleConnectResponse;
import com.zenromex.smart.bluetooth.connect.response.ResponseListener;
import com.zenromex.smart.bluetooth.model.BleGattProfile;
import com.zenromex.smart.bluetooth.search.SearchRequest;
import com.zenromex.smart.bluetooth.search.SearchResult;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.Credential;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.LockOperation;
import com.zenromex.smart.operation.exceptions.OperationException;
import com.zenromex.smart.profiles.Profile;

import java.util.UUID;

import app.util.ByteUtils;
import listener.ValidationListener;
import scan.SearchResponse;

/**
 * The app's React Native module: connects to one lock at a time and locks or unlocks it, for JS
 * and for the app's own receivers, which reach it through getInstance().
 * <p>
 * Settings the main app keeps in the QuickActionKey preferences (beside DEVICES and language):
 * "keep_connect_info", the keep-connect JSON {antilose_mac, find_phone_mac, device_name}, and
 * "enable_ringtone_unlock_remote", whether a remote unlock rings the phone.
 */
public class ZenroMexModule extends ReactContextBaseJavaModule {
    public static final String PREFS_NAME = "QuickActionKey";
    public static final String KEEP_CONNECT_INFO_KEY = "keep_connect_info";
    public static final String RINGTONE_UNLOCK_REMOTE_KEY = "enable_ringtone_unlock_remote";

    /**
     * Set by the constructor, so if React Native builds another module, the newest one wins.
     */
    private static ZenroMexModule instance = null;

    private final BleClient bleClient;
    /**
     * The lock that last passed validation; lock, unlock and find-phone act on it.
     */
    private Device device;
    /**
     * Set by scanAndOperator and kept, so the results of the operations that follow reach it.
     */
    private ConnectCallback callback;

    /**
     * Callback on the receiver side: onConnected or onError ends a scanAndOperator call, and
     * onResult reports each lock or unlock that follows.
     */
    public interface ConnectCallback {
        void onConnected();

        void onError(String msg);

        void onResult(boolean status, String msg);
    }

    public ZenroMexModule(ReactApplicationContext reactContext) {
        super(reactContext);
        bleClient = new BleClient(reactContext);
        instance = this;
    }

    /**
     * The module React Native created, or null before that.
     */
    public static ZenroMexModule getInstance() {
        return instance;
    }

    @Override
    public String getName() {
        return "ZenroMexModule";
    }

    private SharedPreferences settings() {
        return getReactApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getKeepConnectInfo() {
        // Null when the main app has saved no keep-connect info.
        return settings().getString(KEEP_CONNECT_INFO_KEY, null);
    }

    public boolean getEnableRingtoneUnlockRemote() {
        // False when the setting was never saved.
        return settings().getBoolean(RINGTONE_UNLOCK_REMOTE_KEY, false);
    }

    public boolean isConnected(String mac) {
        // All three must hold: a validated device, the same MAC, and a live link. A lock whose
        // link dropped fails here even though device still points at it.
        return device != null && device.getMac().equals(mac) && BleClient.isConnected(mac);
    }

    /**
     * Scans 5 s for the lock with this MAC, connects and validates it, then reports onConnected,
     * or onError when Bluetooth is off, the lock is not found, or connecting or validation fails.
     */
    public void scanAndOperator(String mac, ConnectCallback callback) {
        // Stored before the Bluetooth check, so even a call that fails at once replaces the
        // earlier receiver for later results.
        this.callback = callback;
        if (!bleClient.isBluetoothOpened()) {
            callback.onError("Bluetooth off");
            return;
        }
        // Stops any scan still running so that only this request's results arrive.
        bleClient.stopSearch();
        bleClient.search(new SearchRequest.Builder().setDuration(5000).build(), new SearchResponse() {
            // Guards against a later report of the lock starting a second connect, and keeps
            // onSearchStopped from reporting Not found once a match exists.
            private boolean found = false;

            @Override
            public void onDeviceFound(SearchResult result) {
                Device chosen = new Device(result);
                // Each advertisement is wrapped in a Device first; only a lock that
                // isZenroMexDevice accepts and whose MAC matches is used.
                if (found || !chosen.isZenroMexDevice() || !chosen.getMac().equals(mac)) {
                    return;
                }
                found = true;
                // Stopping early ends the scan as canceled, so onSearchStopped does not run for
                // the matched lock.
                bleClient.stopSearch();
                connect(chosen, callback);
            }

            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchStopped() {
                // Runs when the 5000 ms scan ends by itself; with no match, the receiver gets Not
                // found.
                if (!found) {
                    callback.onError("Not found");
                }
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

    private void connect(Device chosen, ConnectCallback callback) {
        // Three tries of 5000 ms for the link and three of 10000 ms for service discovery, so a
        // lock that never answers is given up after about 3 × 5000 = 15000 ms of connect attempts.
        BleConnectOptions options = new BleConnectOptions.ConnectOptionsBuilder()
                .setConnectRetry(3)
                .setConnectTimeout(5000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(10000)
                .build();
        bleClient.connect(chosen.getMac(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                // Any non-zero code ends here with the code in the message, and device stays on
                // whichever lock it held before.
                if (code != 0) {
                    callback.onError("Connect failed: " + code);
                    return;
                }
                // A link alone is not enough: the lock must pass startValidation before it becomes
                // device.
                chosen.startValidation(bleClient, new ValidationListener() {
                    @Override
                    public void onSuccess() {
                        device = chosen;
                        callback.onConnected();
                    }

                    @Override
                    public void onFailure() {
                        // Closes the link that failed validation so it is not left open.
                        BleClient.disconnect(chosen.getMac());
                        callback.onError("Validate connect failed");
                    }
                });
            }
        });
    }

    @ReactMethod
    public void unlockLock(String keyName, int keyId, String mac, String data, String sharedData, Promise promise) {
        operate(app.lock.command.LockOperation.Unlock, keyName, keyId, mac, data, sharedData, promise);
    }

    @ReactMethod
    public void lockDevice(String keyName, int keyId, String mac, String data, String sharedData, Promise promise) {
        operate(app.lock.command.LockOperation.Lock, keyName, keyId, mac, data, sharedData, promise);
    }

    /**
     * Runs one LockOperation on the connected lock with the user's key from data or, without it,
     * the admin key from sharedData.
     */
    private void operate(app.lock.command.LockOperation action, String keyName, int keyId, String mac,
                         String data, String sharedData, Promise promise) {
        // Refuses unless this exact MAC is the validated, connected device.
        if (!isConnected(mac)) {
            result(false, "Not connected", promise);
            return;
        }
        // A null or empty data string selects the admin key built from sharedData and named by the
        // MAC. Both strings are hex, decoded by ByteUtils.hexToBytes.
        Credential key = !TextUtils.isEmpty(data) ? new DeviceInfo(ByteUtils.hexToBytes(data), keyName, mac)
                : new AckKeyModel(ByteUtils.hexToBytes(sharedData), mac);
        // The JS int is narrowed to a short: 40000 becomes 40000 - 65536 = -25536, so an id above
        // 32767 reaches the lock as its low 16 bits.
        key.setKeyId((short) keyId);
        // Only onError and onSuccess settle the promise; the progress callbacks are left empty.
        // The operation runs on the stored device, which isConnected has just matched to mac.
        new LockOperation(getReactApplicationContext(), device, action, false, key,
                new LockOperation.LockOperationListener() {
                    @Override
                    public void onError(OperationException e) {
                        result(false, e.toString(), promise);
                    }

                    @Override
                    public void onSuccess() {
                        result(true, action + " successfully", promise);
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onLocked() {
                    }

                    @Override
                    public void onUnlocked() {
                    }

                    @Override
                    public void onMonitored() {
                    }

                    @Override
                    public void onOpened() {
                    }

                    @Override
                    public void onOperating() {
                    }
                }).enqueue();
    }

    /**
     * Reports to both sides. The stored callback gets every result, including those of operations
     * JS started, while a null promise is skipped. Failures reject with code E_OPERATION.
     */
    private void result(boolean status, String msg, Promise promise) {
        if (callback != null) {
            callback.onResult(status, msg);
        }
        if (promise != null) {
            if (status) {
                promise.resolve(msg);
            } else {
                promise.reject("E_OPERATION", msg);
            }
        }
    }

    @ReactMethod
    public void disconnect(String mac, Promise promise) {
        // device is cleared only when it is this connected lock, so disconnecting another MAC
        // keeps the current one. The link is closed either way, and the promise always resolves
        // true.
        if (isConnected(mac)) {
            device = null;
        }
        BleClient.disconnect(mac);
        if (promise != null) {
            promise.resolve(true);
        }
    }

    /**
     * Plays the phone's default ringtone.
     */
    @ReactMethod
    public void playRingtone(Promise promise) {
        // Makes a new player for each call, which releases itself when the ringtone finishes. The
        // promise resolves as soon as playback starts, not when it ends.
        MediaPlayer player = MediaPlayer.create(getReactApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
        if (promise != null) {
            promise.resolve(true);
        }
    }

    /**
     * Listens to the connected lock's status notifications (the characteristic LockStateObserver
     * reads); a notification there is the lock calling for the phone, which then rings.
     */
    public void findPhoneRegisterSelfHandler() {
        // Reads device without a null check, so call this only after a lock has passed validation.
        int mode = device.getDeviceMode();
        // The result of turning notifications on is ignored; every notification that arrives plays
        // the ringtone with no promise.
        BleClient.enableNotify(device.getMac(), Profile.getUUID(16, mode), Profile.getUUID(26, mode), new ResponseListener() {
            @Override
            public void onResponse(int code) {
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                playRingtone(null);
            }
        });
    }
}
