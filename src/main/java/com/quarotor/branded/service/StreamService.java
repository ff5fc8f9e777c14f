/*
 * Plays a URL with one MediaPlayer held in the player field, driven by start commands. Each
 * command first reposts the foreground notification, then its action picks play or stop; any other
 * action only refreshes the notification. play prepares asynchronously and starts when ready,
 * while stop and release end the player and null the field, so a later play builds a new one.
 * Subclasses change the URL, title, notification receiver and the play and stop rules through the
 * protected hooks.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream. It runs in the foreground with the player notification, whose
 * Play and Stop actions are the lock-screen controls that reach NotificationPlayerBroadcastReceiver.
 */
public class StreamService extends Service {
    /**
     * These are the intent actions onStartCommand accepts. The notification buttons send different
     * broadcast actions to the receiver, and the receiver then starts the service with these, as
     * PlayerReceiverTest shows.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.classicrock961.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.classicrock961.ACTION_PLAYER_STOP";
    private static final int NOTIFICATION_ID = 961;

    /**
     * Null while nothing is playing or preparing; PodcastService and the tests read it directly.
     */
    protected MediaPlayer player;
    /**
     * The URL the current player was given; PodcastService compares it with the selection.
     */
    protected String playerUrl;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so startForeground must come first
        startForeground(NOTIFICATION_ID, buildNotification());

        // A null intent gives no action, so the service only stays in the foreground.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAYER_PLAY.equals(action)) {
            play();
        } else if (ACTION_PLAYER_STOP.equals(action)) {
            stop();
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected String getUrl() {
        return getString(R.string.stream_url);
    }

    protected String getTitle() {
        return getString(R.string.app_name);
    }

    protected Class<? extends BroadcastReceiver> getReceiver() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    protected void play() {
        // A second play while a player exists is ignored, so repeated Play taps don't stack
        // streams.
        if (player != null) {
            return;
        }
        playerUrl = getUrl();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // Playback starts when preparation completes rather than at once, since prepareAsync
        // returns before the stream is ready.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(playerUrl);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that fails is released and the field nulled, so the next play starts
            // afresh.
            release();
        }
    }

    protected void stop() {
        if (player != null) {
            player.stop();
            release();
        }
    }

    /**
     * The caller must check that player is non-null; nulling it is what lets play build a new
     * player.
     */
    protected void release() {
        player.release();
        player = null;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, "Play", playerBroadcast("com.quarotor.classicrock961.BROADCAST_PLAYER_PLAY"))
                .addAction(0, "Stop", playerBroadcast("com.quarotor.classicrock961.BROADCAST_PLAYER_STOP"))
                .build();
    }

    private PendingIntent playerBroadcast(String action) {
        Intent intent = new Intent(this, getReceiver()).setAction(action);
        // Both actions use request code 0; their different actions keep the two PendingIntents
        // distinct, because intent matching compares actions. Targets from Android 12 on require
        // FLAG_IMMUTABLE or FLAG_MUTABLE.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
