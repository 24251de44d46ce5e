/*
 * Row source for one home-screen widget's list. onCreate loads the DEVICES JSON array from
 * preferences through onDataSetChanged, and Android calls that method again whenever the widget's
 * data is marked changed. getCount and getViewAt read only the cached array, so rows show the
 * state at the last reload, not live preferences.
 */
package welnelin.iot.home;

import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves the saved locks (DEVICES in the QuickActionKey preferences) to a widget's collection
 * view, one row per lock showing its name.
 */
public class DeviceWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "WidgetFactory";
    private final Context context;
    /**
     * The widget id; it is used only in the log line.
     */
    private final int wid;
    /**
     * Starts empty, so getCount returns 0 even before any load.
     */
    private JSONArray devices = new JSONArray();

    public DeviceWidgetViewsFactory(Context context, int wid) {
        this.context = context;
        this.wid = wid;
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    /**
     * Re-reads the list; a missing or unreadable one serves no rows.
     */
    @Override
    public void onDataSetChanged() {
        String jsonDevices = context.getSharedPreferences("QuickActionKey", Context.MODE_PRIVATE).getString("DEVICES", "[]");
        try {
            devices = new JSONArray(jsonDevices);
        } catch (JSONException e) {
            devices = new JSONArray();
        }
        Log.d(TAG, "widget " + wid + ": " + devices.length() + " devices");
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return devices.length();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.device_widget_item);
        // Reads the name key of the element at this position; an entry without a name shows a
        // blank row.
        row.setTextViewText(R.id.deviceName, devices.optJSONObject(position).optString("name"));
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
