/*
 * Drives the whole app under Robolectric from system properties and prints what comes out. It
 * shows MainActivity for a plain launch, then delivers the push as Parse's receive and open
 * broadcasts and prints the posted notifications and the screen the open started. Next it replays
 * each lock-screen action, starting any service the receivers asked for through a controller kept
 * per service class, and prints each player's state. Last it prints the analytics events logged
 * under the FA tag.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric is the Android host. It launches MainActivity, delivers the push given as
 * -Dpush (JSON) as the Parse push service would, then the lock-screen actions given as -Daction
 * (play,stop) with the podcast given as -Dpodcast (URL) selected, and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final BrandedApplication app = BrandedApplication.getContext();

    @Test
    public void start() {
        show(new Intent());
        String push = System.getProperty("push");
        if (push != null) {
            // RECEIVE goes first so the notification exists before OPEN logs the tap and starts
            // MainActivity; idling after each broadcast runs the receivers posted to the main
            // looper.
            for (String action : new String[] {"RECEIVE", "OPEN"}) {
                app.sendBroadcast(new Intent("com.parse.push.intent." + action).putExtra("com.parse.Data", push).setPackage(app.getPackageName()));
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT) + " / " + n.extras.get(Notification.EXTRA_TEMPLATE));
            }
            // Takes one started activity, the one the open broadcast launched, if there is one.
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (opened != null) {
                show(opened);
            }
        }

        // The device's player plays whatever it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Filled from the create listener, so every player either service builds is reported,
        // including a released one.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // One controller per class, so repeated actions reach the same service instance and it
        // keeps its player between play and stop.
        Map<Class<? extends StreamService>, ServiceController<?>> services = new HashMap<>();
        String podcast = System.getProperty("podcast");
        if (podcast != null) {
            app.setSelectedPodcast(new Podcast("Podcast", podcast));
        }
        // An absent property gives an empty string, whose split yields one empty entry that is
        // skipped below; -Daction=play,stop gives two rounds.
        for (String action : System.getProperty("action", "").split(",")) {
            if (action.isEmpty()) {
                continue;
            }
            // Both player receivers take the lock-screen broadcast
            app.sendBroadcast(new Intent("com.quarotor.classicrock961.BROADCAST_PLAYER_" + action.toUpperCase()));
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so each one is delivered here by hand,
            // and the class name picks the controller.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends StreamService> type = started.getComponent().getClassName().endsWith("PodcastService") ? PodcastService.class : StreamService.class;
                services.computeIfAbsent(type, t -> Robolectric.buildService(t).create())
                        .withIntent(started).startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("service: " + started.getComponent().getShortClassName() + " " + started.getAction());
            }
            // States add up across rounds: after stop, the stream's player reads END while a
            // podcast player reads PAUSED.
            players.forEach(p -> System.out.println("player " + players.indexOf(p) + ": " + p.getState()));
        }
        ShadowLog.getLogsForTag("FA").forEach(event -> System.out.println("event: " + event.msg));
    }

    private void show(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("MainActivity: " + ((TextView) main.findViewById(R.id.text)).getText());
    }
}
