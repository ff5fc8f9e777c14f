package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which no registry here serves. It records each event with
 * every parameter in the log under the tag "FA" and sends nothing.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * Ignores the context here, unlike Firebase, whose instance is tied to the app's context.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        for (String key : new TreeSet<>(params.keySet())) {
            event.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FA", event.toString());
    }
}
