/*
 * Immutable title and audio URL: PodcastService streams the URL of the selected podcast, and
 * Analytics logs the title.
 */
package com.quarotor.branded.model;

/**
 * A podcast episode that the player can play.
 */
public class Podcast {
    private final String title;
    private final String audioUrl;

    public Podcast(String title, String audioUrl) {
        this.title = title;
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
