/*
 * The returned name must match the component the JS side registers, or React Native has nothing to
 * render.
 */
package vn.welnelin;

import com.facebook.react.ReactActivity;

/** The main app: React Native's activity that shows the JS app, which reads the saved quick-action request. */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "ZenroMex";
    }
}
