/*
 * Tests the two lock-screen receivers as far as the services they start and the analytics they
 * log. send broadcasts the BROADCAST_PLAYER_ actions app-wide, idles, then drains the
 * started-service intents and the FA log lines into one list, services first. Both receivers hear
 * every broadcast, so a test that selects a podcast also gets the stream lines and filters them
 * out.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiverTest {
    private final BrandedApplication app = BrandedApplication.getContext();

    /** Sends the lock-screen broadcasts; returns the services started and the events logged. */
    private List<String> send(String... actions) {
        for (String action : actions) {
            // No package or component is set, so every receiver registered for the action gets it.
            app.sendBroadcast(new Intent("com.quarotor.classicrock961.BROADCAST_PLAYER_" + action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> done = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            done.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        ShadowLog.getLogsForTag("FA").forEach(item -> done.add(item.msg));
        return done;
    }

    @Test
    public void lockScreenDrivesTheStreamAndNoPodcastWhenNoneIsSelected() {
        // With no podcast selected, only stream lines appear: StreamService started with the
        // matching ACTION_PLAYER_ action, then a play and a pause logged from the lock screen.
        assertEquals(List.of(".service.StreamService com.quarotor.classicrock961.ACTION_PLAYER_PLAY",
                ".service.StreamService com.quarotor.classicrock961.ACTION_PLAYER_STOP",
                "streaming_player action=play origin=lock screen",
                "streaming_player action=pause origin=lock screen"), send("PLAY", "STOP"));
    }

    @Test
    public void lockScreenDrivesTheSelectedPodcast() {
        app.setSelectedPodcast(new Podcast("Deep Cuts", "http://localhost:8000/deep-cuts.mp3"));
        List<String> done = send("PLAY", "STOP");
        // Drops the stream receiver's lines, which arrive for the same broadcasts.
        done.removeIf(line -> line.contains("StreamService") || line.startsWith("streaming_player"));
        // Each podcast action logs two events, a podcast event and a podcast_player event, with
        // origin lock screen and the title taken from the selection.
        assertEquals(List.of(".service.PodcastService com.quarotor.classicrock961.ACTION_PLAYER_PLAY",
                ".service.PodcastService com.quarotor.classicrock961.ACTION_PLAYER_STOP",
                "podcast action=play podcast=Deep Cuts",
                "podcast_player action=audio_playback origin=lock screen podcast=Deep Cuts",
                "podcast action=pause podcast=Deep Cuts",
                "podcast_player action=audio_pause origin=lock screen podcast=Deep Cuts"), done);
    }

    @Test
    public void otherActionsAreIgnored() {
        app.setSelectedPodcast(new Podcast("Deep Cuts", "http://localhost:8000/deep-cuts.mp3"));
        Intent other = new Intent("com.quarotor.classicrock961.BROADCAST_PLAYER_NEXT");
        // Calls onReceive directly with an unknown action; send with no actions then drains and
        // finds nothing started or logged.
        new NotificationPlayerBroadcastReceiver().onReceive(app, other);
        new NotificationPodcastPlayerBroadcastReceiver().onReceive(app, other);
        assertEquals(List.of(), send());
    }
}
