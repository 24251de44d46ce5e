/*
 * Runs the home-screen lock widget end to end under Robolectric with native graphics. It stores
 * three saved locks in the app's preferences and creates the widget through the shadow
 * AppWidgetManager. It then enables Bluetooth, grants coarse location and makes a FakeLock for the
 * second lock advertise with a queued reply. Next it clicks the widget's lock image and Open
 * button, and starts the service that the click queued by hand, printing the status labels before
 * and after it runs. Finally it lays the widget view out and writes it to a PNG file.
 */
package welnelin.iot.home;

import static org.robolectric.Shadows.shadowOf;
import static welnelin.iot.home.AppHost.app;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.FakeLock;

/**
 * The README's start example. Robolectric is the phone: it starts the app (MainApplication and the
 * manifest's components); this class does only the host's part. It saves three locks the way the main
 * app does, adds the home-screen widget the way a launcher does, brings the second lock in range (the
 * lock stand-in from stubs/), taps that lock and then Open, prints each status line the widget shows
 * until the lock's reply, and draws the widget to target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {
    /**
     * Each row holds a display name, an index that is parsed to an int for AppHost.device, and the
     * address text that replaces AppHost.MAC in that device's entry; LOCKS[1] is the row reused
     * for the FakeLock and the tap.
     */
    private static final String[][] LOCKS = {
            {"Front door", "0", "C4:7F:51:0A:22:01"},
            {"Garage", "1", "C4:7F:51:0A:22:02"},
            {"Office", "2", "C4:7F:51:0A:22:03"}};

    @Test
    public void start() throws Exception {
        StringBuilder devices = new StringBuilder("[");
        // A comma goes before every entry except the first: after the opening "[" the length is 1,
        // so the first lock adds no comma, and from then on the length is above 1. Three locks
        // give "[a,b,c]".
        for (String[] lock : LOCKS) {
            devices.append(devices.length() > 1 ? "," : "").append(AppHost.device(lock[0], Integer.parseInt(lock[1]))
                    .replace(AppHost.MAC, lock[2]));
        }
        // commit() writes synchronously before returning, so the device list and language are
        // stored before the widget is created on the next lines.
        AppHost.prefs().edit().putString("DEVICES", devices + "]").putString("language", "en").commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // The returned widget id is the key for every later getViewFor and AppHost.labels call.
        int widget = shadowOf(widgets).createWidget(DeviceWidgetProvider.class, R.layout.device_widget_new);
        System.out.println("Widget " + widget + " added with " + LOCKS.length + " locks");

        shadowOf(app().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The address and name come from LOCKS[1], so this lock matches the saved "Garage" entry
        // and the lockImg2 tap below; answer(...) queues the one-byte reply it sends back.
        FakeLock lock = new FakeLock(LOCKS[1][2], LOCKS[1][0], 0x01, 0x4F, 0);
        lock.advertise();
        lock.answer(new byte[]{0x0E});

        System.out.println("Tap " + LOCKS[1][0]);
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.lockImg2).performClick();
        AppHost.labels(widget);
        System.out.println("Tap Open");
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.openLock1).performClick();
        print(AppHost.labels(widget));
        // Robolectric only records startService calls, so the intent queued by the Open click is
        // fetched here and the service is driven by hand: onCreate first, then onStartCommand with
        // start id 1. The labels are printed on both sides of that call to show the status change.
        Intent started = shadowOf(app()).getNextStartedService();
        QuickActionService service = Robolectric.buildService(QuickActionService.class, started).get();
        service.onCreate();
        service.onStartCommand(started, 0, 1);
        print(AppHost.labels(widget));

        View view = shadowOf(widgets).getViewFor(widget);
        // Width is fixed at 800 pixels and height is UNSPECIFIED, so the view chooses its own
        // height; layout and the bitmap then use that measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is resolved against the working directory and must have an existing target
        // folder, or FileOutputStream throws.
        File png = new File("target/widget.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Widget drawn to " + png);
    }

    private static void print(List<String> labels) {
        for (String label : labels) {
            System.out.println("Status: " + label);
        }
    }
}
