/*
 * Registers the config native module with React Native. The bridge calls createNativeModules with
 * the application context and gets back a list holding one module built on that context;
 * JavaScript modules and view managers are empty lists.
 */
package app.privolix.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lugg.RNCConfig.RNCConfigModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RncConfigPackage implements ReactPackage {

  public List<Class<? extends JavaScriptModule>> createJavaScriptModules() {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(
                              ReactApplicationContext reactContext) {
    // A new module is built on every call, so each context gets its own instance.
    return Arrays.<NativeModule>asList(
        new RNCConfigModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(
                          ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
