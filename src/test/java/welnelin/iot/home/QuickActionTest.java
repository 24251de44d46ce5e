/*
 * Exercises the home-screen widget's Open and Close path under Robolectric. A saved device list in
 * shared preferences builds a widget, and taps on its views send intents. QuickActionService is
 * then run by hand from the intent it was started with, so the status label can be read after each
 * step. Every test starts from one saved device named Front and resets DeviceWidgetProvider's
 * static selection first, because that static outlives a single test. Other tests check that a
 * request without a key is saved for the main app, and that JobActionService passes a scheduled
 * job's extras on to QuickActionService.
 */
package welnelin.iot.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welnelin.iot.home.AppHost.app;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 4 and 5: the widget's Open/Close through QuickActionService, its fallback, the job. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {
    /**
     * Id of the widget made by the latest save; tap and the label helpers read its views.
     */
    private int widget;

    @Before
    public void setUp() {
        save(AppHost.device("Front", 0), "en");
    }

    @After
    public void tearDown() {
        AppHost.closeLink();
    }

    private void save(String device, String language) {
        // selectedIndex is static, so it would keep an earlier test's selection; -1 leaves nothing
        // selected, and errorsShowTheirMessages shows Open then starts no service.
        ReflectionHelpers.setStaticField(DeviceWidgetProvider.class, "selectedIndex", -1);
        AppHost.prefs().edit().putString("DEVICES", "[" + device + "]").putString("language", language).commit();
        // The widget is created after the prefs are committed, so the provider draws the new
        // device list in the new language.
        widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(DeviceWidgetProvider.class, R.layout.device_widget_new);
    }

    private List<String> tap(int viewId) {
        // performClick fires the intent the widget attached to that view; the label texts are read
        // straight after.
        shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(viewId).performClick();
        return AppHost.labels(widget);
    }

    /** Taps Open; the host starts the service the widget asked for; gives the status label's texts. */
    private List<String> open() {
        List<String> labels = tap(R.id.openLock1);
        // The widget never runs the action itself; it only starts QuickActionService, which this
        // helper then runs.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(QuickActionService.class.getName(), started.getComponent().getClassName());
        QuickActionService service = Robolectric.buildService(QuickActionService.class, started).get();
        // onCreate and onStartCommand are called directly, with start id 1, and the labels are
        // read right after with no looper idle.
        service.onCreate();
        service.onStartCommand(started, 0, 1);
        // Labels from before and after the service run are joined, so the list holds every status
        // step in order.
        labels.addAll(AppHost.labels(widget));
        return labels;
    }

    @Test
    public void openUnlocksSelectedLockAndLabelShowsEachStep() throws Exception {
        AppHost.lockInRange(true, true, new byte[]{14});
        // Selects the first lock before Open; Open without a selection starts nothing.
        tap(R.id.lockImg1);
        assertEquals(Arrays.asList("Start to unlock", "Scanning..", "Connected!", "Start to Unlock", "Unlock successfully"), open());
        // Open and Close reach the widget only from the app itself, not from other apps
        assertFalse(app().getPackageManager().getReceiverInfo(new ComponentName(app(), DeviceWidgetProvider.class), 0).exported);
    }

    @Test
    public void errorsShowTheirMessages() {
        tap(R.id.openLock1);
        assertNull("no selection, no service", shadowOf(app()).getNextStartedService());

        tap(R.id.lockImg1);
        // Each lockInRange call changes one condition, and the message of the step that fails is
        // the last label shown.
        AppHost.lockInRange(true, false);
        assertEquals("Location permission not granted", last(open()));
        AppHost.lockInRange(false, true);
        assertEquals("Bluetooth off", last(open()));
        // An interceptor that does nothing leaves the connect request unanswered, so the service
        // ends on Connect failed.
        shadowOf(AppHost.lockInRange(true, true).device).setGattConnectionInterceptor(gatt -> { });
        assertEquals("Connect failed", last(open()));
        // The replaced handshake reply makes validation fail even though the connection itself
        // succeeds.
        AppHost.lockInRange(true, true).handshake(new byte[]{0});
        assertEquals("Validate connect failed", last(open()));
        // The link from the step before is closed so the next attempt has to connect afresh.
        AppHost.closeLink();
        AppHost.lockInRange(true, true, new byte[]{0x0D});
        // Only the end of this label is fixed, so endsWith is used.
        assertTrue(last(open()).endsWith("Battery Low"));
        AppHost.closeLink();

        // A MAC that no lock advertises, saved with language vi, must give the not-found message
        // in Vietnamese.
        save(AppHost.device("Front", 0).replace(AppHost.MAC, "C4:7F:51:0A:22:99"), "vi");
        tap(R.id.lockImg1);
        assertEquals("Không tìm thấy", last(open()));
    }

    private static String last(List<String> labels) {
        return labels.get(labels.size() - 1);
    }

    @Test
    public void actionWithoutKeySavesRequestAndOpensMainApp() {
        Intent request = new Intent(app(), QuickActionService.class).setAction("unlock")
                .putExtra("MAC_ADDR", AppHost.MAC).putExtra("DEVICE_NAME", "Front").putExtra("type", 2);
        ServiceController<QuickActionService> service = Robolectric.buildService(QuickActionService.class, request)
                .create().startCommand(0, 1);
        // Without a data extra the service stops itself instead of connecting.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        assertEquals("Front", AppHost.prefs().getString("name", null));
        assertEquals(AppHost.MAC, AppHost.prefs().getString("mac", null));
        // unlock is saved as action 1, where the lock trampoline in ModuleJobsTest saves 0.
        assertEquals(1, AppHost.prefs().getInt("action", -1));
        assertEquals(2, AppHost.prefs().getInt("type", -1));
        assertEquals(new ComponentName("smart.zenromex", "vn.welnelin.MainActivity"),
                shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void scheduledJobForwardsItsExtrasToQuickActionService() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("action", "lock");
        extras.putString("DEVICE_NAME", "Front");
        extras.putString("MAC_ADDR", AppHost.MAC);
        extras.putInt("keyid", 3);
        extras.putString("data", AppHost.KEY);
        // Only job id 1 and the extras are filled in; every other constructor argument is null or
        // false.
        JobParameters job = new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);

        // true from onStartJob tells the system the job is still running after this call returns.
        assertTrue(Robolectric.buildService(JobActionService.class).create().get().onStartJob(job));
        Intent forwarded = shadowOf(app()).getNextStartedService();
        assertEquals(QuickActionService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("lock", forwarded.getAction());
        assertEquals("Front", forwarded.getStringExtra("DEVICE_NAME"));
        assertEquals(AppHost.MAC, forwarded.getStringExtra("MAC_ADDR"));
        assertEquals(3, forwarded.getIntExtra("keyid", 0));
        assertEquals(AppHost.KEY, forwarded.getStringExtra("data"));
    }
}
