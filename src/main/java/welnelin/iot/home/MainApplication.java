/*
 * Application object that React Native asks for its host. The host turns on developer support only
 * in debug builds. It also lists the packages whose modules React Native registers at startup: the
 * core package, RncConfigPackage and ZenroMexPackage.
 */
package welnelin.iot.home;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

import app.privolix.bridge.RncConfigPackage;

/**
 * The React Native application: its host hands RN the app's packages when RN starts.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Every native module that JS calls must come from one of these packages;
            // ZenroMexPackage supplies ZenroMexModule.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RncConfigPackage(),
                    new ZenroMexPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
