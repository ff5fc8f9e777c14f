/*
 * Turns lock-screen player buttons into stream service commands: a stop or play broadcast becomes
 * the matching ACTION_PLAYER_ command for StreamService, followed by an analytics event tagged
 * lock screen. Other actions, and a null context or intent, are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.classicrock961.BROADCAST_PLAYER_STOP")) {
            // Stop the player
            Intent streamServiceIntent = new Intent(context, StreamService.class);
            streamServiceIntent.setAction("com.quarotor.classicrock961.ACTION_PLAYER_STOP");
            // A receiver may run while the app is in the background, so the service is started as
            // a foreground service and must call startForeground promptly or the system stops it.
            ContextCompat.startForegroundService(context, streamServiceIntent);

            // Send the firebase analytics bundle
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.classicrock961.BROADCAST_PLAYER_PLAY")) {
            // Play the player
            Intent streamServiceIntent = new Intent(context, StreamService.class);
            streamServiceIntent.setAction("com.quarotor.classicrock961.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, streamServiceIntent);

            // Send the firebase analytics bundle
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
