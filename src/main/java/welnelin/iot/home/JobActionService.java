/*
 * JobService that relays a scheduled job's extras to QuickActionService as a started-service
 * intent, then cancels this app's scheduled jobs. The bundle's keys become the intent's action and
 * extras one for one.
 */
package welnelin.iot.home;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.M)
public class JobActionService extends JobService {
    private static final String TAG = "SyncService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e(TAG, "onStartJob");
        if (params != null) {
            PersistableBundle bundle = params.getExtras();
            // A key missing from the bundle arrives as null for the strings and as 0 for keyid and
            // type.
            Intent serviceIntent = new Intent(getApplicationContext(), QuickActionService.class);
            serviceIntent.setAction(bundle.getString("action"));
            serviceIntent.putExtra("DEVICE_NAME", bundle.getString("DEVICE_NAME"));
            serviceIntent.putExtra("MAC_ADDR", bundle.getString("MAC_ADDR"));
            serviceIntent.putExtra("keyid", bundle.getInt("keyid"));
            serviceIntent.putExtra("keyName", bundle.getString("keyName"));
            serviceIntent.putExtra("data", bundle.getString("data"));
            serviceIntent.putExtra("data_shared", bundle.getString("data_shared"));
            serviceIntent.putExtra("type", bundle.getInt("type"));
            getApplicationContext().startService(serviceIntent);
        } else {
            Log.e(TAG, "Has no valid params");
        }
        // cancelAll drops every job this app has scheduled, not only the current one.
        JobScheduler mJobScheduler = (JobScheduler) getSystemService( Context.JOB_SCHEDULER_SERVICE );
        if (mJobScheduler != null) {
            mJobScheduler.cancelAll();
        }
        // true marks the job's work as still running; jobFinished is never called here.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e(TAG, "onStopJob");
        // true asks JobScheduler to reschedule the job after a stop.
        return true;
    }
}
