/*
 * Broadcast receiver that, on any broadcast it gets, asks the ZenroMexModule singleton whether
 * remote ringtone unlock is on and, if so, plays the ringtone with a null argument.
 */
package welnelin.iot.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationTransfReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("NotiReceiver", "onReceive new msg");
        ZenroMexModule instance = ZenroMexModule.getInstance();
        boolean isEnableWatchUnlockPhone = instance.getEnableRingtoneUnlockRemote();
        if (isEnableWatchUnlockPhone)
            instance.playRingtone(null);
    }
}
