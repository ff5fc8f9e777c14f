/*
 * Tests ParseReceiver through the broadcasts Parse would send: push sends a receive or open intent
 * with the JSON under com.parse.Data and idles the main looper, posted reads back what the
 * notification manager holds, and shownByMainActivity builds the started activity to read its
 * text. The tests cover the group summary and child posted for each push, the title fallback, the
 * big-picture path, the chat-screen broadcast, the analytics logged on open and a tap routed
 * through NotificationActivity.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {
    private final BrandedApplication app = BrandedApplication.getContext();

    private void push(String action, String data) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.parse.push.intent." + action).putExtra("com.parse.Data", data).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification child() {
        // A push also posts a group summary; filtering out FLAG_GROUP_SUMMARY leaves the
        // notification with the alert, and get throws if none was posted.
        return posted().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().get();
    }

    private String shownByMainActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails if the next started activity is anything but MainActivity; if no activity was
        // started, started is null and the call throws.
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        return ((TextView) main.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void pushPostsSummaryAndChild() {
        push("RECEIVE", "{\"title\":\"Tonight\",\"alert\":\"Live at nine\"}");
        // The summary is posted under ParseReceiver.NOTIFICATION_ID and takes the push title.
        Notification summary = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertEquals("Tonight", summary.extras.getString(Notification.EXTRA_TITLE));
        // Two posts per push: the summary, and one child in NOTIFICATION_GROUP_KEY that carries
        // the alert as big text.
        assertEquals(2, posted().size());
        Notification child = child();
        assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, child.getGroup());
        assertEquals("Tonight", child.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live at nine", child.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void noAlertPostsNothingAndNoTitleTakesTheAppName() {
        push("RECEIVE", "{\"title\":\"No alert\"}");
        // A push without an alert posts neither summary nor child.
        assertEquals(0, posted().size());
        push("RECEIVE", "{\"alert\":\"Untitled\"}");
        // With no title, the child falls back to the app name.
        assertEquals(app.getString(R.string.app_name), child().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void mediaUrlGivesABigPictureOrThePlainAlert() throws Exception {
        // An 8-by-8 PNG on disk, loaded by file URI, gives the image loader a real image to
        // decode.
        File image = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        push("RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"" + Uri.fromFile(image) + "\"}");
        awaitPost();
        // The loaded bitmap becomes the child's big picture.
        assertNotNull(child().extras.getParcelable(Notification.EXTRA_PICTURE));
        // An image that fails to load still leaves the alert
        app.getSystemService(NotificationManager.class).cancelAll();
        push("RECEIVE", "{\"alert\":\"No image\",\"media-url\":\"file:///missing.png\"}");
        awaitPost();
        // A missing file still posts, with the alert as plain text.
        assertEquals("No image", child().extras.getString(Notification.EXTRA_TEXT));
    }

    // The image loads on the loader's threads, and the notification follows on the main thread
    private void awaitPost() throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, stopping as soon as anything is posted;
        // if nothing comes, child then throws.
        for (int i = 0; i < 100 && posted().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chatPushWithTheChatScreenOpenIsBroadcastNotPosted() {
        // With the chat screen flagged open, a chat URL push goes out as ACTION_RESP_MESSAGE
        // instead of a notification, with the show name decoded from the URL, %20 becoming a
        // space.
        app.setOnChatScreen(true);
        push("RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");
        assertEquals(0, posted().size());
        Intent message = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ParseReceiver.ACTION_RESP_MESSAGE.equals(i.getAction())).findFirst().get();
        assertEquals("Morning Show", message.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void openLogsTheTapAndShowsThePush() {
        // 120 characters exceed the 97-character cut, so the log shows the message truncated while
        // MainActivity shows it whole.
        String alert = "x".repeat(120);
        push("OPEN", "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Drive\",\"pushStatusId\":\"7\"}");
        // Expected FA lines: a push_notification_tap event with the alert id, the message cut to
        // 97, the source and the URL, then a live_chat entry event; the keys come out sorted
        // because the analytics class orders them.
        assertEquals("push_notification_tap alert_id=7 message=" + "x".repeat(97) + " source=push_notification url=app://chat/Drive\n"
                + "live_chat action=entry origin=message push", ShadowLog.getLogsForTag("FA").stream().map(item -> item.msg).collect(Collectors.joining("\n")));
        assertEquals(alert, shownByMainActivity());
    }

    @Test
    public void tappingTheNotificationOpensThePush() {
        push("RECEIVE", "{\"alert\":\"Tap me\"}");
        // The content intent's saved intent is what a tap would fire, and it is fed to
        // NotificationActivity the same way.
        Intent tap = shadowOf(child().contentIntent).getSavedIntent();
        // NotificationActivity must finish during setup, after it sends the open broadcast.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).setup().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event is logged for a tap on a plain alert.
        assertEquals(1, ShadowLog.getLogsForTag("FA").size());
        assertEquals("Tap me", shownByMainActivity());
    }
}
