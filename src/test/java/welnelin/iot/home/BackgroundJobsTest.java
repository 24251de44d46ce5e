/*
 * Checks three background jobs against Robolectric shadows. The quick-action service logs the
 * action it was started with. The background-location module starts a foreground service that
 * schedules an alarm and polls a headless JS task once a minute until it is stopped. A push data
 * message plays a sound at full music volume and restores the volume afterwards. The tests observe
 * each job only through the services it starts, the alarms it schedules, the logs it writes and
 * the volume it sets.
 */
package welnelin.iot.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welnelin.iot.home.AppHost.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 9 and 13: the log service, background location, the push message bell. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Test
    public void quickActionLogServiceLogsItsAction() {
        DeviceQuickActionService service = Robolectric.buildService(DeviceQuickActionService.class,
                new Intent("lock")).create().startCommand(0, 1).get();
        // The service works on its own looper, so that looper has to be idled before the log entry
        // exists.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertEquals("onReceive in Service:lock", ShadowLog.getLogsForTag("Widget").get(0).msg);
    }

    @Test
    public void backgroundLocationPollsHeadlessTaskUntilStopped() {
        LocationBackgroundModule location = (LocationBackgroundModule) AppHost.startReactNative().getModule("BackgroundLocation");
        // Here 60000 is the poll interval in milliseconds.
        location.startService(60000);
        Intent start = shadowOf(app()).getNextStartedService();
        ServiceController<MyTaskService> task = Robolectric.buildService(MyTaskService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(task.get()).getLastForegroundNotification();
        assertEquals("Location service", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("vn.welnelin.MainActivity", app().getPackageManager()
                .resolveActivity(shadowOf(shown.contentIntent).getSavedIntent(), 0).activityInfo.name);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // The foreground service schedules an alarm aimed at Alarm.
        assertEquals(Alarm.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The first poll has already been started, as a MyTaskEventService intent.
        Intent event = shadowOf(app()).getNextStartedService();
        HeadlessJsTaskConfig config = Robolectric.buildService(MyTaskEventService.class, event).get()
                .getTaskConfig(event.putExtra("at", "home"));
        assertEquals("BackgroundLocation", ReflectionHelpers.callInstanceMethod(config, "getTaskKey"));
        assertEquals("home", ReflectionHelpers.<ReadableMap>callInstanceMethod(config, "getData").getString("at"));
        // The headless task is given 5000 ms to run.
        assertEquals(5000L, (long) ReflectionHelpers.callInstanceMethod(config, "getTimeout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After one minute, the next poll has been started.
        assertEquals(MyTaskEventService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // starting again, as a new interval does, keeps a single poll: now, then once a minute
        task.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        int polls = 0;
        while (shadowOf(app()).getNextStartedService() != null) polls++;
        assertEquals(2, polls);

        location.stopService();
        assertEquals(MyTaskService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        task.destroy();
        // After destroy, two idle minutes produce no further poll and leave no alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pushDataMessageRingsBellAtFullVolumeThenRestoresIt() {
        List<MediaPlayer> players = AppHost.players();
        AudioManager audio = app().getSystemService(AudioManager.class);
        // Volume 3 is the level that has to come back once the bell ends.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        NotificationTransferer push = Robolectric.buildService(NotificationTransferer.class).get();

        push.onMessageReceived(new RemoteMessage.Builder("server").addData("event", "unlock").build());
        assertTrue(players.get(0).isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Idling a minute outlasts the player's 30 s of sound, so playback ends, the player is
        // released and the volume is restored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        push.onNewToken("tok");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("FbNotiService");
        // Only the newest entry under the tag is checked.
        assertEquals("Refreshed token: tok", log.get(log.size() - 1).msg);
    }
}
