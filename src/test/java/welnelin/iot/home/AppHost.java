/*
 * Holds the host-side setup for the app's tests: shared preferences, React Native module creation,
 * Bluetooth and permission state, a fake mode-0 lock that is advertising, captured media players,
 * and reading widget text. The helpers work on Robolectric's application and main looper, which
 * every test shares, so they have to be called inside a Robolectric test. labels drives the main
 * looper itself, recording each status label the widget shows until nothing is due within a
 * minute.
 */
package welnelin.iot.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenromex.smart.bluetooth.BleClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.FakeLock;

/**
 * The host's part in the app's job tests: the saved data the main app writes, RN starting the
 * app's packages, Bluetooth and location, the lock in range, and reading the widget.
 */
final class AppHost {
    static final String MAC = "C4:7F:51:0A:22:33";
    static final String KEY = "00112233445566778899aabbccddeeff";

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app().getSharedPreferences("QuickActionKey", 0);
    }

    /** The saved lock as the main app writes it into DEVICES. */
    static String device(String name, int type) {
        // The same KEY string fills both the data and the data_shared fields, with key id 3.
        return "{\"name\":\"" + name + "\",\"macAddress\":\"" + MAC + "\",\"type\":" + type
                + ",\"keyid\":3,\"keyName\":\"k\",\"data\":\"" + KEY + "\",\"data_shared\":\"" + KEY + "\"}";
    }

    /** React Native starting: it takes MainApplication's packages and makes their modules. */
    static NativeModuleRegistry startReactNative() {
        Object host = ((ReactApplication) app()).getReactNativeHost();
        NativeModuleRegistryBuilder rn = new NativeModuleRegistryBuilder(new ReactApplicationContext(app()), null);
        // getPackages is protected on the React Native host, so reflection is used to call it.
        for (ReactPackage p : ReflectionHelpers.<List<ReactPackage>>callInstanceMethod(host, "getPackages")) {
            rn.processPackage(p);
        }
        return rn.build();
    }

    /** Bluetooth on or off, location granted or not, and a mode-0 lock in range that answers each later write once. */
    static FakeLock lockInRange(boolean bluetooth, boolean location, byte[]... answers) {
        // The adapter is enabled or disabled before the lock starts advertising.
        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(bluetooth);
        if (location) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The last argument, 0, is what makes this a mode-0 lock.
        FakeLock lock = new FakeLock(MAC, "Gate", 0x01, 0x4F, 0);
        lock.advertise();
        for (byte[] answer : answers) {
            // The answers are queued in order, and each is used for one later write.
            lock.answer(answer);
        }
        return lock;
    }

    /** Every player the app makes from now on, each holding 30 s of sound. */
    static List<MediaPlayer> players() {
        List<MediaPlayer> made = new ArrayList<>();
        // Every new player reports 30000 ms of sound, so playback lasts 30 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        return made;
    }

    static void closeLink() {
        BleClient.disconnect(MAC);
        // Idling the main looper lets the disconnect's callbacks run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(int widget, int viewId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(viewId))
                .getText().toString();
    }

    /**
     * Runs the main looper task by task, moving the clock on to delayed ones up to a minute
     * ahead, and gives each new text the widget's first status label shows.
     */
    static List<String> labels(int widget) {
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Duration next;
        // A zero next time means nothing is scheduled. The loop also stops when the next task is
        // 60 s or more ahead, so repeating timers cannot keep it running forever.
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() - SystemClock.uptimeMillis() < 60000) {
            // A task that is already due gives a negative gap, which is clamped to 0 so the clock
            // never moves backwards.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
            looper.runOneTask();
            String label = text(widget, R.id.labelStatus1);
            // Only changes are recorded: if the label reads A, A, B, then the list is [A, B].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(label)) {
                seen.add(label);
            }
        }
        return seen;
    }
}
