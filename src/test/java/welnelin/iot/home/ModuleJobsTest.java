/*
 * Drives the React Native module the app registers, and the Android entry points that reach the
 * same lock link, under Robolectric. setUp fetches the module from the registry. Each test then
 * prepares a lock through AppHost and fires an activity or broadcast. It idles the main looper so
 * the queued Bluetooth callbacks run, then asserts on logs, notifications, media players or the
 * module's connection state. tearDown closes the link so a connection never carries into the next
 * test.
 */
package welnelin.iot.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welnelin.iot.home.AppHost.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.facebook.react.bridge.NativeModuleRegistry;
import com.lugg.RNCConfig.RNCConfigModule;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.FakeLock;

/** Jobs 6, 10, 11, 12 and 14: what runs through the RN module the app registers. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
    /**
     * The module the registry hands out; tests read its connection state by MAC through it.
     */
    private ZenroMexModule module;

    @Before
    public void setUp() {
        // The cast throws ClassCastException in every test if this name ever maps to a module of
        // another type.
        module = (ZenroMexModule) AppHost.startReactNative().getModule("ZenroMexModule");
    }

    @After
    public void tearDown() {
        // Without this, a link opened in one test could leave isConnected true at the start of the
        // next.
        AppHost.closeLink();
    }

    /** Also lets the SDK's operation queue fall idle, 50 ms after an operation ends. */
    private static void idle() {
        // One simulated second is far past that 50 ms delay, so every posted Bluetooth reply and
        // delayed queue step has run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void appStartRegistersAppModulesWithReactNative() {
        NativeModuleRegistry rn = AppHost.startReactNative();
        // assertSame rather than assertEquals: the registry must hold the very instance the rest
        // of the app reaches through getInstance.
        assertSame(ZenroMexModule.getInstance(), rn.getModule("ZenroMexModule"));
        assertTrue(rn.getModule("BackgroundLocation") instanceof LocationBackgroundModule);
        // The application id reaches JavaScript only through the config module's constants, so it
        // is read from there.
        assertEquals("welnelin.iot.home",
                ((RNCConfigModule) rn.getModule("RNCConfigModule")).getConstants().get("APPLICATION_ID"));
    }

    @Test
    public void trampolineLocksWithKeyAndOtherwiseOpensMainApp() {
        FakeLock lock = AppHost.lockInRange(true, true, new byte[]{14});
        Intent request = new Intent(app(), TransferQuickActionActivity.class).setAction("lock")
                .putExtra("MAC_ADDR", AppHost.MAC).putExtra("data", AppHost.KEY).putExtra("data_shared", AppHost.KEY);
        // isFinishing is already true after create: the activity hands the request on and closes
        // without staying on screen.
        assertTrue(Robolectric.buildActivity(TransferQuickActionActivity.class, request).create().get().isFinishing());
        idle();
        // The response line is the second entry the Transfer tag writes, hence index 1.
        assertEquals("onResponse process: status:true, msg:Lock successfully", ShadowLog.getLogsForTag("Transfer").get(1).msg);
        // A one-shot lock leaves no link open, and its last write must land on characteristic
        // index 31 as FakeLock maps indices to UUIDs.
        assertFalse(module.isConnected(AppHost.MAC));
        assertEquals(lock.uuid(31), lock.writtenTo.get(lock.writtenTo.size() - 1));

        // An empty data extra counts as no key: nothing is written to the lock, the request is
        // saved with action 0 and the main app is opened instead.
        Robolectric.buildActivity(TransferQuickActionActivity.class, request.putExtra("data", "")).create().destroy();
        assertEquals(0, AppHost.prefs().getInt("action", -1));
        assertEquals(new ComponentName("smart.zenromex", "vn.welnelin.MainActivity"),
                shadowOf(app()).getNextStartedActivity().getComponent());
    }

    private static String notification() {
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.get(shown.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    /** The keep-connect lock in range, and the alarm firing. */
    private FakeLock alarmReconnects() {
        // find_phone_mac carries the lock's MAC and antilose_mac is empty; the device name Gate is
        // what the notification text shows once connected.
        AppHost.prefs().edit().putString(ZenroMexModule.KEEP_CONNECT_INFO_KEY,
                "{\"antilose_mac\":\"\",\"find_phone_mac\":\"" + AppHost.MAC + "\",\"device_name\":\"Gate\"}").commit();
        FakeLock lock = AppHost.lockInRange(true, true);
        // The Alarm receiver starts the reconnect; idle lets scan, connect and handshake finish
        // before the caller asserts.
        app().sendBroadcast(new Intent(app(), Alarm.class));
        idle();
        return lock;
    }

    @Test
    public void keepConnectAlarmReconnectsLockThatIsNotConnected() {
        FakeLock lock = alarmReconnects();
        assertTrue(module.isConnected(AppHost.MAC));
        assertEquals("Connected to Gate succesfully!", notification());

        // A second alarm while the link is up must not connect again; it only writes Already
        // connected! to the log.
        app().sendBroadcast(new Intent(app(), Alarm.class));
        idle();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("BrightnestHome");
        assertEquals("Already connected!", log.get(log.size() - 1).msg);

        // the lock drops the link: the next alarm connects it again
        List<BluetoothGatt> links = shadowOf(lock.device).getBluetoothGatts();
        // Reports the first GATT link as dropped by the remote side; the module must then report
        // the MAC as not connected.
        shadowOf(links.get(0)).notifyDisconnection(AppHost.MAC);
        idle();
        assertFalse(module.isConnected(AppHost.MAC));
        alarmReconnects();
        assertTrue(module.isConnected(AppHost.MAC));
        // Two GATT objects on the device show the reconnect opened a new link instead of reusing
        // the dropped one.
        assertEquals(2, links.size());
    }

    @Test
    public void lockSignalAfterReconnectRingsPhone() {
        List<MediaPlayer> players = AppHost.players();
        FakeLock lock = alarmReconnects();
        // No player exists after the reconnect alone; only the unasked frame on characteristic
        // index 26 starts one.
        assertTrue(players.isEmpty());
        lock.send(26, new byte[]{1});
        idle();
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void remoteUnlockRingsOnlyWhenSettingIsOn() {
        List<MediaPlayer> players = AppHost.players();
        app().sendBroadcast(new Intent(app(), NotificationTransfReceiver.class));
        idle();
        // With the ringtone setting unset, the remote-unlock broadcast creates no player at all.
        assertTrue(players.isEmpty());

        AppHost.prefs().edit().putBoolean(ZenroMexModule.RINGTONE_UNLOCK_REMOTE_KEY, true).commit();
        app().sendBroadcast(new Intent(app(), NotificationTransfReceiver.class));
        idle();
        // The same broadcast, once the setting is true, creates a player and starts it.
        assertTrue(players.get(0).isPlaying());
    }
}
