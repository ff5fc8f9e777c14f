/*
 * Tests the players under a Robolectric service controller: command sends one start intent, idles
 * the main looper so the asynchronous prepare completes, and returns the service's player field.
 * The stream test covers playing the configured URL in the foreground, the notification's two
 * actions and stop releasing the player. The podcast test covers pausing, resuming on the same
 * player and switching to a new player when the selection changes.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Before
    public void playAnything() {
        // Each source reports a 60000 ms duration and a preparation delay of 0, so one idle
        // completes prepareAsync and starts playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static MediaPlayer command(ServiceController<? extends StreamService> controller, String action) {
        controller.withIntent(new Intent(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the protected field directly, since the test shares the package; it is null after
        // a stream stop.
        return controller.get().player;
    }

    @Test
    public void streamPlaysInTheForegroundAndStops() {
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        MediaPlayer player = command(controller, StreamService.ACTION_PLAYER_PLAY);
        // STARTED shows that the prepared listener ran start.
        assertEquals(State.STARTED, shadowOf(player).getState());
        String url = BrandedApplication.getContext().getString(R.string.stream_url);
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());

        // The notification's actions are the lock-screen broadcasts to the stream receiver
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // actions[0] is Play and actions[1] is Stop, in the order buildNotification adds them.
        Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationPlayerBroadcastReceiver.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.classicrock961.BROADCAST_PLAYER_PLAY", play.getAction());
        assertEquals("com.quarotor.classicrock961.BROADCAST_PLAYER_STOP", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        // Stop releases the player and nulls the field, leaving the old player in END.
        assertNull(command(controller, StreamService.ACTION_PLAYER_STOP));
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void podcastPausesResumesAndFollowsTheSelection() {
        BrandedApplication app = BrandedApplication.getContext();
        app.setSelectedPodcast(new Podcast("A", "http://localhost:8000/a.mp3"));
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        MediaPlayer player = command(controller, PodcastService.ACTION_PLAYER_PLAY);
        // A podcast stop pauses rather than releases, so the same player object comes back and
        // resumes.
        assertEquals(State.PAUSED, shadowOf(command(controller, PodcastService.ACTION_PLAYER_STOP)).getState());
        assertSame(player, command(controller, PodcastService.ACTION_PLAYER_PLAY));
        assertEquals(State.STARTED, shadowOf(player).getState());

        app.setSelectedPodcast(new Podcast("B", "http://localhost:8000/b.mp3"));
        MediaPlayer next = command(controller, PodcastService.ACTION_PLAYER_PLAY);
        // A new selection releases the old player and prepares a fresh one on B's URL.
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource("http://localhost:8000/b.mp3"), shadowOf(next).getDataSource());
        assertEquals(State.STARTED, shadowOf(next).getState());
    }
}
