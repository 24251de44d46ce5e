/*
 * IntentService that only logs the action of each intent it is handed, or "no data" when the
 * intent or its action is null; serviceName also names its worker thread.
 */
package welnelin.iot.home;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

public class DeviceQuickActionService extends IntentService {
    public static String serviceName = "QuickActionService";

    public DeviceQuickActionService() {
        super(serviceName);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String msg = "no data";
        if (intent != null && intent.getAction() != null) {
            msg = intent.getAction();
        }
        Log.e("Widget", "onReceive in Service:" + msg);
    }
}
