/*
 * Builds the native module list for the React Native bridge, creating both modules around the
 * context passed in.
 */
package welnelin.iot.home;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Gives React Native the app's own modules. It adds no view managers.
 */
public class ZenroMexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes asList return List<NativeModule> rather than a list
        // typed to the two modules' common supertype.
        return Arrays.<NativeModule>asList(
                new ZenroMexModule(reactContext),
                new LocationBackgroundModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Collections.emptyList returns an immutable shared list, so callers cannot add view
        // managers to it.
        return Collections.emptyList();
    }
}
