package welnelin.iot.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class MyTaskEventService extends HeadlessJsTaskService {

  @Override
  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Log.e("TaskService", "Return headlessJS");
    Bundle extras = intent.getExtras();

    // Runs the JS task named "BackgroundLocation" with the intent extras as its data, or an empty
    // map when there are none, and a limit of 5000 ms.
    return new HeadlessJsTaskConfig(
        "BackgroundLocation",
         extras != null ? Arguments.fromBundle(extras) : Arguments.createMap(),
        5000, // timeout for the task
        false // optional: defines whether or not  the task is allowed in foreground. Default is false
      );
  }
}
