/*
 * Repeating AlarmManager broadcast that checks, about every 20 seconds, whether the ZenroMexModule
 * singleton is connected to a saved device address and, if not, starts a reconnect with user
 * notifications. scheduleAlarm and cancelAlarm build the same PendingIntent aimed back at this
 * receiver, so they address one alarm. onReceive reads the saved connection info as JSON from the
 * singleton and holds a partial wake lock while it works.
 */
package welnelin.iot.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends BroadcastReceiver{

    /**
     * This matches the alarm set by scheduleAlarm only because the intent targets the same class
     * and the request code is 0 in both; changing either here would leave the repeating alarm
     * running.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, Alarm.class);

        // The first fire is now, then every 20000 ms, so onReceive runs about every 20 seconds.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm,PendingIntent.FLAG_MUTABLE);

        // RTC does not wake the device up
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20000, pendingIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Prep a wake lock so we don't sleep
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU on while the check runs; each early return and the normal
        // end of the method release it.
        PowerManager.WakeLock wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        // Call module methods via singleton
        ZenroMexModule instance = ZenroMexModule.getInstance();
        if (instance == null) {
            Log.e("BrightnestHome", "EXCEPTION WHEN GETTING instance of main module");
            wl.release();
            return;
        }
        String keepConnectInfo = instance.getKeepConnectInfo();
        if (keepConnectInfo == null) {
            Log.e("BrightnestHome", "Connection info null");
            wl.release();
            return;
        }
        // getString throws JSONException when a key is absent, so antilose_mac, find_phone_mac and
        // device_name must all exist; the catch falls through to the release below.
        try {
            JSONObject info = new JSONObject(keepConnectInfo);
            String mac_keep = info.getString("antilose_mac");
            boolean enableFindPhone = !TextUtils.isEmpty(info.getString("find_phone_mac"));
            final String deviceConnectingName = info.getString("device_name");

            // The find-phone address is the fallback: with antilose_mac "" and find_phone_mac "X",
            // mac_keep becomes "X" and enableFindPhone is true.
            if (TextUtils.isEmpty(mac_keep) && enableFindPhone) {
                mac_keep = info.getString("find_phone_mac");
            }

            Log.w("BrightnestHome", "mac keep " + mac_keep + ", find phone enable " + enableFindPhone);

            if (!TextUtils.isEmpty(mac_keep))  {

                if (!instance.isConnected(mac_keep)) {
                    NotificationHelper.showNotification(context, "BrightnestHome", "Reconnect to " + deviceConnectingName);
                    // Connecting is asynchronous; on success, find-phone handling is registered
                    // only when a find-phone address was saved. These callbacks can run after the
                    // wake lock below has been released.
                    instance.scanAndOperator(mac_keep, new ZenroMexModule.ConnectCallback() {
                        @Override
                        public void onConnected() {
                            Log.e("BrightnestHome", "onConnected");
                            NotificationHelper.showNotification(context, "BrightnestHome", "Connected to " + deviceConnectingName + " succesfully!");
                            if (enableFindPhone) {
                                instance.findPhoneRegisterSelfHandler();
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Log.e("BrightnestHome", "onConnect Error:" + msg);
                            NotificationHelper.showNotification(context, "BrightnestHome", "Connected to " + deviceConnectingName + " error." + msg);
                        }

                        @Override
                        public void onResult(boolean status, String result) {
                            Log.e("BrightnestHome", "onResponse process: status:" + status + ", msg:" + result);
                        }
                    });
                } else {
                    Log.e("BrightnestHome", "Already connected!");
                }
            } else {
                Log.e("BrightnestHome", "No mac keep");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Release the wake lock
        wl.release();
    }
}
