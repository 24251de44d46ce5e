/*
 * Supplies a widget's RemoteViewsFactory: the "wid" extra, 0 when absent or when the intent is
 * null, goes with the application context to a new DeviceWidgetViewsFactory.
 */
package welnelin.iot.home;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class DeviceWidgetRemoteViewsService extends RemoteViewsService {

    private static final String TAG = "WidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        int wid = 0;
        if (intent != null) {
            wid = intent.getIntExtra("wid", 0);
        }
        Log.d(TAG, "onGetViewFactory: Service called. wid:" + wid);
        return new DeviceWidgetViewsFactory(this.getApplicationContext(), wid);
    }
}
