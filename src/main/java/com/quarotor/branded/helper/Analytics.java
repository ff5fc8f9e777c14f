/*
 * A process-wide singleton wraps one FirebaseAnalytics instance and turns each player action into
 * a named event with a Bundle of string parameters: streaming_player for the live stream, and
 * podcast and podcast_player for podcasts. Callers pass raw strings, and each one is cut with
 * Utility.truncate before logging, so long titles are kept but shortened.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs the player events to Firebase Analytics. Values are cut to 97 characters, as in
 * ParseReceiver, to stay within the 100-character limit for string parameters.
 */
public class Analytics {
    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first callers can't build two instances; it always keeps the
     * application context, never the caller's.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {
        Bundle params = new Bundle();
        params.putString("action", Utility.truncate(action, 97));
        params.putString("origin", Utility.truncate(origin, 97));
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = new Bundle();
        params.putString("action", Utility.truncate(action, 97));
        // podcast and its title must not be null, since truncate calls length on the title.
        params.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        // label is optional: when it is null the key is left out rather than stored as null, so
        // the event carries only action and podcast.
        if (label != null) {
            params.putString("label", Utility.truncate(label, 97));
        }
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // The action is the lowercased enum name, so AUDIO_PLAYBACK becomes audio_playback; it is
        // not truncated.
        params.putString("action", event.name().toLowerCase());
        params.putString("origin", Utility.truncate(origin, 97));
        params.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        firebaseAnalytics.logEvent("podcast_player", params);
    }
}
