/*
 * Checks how DeviceWidgetProvider draws the saved lock list from the DEVICES preference and reacts
 * to its broadcasts, and that DeviceWidgetRemoteViewsService serves the same list as rows. setUp
 * saves two devices, Front and Shed, resets the provider's static selection and creates the
 * widget. Tests then send provider actions with an index extra and read the views as the host last
 * rendered them.
 */
package welnelin.iot.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static welnelin.iot.home.AppHost.app;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 2 and 8: the widget shows and selects the saved locks; its list service serves them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private int widget;

    @Before
    public void setUp() {
        // selectedIndex is static and would otherwise carry a selection over from an earlier test.
        ReflectionHelpers.setStaticField(DeviceWidgetProvider.class, "selectedIndex", -1);
        AppHost.prefs().edit().putString("DEVICES", "[" + AppHost.device("Front", 0) + "," + AppHost.device("Shed", 1) + "]").commit();
        widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(DeviceWidgetProvider.class, R.layout.device_widget_new);
    }

    private View view(int id) {
        // Reads the host's current copy of the widget, so it reflects the latest update sent to
        // it.
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(id);
    }

    private void broadcast(String action, int index) {
        app().sendBroadcast(new Intent(app(), DeviceWidgetProvider.class).setAction(action).putExtra("index", index));
        // The broadcast is handled on the main looper; idling it applies the update before
        // anything is asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSavedLocksAndNoDeviceViewWhenListEmptyOrUnreadable() {
        assertEquals("Shed", AppHost.text(widget, R.id.lockName2));
        assertEquals(View.GONE, view(R.id.noDevice).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.groupMain1).getVisibility());
        // With two locks saved, the third slot is INVISIBLE, keeping its space, not GONE.
        assertEquals(View.INVISIBLE, view(R.id.lockLayout3).getVisibility());

        // An empty array and text that is not JSON must both fall back to the no-device view.
        for (String saved : new String[]{"[]", "not json"}) {
            AppHost.prefs().edit().putString("DEVICES", saved).commit();
            broadcast(DeviceWidgetProvider.ACTION_DEVICE_UPDATE, 0);
            assertEquals(View.VISIBLE, view(R.id.noDevice).getVisibility());
            assertEquals(View.GONE, view(R.id.groupMain1).getVisibility());
        }
    }

    @Test
    public void tappingLockTogglesItsSelectionAndControls() {
        // Index 1 selects the second lock: its indicator shows, the first's stays hidden, and the
        // shared control group appears.
        broadcast(DeviceWidgetProvider.ACTION_DISPLAY_DETAIL, 1);
        assertEquals(View.VISIBLE, view(R.id.indicator2).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.indicator1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.controlLayoutGroup1).getVisibility());
        View open = view(R.id.openLock1);
        int up = ((ColorDrawable) open.getBackground().getCurrent()).getColor();
        open.setPressed(true);
        // Pressing Open must change its background color, so the button has a separate pressed
        // state.
        assertNotEquals(up, ((ColorDrawable) open.getBackground().getCurrent()).getColor());

        // Sending the same index again clears the selection and hides the controls.
        broadcast(DeviceWidgetProvider.ACTION_DISPLAY_DETAIL, 1);
        assertEquals(View.INVISIBLE, view(R.id.indicator2).getVisibility());
        assertEquals(View.GONE, view(R.id.controlLayoutGroup1).getVisibility());
    }

    @Test
    public void listServiceServesSavedLocksForWidget() {
        // The wid extra tells the list service which widget it serves.
        Intent bind = new Intent(app(), DeviceWidgetRemoteViewsService.class).putExtra("wid", widget);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(DeviceWidgetRemoteViewsService.class, bind)
                .create().get().onGetViewFactory(bind);
        factory.onCreate();
        // Both saved locks are served, and row 1 is Shed, in the order they appear in DEVICES.
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(1);
        assertEquals("Shed", ((TextView) row.apply(app(), null).findViewById(R.id.deviceName)).getText().toString());
    }
}
