/*
 * Firebase messaging service that rings a bell for each message carrying a data payload and only
 * logs token refreshes and notification bodies. playBell raises the music stream to its maximum
 * for the sound and restores the earlier level when playback ends.
 */
package welnelin.iot.home;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationTransferer extends FirebaseMessagingService {

    private static final String TAG = "FbNotiService";

    private void onNotificationBody(String body) {
    }
    private void onNotificationTitle(String title) {
    }
    private void onShortTaskDone() {
        Log.e(TAG, "Short lived task is done.");
    }

    private void playBell() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saved before the change so the completion listener can restore it: level 5 of 15 plays
        // at 15, then returns to 5.
        final int savedValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // MediaPlayer.create returns a prepared player, so start can follow directly.
        MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.bell);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedValue, 0);
                // An error reaches this listener too, since no error listener is set.
                mp.release();
            }
        });
        mp.start();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            playBell();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }


    }
}
