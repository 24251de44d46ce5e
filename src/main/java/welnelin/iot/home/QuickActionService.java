/*
 * Runs a single lock or unlock of a Bluetooth lock in the background and reports progress to
 * DeviceWidgetProvider through status broadcasts. onStartCommand reads the MAC, hex key strings
 * and action from the intent. With key data and a lock or unlock action it scans; otherwise it
 * stores the request in preferences and launches the main app when the service is destroyed. The
 * steps chain through callbacks: a scan match calls connectToDevice, a successful connect starts
 * validation, and validation success runs runOperation, which builds the key and enqueues one
 * LockOperation. Failures in permission, Bluetooth, search, connection, validation or the
 * operation, and the operation's success, call disconnectAndStop and broadcast a status, so one
 * command makes one attempt.
 */
package welnelin.iot.home;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zenromex.smart.bluetooth.BleClient;
import com.zenromex.smart.bluetooth.connect.options.BleConnectOptions;
import com.zenromex.smart.bluetooth.connect.response.BleConnectResponse;
import com.zenromex.smart.bluetooth.model.BleGattProfile;
import com.zenromex.smart.bluetooth.search.SearchRequest;
import com.zenromex.smart.bluetooth.search.SearchResult;
import com.zenromex.smart.model.AckKeyModel;
import com.zenromex.smart.model.DeviceInfo;
import com.zenromex.smart.model.device.Device;
import com.zenromex.smart.operation.BaseOperation;
import com.zenromex.smart.operation.LockOperation;
import com.zenromex.smart.operation.exceptions.OperationException;

import scan.SearchResponse;
import listener.ValidationListener;

public class QuickActionService extends Service {
    private static final String LOG_TAG = "QAService";
    /**
     * Broadcast action that DeviceWidgetProvider receives for each status update this service
     * sends.
     */
    public static final String ACTION_UPDATE_STATUS = "UpdateStatusAction";
    /**
     * Preferences file holding the language setting read in onCreate and the requests stored when
     * no scan is run.
     */
    public static final String PREFS_NAME = "QuickActionKey";
    private static final boolean DEBUG = true;
    private BleClient bleManager;
    private Device device;
    /**
     * Set when a request is handed to the main app; onDestroy then launches that app once and
     * clears the flag.
     */
    private boolean shouldStartMain = false;
    /**
     * 0 for lock, 1 for unlock, 2 for any other intent action; validation success unlocks only for
     * 1 and locks for every other value.
     */
    private int action = 0;
    /**
     * Set when the target MAC is seen, so onSearchStopped reports Not found only if the scan ended
     * without a match.
     */
    private boolean deviceFound = false;
    /**
     * Any value other than vi makes the status and notification texts English.
     */
    private String language = "vi";

    private String byteToHex(byte b) {
        char[] hexDigit = {
                Character.forDigit((b >> 4) & 0x0F, 16),
                Character.forDigit(b & 0x0F, 16)
        };
        return new String(hexDigit);
    }

    /**
     * Hex key string from the data extra; a non-empty value is what makes onStartCommand scan
     * instead of hand off.
     */
    private String data;
    /**
     * Hex key string from the data_shared extra, turned into an AckKeyModel key only when no
     * DeviceInfo key is built.
     */
    private String sharedData;
    private String keyName;
    /**
     * Narrowed to short when set on a key, so values outside the short range wrap: 40000 becomes
     * 40000 - 65536 = -25536.
     */
    private int keyId;

    /**
     * Built by runOperation from data and cleared by each onStartCommand.
     */
    private DeviceInfo keyData;

    /**
     * Runs after the connected device passes validation: it tells the widget it is connected, then
     * runs the lock or unlock chosen by action.
     */
    private final ValidationListener validationCallback = new ValidationListener() {
        @Override
        public void onSuccess() {
            Log.i(LOG_TAG, "Connect standby");
            try {
                Intent mIntent = new Intent(QuickActionService.this, DeviceWidgetProvider.class);
                mIntent.setAction(ACTION_UPDATE_STATUS);
                // Only a msg extra is sent here, with no status extra.
                mIntent.putExtra("msg", "Connected!");
                PendingIntent mPendingIntent = PendingIntent.getBroadcast(QuickActionService.this, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("Widget", "Error widgetTrial()=" + e.toString());
            }
            if (action == 1) unlockDevice();
            else lockDevice();
        }

        @Override
        public void onFailure() {
            Log.e(LOG_TAG, "Connect error, validate failed");
            broadcastStatus(1, language.equals("vi") ? "Xác nhận kết nối lỗi" : "Validate connect failed");
            disconnectAndStop();
        }
    };

    /**
     * Code 0 means the connection succeeded; the device must still pass startValidation before any
     * operation runs.
     */
    private final BleConnectResponse connectResponseCallback = new BleConnectResponse() {
        @Override
        public void onResponse(int code, BleGattProfile data) {
            if (code != 0) {
                Log.e(LOG_TAG, "Connect request failed");
                disconnectAndStop();
                broadcastStatus(1, language.equals("vi") ? "Kết nối lỗi" : "Connect failed");
            } else {
                device.startValidation(bleManager, validationCallback);
            }
        }
    };

    private boolean cancelled = false;

    /**
     * Builds the key from the intent's hex strings and enqueues one LockOperation. onStartCommand
     * clears keyData, so each command builds the key from its own data.
     */
    private void runOperation(app.lock.command.LockOperation operation) {
        if (cancelled) {
            disconnectAndStop();
            broadcastStatus(0, "");
            return;
        }
        AckKeyModel adminKey = null;

        // On the path from onStartCommand keyData was just cleared and data is non-empty, so this
        // branch builds a DeviceInfo key; the shared-key branch runs only when keyData is already
        // set or data is empty.
        if (keyData == null && !TextUtils.isEmpty(data)) {
            byte[] keyBytes = hexToBytes(data);
            keyData = new DeviceInfo(keyBytes, keyName, device.getMac());
            keyData.setKeyId((short) keyId);
            Log.e(LOG_TAG, "INIT......");
        } else {
            if (!TextUtils.isEmpty(sharedData)) {
                byte[] sKeyBytes = hexToBytes(sharedData);
                adminKey = new AckKeyModel(sKeyBytes, device.getMac());
                adminKey.setKeyId((short) keyId);
            }
        }

        // Passes the DeviceInfo key when present, else adminKey, which stays null if sharedData is
        // empty as well.
        BaseOperation lockOperation = new LockOperation(this, device, operation, false,
                keyData != null ? keyData : adminKey,
                new LockOperation.LockOperationListener() {

                    @Override
                    public void onError(OperationException e) {
                        Log.e(LOG_TAG, operation + " error：" + e.toString());
                        disconnectAndStop();
                        broadcastStatus(1, e.toString());
                    }

                    @Override
                    public void onOpened() {
                        Log.i(LOG_TAG, "onOpen");
                    }

                    @Override
                    public void onUnlocked() {
                        Log.i(LOG_TAG, "onLock");
                    }

                    @Override
                    public void onLocked() {
                        Log.i(LOG_TAG, "onUnlock");
                    }

                    @Override
                    public void onOperating() {
                        Log.i(LOG_TAG, "operating");
                    }

                    @Override
                    public void onMonitored() {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onStart() {
                        // In Vietnamese the start text is generic, while the English text names
                        // the operation.
                        broadcastStatus(0, language.equals("vi") ? "Đang thực hiện.." : "Start to " + operation);
                    }

                    @Override
                    public void onSuccess() {
                        Log.e(LOG_TAG, operation + " successfully!");
                        disconnectAndStop();
                        // The Vietnamese text picks the unlock or lock wording by comparing the
                        // operation's string form with Unlock.
                        broadcastStatus(0, language.equals("vi") ? (operation.toString().equals("Unlock") ? "Mở khóa" : "Đóng khóa") + " thành công" : operation + " successfully");
                    }
                });

        lockOperation.enqueue();
    }

    /**
     * Always returns 16 bytes decoded from the first 32 hex characters; a null, "null" or
     * "undefined" input returns a zeroed array instead. A shorter string makes substring throw,
     * extra characters are ignored, and a non-hex pair makes parseInt throw NumberFormatException.
     * Example: a string starting "0aff" gives array[0] = 10 and array[1] = -1.
     */
    private static byte[] hexToBytes(String hexString) {
        byte[] array = new byte[16];
        if (hexString == null || (hexString.equalsIgnoreCase("null") || hexString.equalsIgnoreCase("undefined"))) {
            Log.e(LOG_TAG, "CANNOT CONVERT KEY NULL...");
            return array;
        }
        for (int i = 0; i < 16; i++) {
            int offset = i * 2;
            array[i] = parseHexByte(hexString.substring(offset, offset + 2));
        }
        return array;
    }

    /**
     * Maps two hex digits to a signed byte: values 0x80 to 0xFF are shifted down by 256, so "ff"
     * gives 255 - 256 = -1 and "80" gives 128 - 256 = -128.
     */
    private static byte parseHexByte(String hex) {
        int value = Integer.parseInt(hex, 16);
        if (value >= Integer.parseInt("80", 16))
            value += -1 - Integer.parseInt("FF", 16);
        return (byte) value;
    }

    private void lockDevice() {
        runOperation(app.lock.command.LockOperation.Lock);
    }

    /**
     * Checks device for null because failures before a scan match, such as a missing permission or
     * Bluetooth being off, reach here with no device set.
     */
    private void disconnectAndStop() {
        if (device != null) {
            bleManager.disconnect(device.getMac());
            device = null;
        }
        stopSelf();
    }

    /**
     * Status 0 is used for progress and success and 1 for failures. FLAG_CANCEL_CURRENT with
     * request code 0 replaces any earlier pending broadcast, so the widget receives this call's
     * extras.
     */
    private void broadcastStatus(int code, String msg) {
        try {
            Intent mIntent = new Intent(QuickActionService.this, DeviceWidgetProvider.class);
            mIntent.setAction(ACTION_UPDATE_STATUS);
            mIntent.putExtra("msg", msg);
            mIntent.putExtra("status", code);
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(QuickActionService.this, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("Widget", "Error widgetTrial()=" + e.toString());
        }
    }

    private void unlockDevice() {
        runOperation(app.lock.command.LockOperation.Unlock);
    }

    public QuickActionService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(LOG_TAG, "onCreate");
        // The language is read once per service instance, so a later change applies only after the
        // service is created again.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        language = settings.getString("language", "vi");
        // On Android O and later a minimal-importance channel is created and the service moves to
        // the foreground with a notification in the chosen language.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ZenroMex_WidgetAction";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel for widget operation",
                    NotificationManager.IMPORTANCE_MIN);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("ZenroMex")
                    .setContentText(language.equals("vi") ? "Đang đóng mở khóa.." : "Lock operating..")
                    .build();

            startForeground(1, notification);
        }

        // Created here and used by the scan, connect, validation and disconnect steps for the life
        // of the service.
        bleManager = new BleClient(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroyService");
        // Set only by the hand-off branch of onStartCommand, so the main app is started after the
        // service has stopped.
        if (shouldStartMain) {
            shouldStartMain = false;
            String packageName = "smart.zenromex";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            Log.e(LOG_TAG, "call start main application");
            if (launchIntent != null) startActivity(launchIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "onStart command");
        // A sticky restart can deliver a null intent. There is no work then, so the service stops.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return Service.START_STICKY;
        }
        Log.e(LOG_TAG, "Handle command");
        String action = intent.getAction();
        // Missing extras fall back to empty strings and 0.
        String macAddress = intent.getExtras().getString("MAC_ADDR", "");
        data = intent.getExtras().getString("data", "");
        sharedData = intent.getExtras().getString("data_shared", "");
        keyData = null;
        this.action = action.equals("lock") ? 0 : (action.equals("unlock") ? 1 : 2);
        int deviceType = intent.getExtras().getInt("type", 0);
        keyId = intent.getExtras().getInt("keyid", 0);
        String deviceName = intent.getExtras().getString("DEVICE_NAME", "");
        keyName = intent.getExtras().getString("keyName", "");

        // Key material is masked so it never reaches the log
        Log.e(LOG_TAG, "Mac:" + macAddress + ",action:" + this.action + " for device:" + deviceName
                + ",data:" + (data.isEmpty() ? "" : "***") + ",data_shared" + (sharedData.isEmpty() ? "" : "***") + ",keyName:" + keyName + ",keyId:" + keyId + ",type:" + deviceType);
        // Only lock or unlock with key data scans; action 2, or any request without data, is
        // stored for the main app.
        if (!data.isEmpty() && this.action < 2) {
            broadcastStatus(0, language.equals("vi") ? "Đang tìm.." : "Scanning..");
            scanAndConnect(macAddress);
        } else {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Each value is committed synchronously in its own edit, under the keys name, mac,
            // action and type.
            settings.edit().putString("name", deviceName).commit();
            settings.edit().putString("mac", macAddress).commit();
            settings.edit().putInt("action", this.action).commit();
            settings.edit().putInt("type", deviceType).commit();

            //redirect main activity
            shouldStartMain = true;
            stopSelf();
        }
        return Service.START_STICKY;
    }

    public void connectToDevice() {
        // Allows 3 connect retries with a 5000 ms timeout and 3 service-discovery retries with a
        // 10000 ms timeout; device must already be set by a scan match.
        final BleConnectOptions options = new BleConnectOptions.ConnectOptionsBuilder()
                .setConnectRetry(3)
                .setConnectTimeout(5000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(10000)
                .build();
        bleManager.connect(device.getMac(), options, connectResponseCallback);
    }

    public void scanAndConnect(String mac) {
        Log.i(LOG_TAG, "call scan and connect lock device");
        // Reset so a scan started by a new command does not inherit an earlier match.
        deviceFound = false;
        // Without coarse location permission, or with Bluetooth off, the service stops and reports
        // failure before any scan starts.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Permission ACCESS_COARSE_LOCATION not granted");
            disconnectAndStop();
            broadcastStatus(1, language.equals("vi") ? "Cần quyền vị trí để tìm thiết bị" : "Location permission not granted");
            return;
        }
        if (!bleManager.isBluetoothOpened()) {
            Log.e(LOG_TAG, "Bluetooth not turned on");
            disconnectAndStop();
            broadcastStatus(1, language.equals("vi") ? "Bluetooth đang bị tắt" : "Bluetooth off");
            return;
        }

        // Stops any scan still running from an earlier command before a new one starts.
        bleManager.stopSearch();
        // The scan lasts 5000 ms; onSearchStopped then reports Not found unless a match has set
        // deviceFound.
        final SearchRequest request = new SearchRequest.Builder()
                .setDuration(5000)
                .build();
        bleManager.search(request, new SearchResponse() {
            @Override
            public void onDeviceFound(SearchResult result) {
                Log.e(LOG_TAG, "FA Device.");
                Device chosen = new Device(result);
                // Results rejected by isZenroMexDevice are ignored before the MAC check.
                if (!chosen.isZenroMexDevice()) {
                    return;
                }
                // The MAC comparison is exact and case-sensitive, so the MAC_ADDR extra must match
                // the form getMac returns.
                if (chosen.getMac().equals(mac)) {
                    device = chosen;
                    bleManager.stopSearch();
                    deviceFound = true;
                    Log.e(LOG_TAG, "Pass a device for connect ..");
                    connectToDevice();
                }
            }

            @Override
            public void onSearchStarted() {
                Log.e(LOG_TAG, "Scan started");
            }

            @Override
            public void onSearchStopped() {
                Log.e(LOG_TAG, "onSearchStopped");
                if (!deviceFound) {
                    disconnectAndStop();
                    broadcastStatus(1, language.equals("vi") ? "Không tìm thấy" : "Not found");
                }
            }

            @Override
            public void onSearchCanceled() {
                Log.w(LOG_TAG, "Search bluetooth canceled");
            }
        });
    }

}
