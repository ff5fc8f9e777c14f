/*
 * Handles the same lock-screen stop and play actions as the stream player receiver, but sends the
 * commands to PodcastService. It acts only when the application has a selected podcast; with none
 * selected the broadcast is dropped without starting the service or logging anything. Each handled
 * tap logs two events, a podcast event and a podcast player event, both carrying the selected
 * podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.classicrock961.BROADCAST_PLAYER_STOP")) {
            // Stop the player
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent podcastServiceIntent = new Intent(context, PodcastService.class);
                podcastServiceIntent.setAction("com.quarotor.classicrock961.ACTION_PLAYER_STOP");
                // Started as a foreground service because the receiver may run in the background;
                // PodcastService must call startForeground promptly.
                ContextCompat.startForegroundService(context, podcastServiceIntent);

                // Send the firebase analytics bundle
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.classicrock961.BROADCAST_PLAYER_PLAY")) {
            // Play the player
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent podcastServiceIntent = new Intent(context, PodcastService.class);
                podcastServiceIntent.setAction("com.quarotor.classicrock961.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, podcastServiceIntent);

                // Send the firebase analytics bundle
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
