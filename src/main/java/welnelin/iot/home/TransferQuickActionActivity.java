/*
 * Reads the same intent extras and action mapping as QuickActionService, but runs the Bluetooth
 * work through the shared ZenroMexModule instance. The module scans for the MAC and reports back
 * through callbacks: onConnected runs the lock or unlock, and onResult disconnects whatever the
 * outcome. Requests without both key strings, or with an action other than lock or unlock, are
 * written to preferences instead, and onDestroy launches the main app.
 */
package welnelin.iot.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Trampoline activity with no UI. It either starts a background operation through ZenroMexModule
 * or stores the request for the main app, then finishes at once.
 */
public class TransferQuickActionActivity extends Activity {
    /**
     * Same preferences file name as QuickActionService, so both write the hand-off request under
     * the same keys in one file.
     */
    public static final String PREFS_NAME = "QuickActionKey";
    public static final String DEVICES_KEY = "DEVICES";
    private static final boolean DEBUG = true;
    /**
     * Set when the request is stored; onDestroy launches the main app once and clears it.
     */
    private boolean shouldStartMain = false;

    public TransferQuickActionActivity() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("TransferAct", "onCreate" + (getIntent() != null ? getIntent().getAction() : "no intent or action"));
        // Without an intent, extras or action nothing is run and the activity only finishes.
        if (getIntent()!= null && getIntent().getExtras() != null && getIntent().getAction() != null) {

            String macAddress = getIntent().getExtras().getString("MAC_ADDR", "");
            String data = getIntent().getExtras().getString("data", "");
            String sharedData = getIntent().getExtras().getString("data_shared", "");
            // lock maps to 0, unlock to 1 and any other action to 2; only 0 and 1 are run through
            // the module.
            int action = getIntent().getAction().equals("lock") ? 0 : (getIntent().getAction().equals("unlock") ? 1 : 2);
            int deviceType = getIntent().getExtras().getInt("type", 0);
            int keyId = getIntent().getExtras().getInt("keyid", 0);
            String deviceName = getIntent().getExtras().getString("DEVICE_NAME", "");
            String keyName = getIntent().getExtras().getString("keyName", "");

            // Key material is masked so it never reaches the log
            Log.e("TransfAct", "Mac:" + macAddress + ",action:" + action + " for device:" + deviceName
                    + ",data:" + (data.isEmpty() ? "" : "***") +",data_shared"+(sharedData.isEmpty() ? "" : "***")+ ",keyName:" + keyName + ",keyId:" + keyId + ",type:" + deviceType);
            // Both data and data_shared must be non-empty here, unlike QuickActionService, which
            // scans when data alone is present.
            if (!data.isEmpty() && !sharedData.isEmpty() && action < 2) {

                ZenroMexModule module = ZenroMexModule.getInstance();
                // These callbacks can run after finish below has been called; they use the
                // captured local values, not the intent.
                module.scanAndOperator(macAddress,new ZenroMexModule.ConnectCallback(){
                    @Override
                    public void onError(String msg) {
                        Log.e("Transfer","onConnect Error:"+msg);
                    }

                    @Override
                    public void onConnected() {
                        Log.e("Transfer","onConnected");
                        // Action 1 unlocks; any other value, which on this path can only be 0,
                        // locks.
                        if (action == 1) {
                            module.unlockLock(keyName, keyId, macAddress, data, sharedData, null);
                        } else {
                            module.lockDevice(keyName, keyId, macAddress, data, sharedData, null);
                        }
                    }

                    @Override
                    public void onResult(boolean status, String msg) {
                        Log.e("Transfer","onResponse process: status:"+status+", msg:"+msg);
                        // Disconnects after every result, whether status is true or false.
                        module.disconnect(macAddress,null);
                    }
                });

            } else {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Each value is committed synchronously in its own edit, under the keys name, mac,
                // action and type.
                settings.edit().putString("name", deviceName).commit();
                settings.edit().putString("mac", macAddress).commit();
                settings.edit().putInt("action", action).commit();
                settings.edit().putInt("type", deviceType).commit();

                shouldStartMain = true;
            }
        }
        // Called on every path, including while the module's scan is still pending.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Launches the main app only if the package manager returns a launch intent for that
        // package.
        if (shouldStartMain) {
            shouldStartMain = false;
            String packageName = "smart.zenromex";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            Log.e("Widget", "call start main application");
            if (launchIntent != null) startActivity(launchIntent);
        }
    }
}
