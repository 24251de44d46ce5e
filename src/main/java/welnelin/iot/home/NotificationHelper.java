/*
 * Posts an auto-cancelling notification with the given title and text that opens an activity of
 * another package when tapped. On Android O and later it first creates a high-importance channel
 * with red lights and a vibration pattern, and points the builder at that channel before posting.
 */
package welnelin.iot.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public  class NotificationHelper {
    private static long timeoutMillis = 100;
    public static void showNotification(Context context, String titleNotification, String descriptionNotification){
        Log.w("NotificationControl", "Show notification..");

        Intent intentNotification = new Intent();
        intentNotification.setClassName("smart.zenromex", "vn.welnelin.MainActivity");
        // The request code is the current time truncated to int, so successive calls get different
        // codes instead of sharing one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentNotification, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(titleNotification)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setContentText(descriptionNotification)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId("notificationChannel")
                .setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("ZenroMexChannel", "Padlock Notification",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(
                    new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Replaces the channel id set on the builder above so the notification goes to the
            // channel created here.
            builder.setChannelId("ZenroMexChannel");
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The fixed id 232 means each call replaces the notification posted by the previous call
        // instead of adding another.
        mNotificationManager.notify(232, builder.build());
    }
}
