/*
 * Foreground service that, while running, starts the MyTaskEventService headless JS task on a
 * fixed delay and keeps the Alarm receiver's 20-second repeating alarm set. onCreate schedules the
 * alarm once; each onStartCommand may change the interval and restarts the poll loop on the
 * handler; onDestroy stops both.
 */
package welnelin.iot.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.HeadlessJsTaskService;

public class MyTaskService extends Service {

    private static final int NOTIFICATION_ID = 12345;
    private static final String CHANNEL_ID = "BackgroundLocation";
    /**
     * Per instance, so a sticky restart, which delivers a null intent, falls back to this 900000
     * ms default.
     */
    private int intervalMillis = 900000; // 15 mins default
    private Alarm alarm = null;

    /**
     * Channels exist only from API 26; on older versions NotificationCompat ignores the channel
     * id.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "SmartHomeLocation", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Brightnest SmartHome Location agency");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MyTaskService", "MyTaskService on created");
        alarm = new Alarm();
        alarm.scheduleAlarm(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TaskService", "onDestroy");
        handler.removeCallbacks(pollTask);
        if (alarm != null) {
            alarm.cancelAlarm(this);
        }
    }

    /**
     * Created with the looper of the thread that builds the service, the main thread, so pollTask
     * runs there.
     */
    private Handler handler = new Handler();
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            Context context = getApplicationContext();
            Intent myIntent = new Intent(context, MyTaskEventService.class);
            context.startService(myIntent);
            // Keeps the device awake for the headless task just started.
            HeadlessJsTaskService.acquireWakeLockNow(context);
            // Re-posting from inside run is what repeats the poll; removeCallbacks in onDestroy
            // breaks the cycle.
            handler.postDelayed(pollTask, intervalMillis);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.hasExtra("interval")) {
            intervalMillis = intent.getIntExtra("interval", intervalMillis);
            Log.e("TaskService", "Got time interval:" + intervalMillis);
        }
        // post() runs the first poll right away, before the first delay. A repeated start replaces
        // the running loop instead of adding a second one.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
        // Must come before the notification is built so its channel exists on API 26 and above.
        createChannel();
        Intent notificationIntent = new Intent();
        // Tapping the notification opens MainActivity of package smart.zenromex by explicit name.
        notificationIntent.setClassName("smart.zenromex", "vn.welnelin.MainActivity");
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Location service")
                .setContentText("Running...")
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
