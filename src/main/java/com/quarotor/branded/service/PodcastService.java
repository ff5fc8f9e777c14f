/*
 * Reuses StreamService's foreground player but takes the URL, title and notification receiver from
 * the podcast selected in BrandedApplication. It reads that selection again on every play and
 * every notification build.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast. Stop pauses it, and Play resumes it where it was paused.
 */
public class PodcastService extends StreamService {
    @Override
    protected String getUrl() {
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<? extends BroadcastReceiver> getReceiver() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }

    @Override
    protected void play() {
        // playerUrl remembers what was prepared, so comparing it with the current selection
        // decides between resuming the same player and rebuilding it. For example, A paused and
        // then A again resumes; B releases A's player first.
        if (player != null && getUrl().equals(playerUrl)) {
            player.start();
            return;
        }
        // Another podcast was selected: play that one instead
        if (player != null) {
            // release nulls the field, so the early return in super.play for an existing player
            // does not fire and a new player is built.
            release();
        }
        super.play();
    }

    @Override
    protected void stop() {
        if (player != null) {
            player.pause();
        }
    }
}
