/*
 * React Native module, exposed to JS as BackgroundLocation, that starts and stops MyTaskService.
 */
package welnelin.iot.home;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class LocationBackgroundModule extends ReactContextBaseJavaModule {

    /**
     * Static, so each new module instance overwrites the context used by both methods.
     */
    private static ReactApplicationContext reactContext = null;

    public LocationBackgroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BackgroundLocation";
    }

    @ReactMethod
    public void startService(int timeInterval) {
        Intent intent = new Intent(reactContext, MyTaskService.class);
        intent.putExtra("interval", timeInterval);
        reactContext.startService(intent);
    }

    @ReactMethod
    public void stopService() {

        // Stopping the service ends its poll loop and cancels the alarm in its onDestroy.
        Intent intent = new Intent(reactContext, MyTaskService.class);
        reactContext.stopService(intent);
    }
}
