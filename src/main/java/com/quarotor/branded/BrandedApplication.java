/*
 * Keeps one app-wide instance, reachable statically through getContext once onCreate has run.
 * onCreate sets up the shared image loader and registers the notification channel by id.
 * PodcastService reads the selected podcast through getContext, so that selection and the
 * chat-screen flag live only in memory for the life of the process.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The app: sets up the image loader and the notification channel that pushes and the players
 * post to, and holds what the podcast and chat screens select.
 */
public class BrandedApplication extends Application {
    /**
     * Set in onCreate and null before it, so static callers must run after the application has
     * started.
     */
    private static BrandedApplication context;
    /**
     * Null until a screen selects a podcast; PodcastService dereferences it for its URL and title,
     * so it must be set before a podcast play.
     */
    private Podcast selectedPodcast;
    private boolean onChatScreen;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Notification channels exist from Android 8.0 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the one StreamService.buildNotification posts to. Changing one
            // without the other leaves the player notification on a channel that does not exist,
            // and Android 8.0 and later then does not show it.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
