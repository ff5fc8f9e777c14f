/*
 * Handles Parse push broadcasts. On receipt, a chat push that arrives while the chat screen is
 * showing is forwarded as a local broadcast. Any other push becomes a grouped notification, with a
 * downloaded picture when the payload names one. When Parse reports a push as opened, the receiver
 * logs analytics and starts MainActivity. Both entry points read the same JSON payload from the
 * com.parse.Data extra and do nothing when it is absent. Neither override calls its superclass
 * method, so Parse's own notification and open handling never run.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Fixed id for the group summary, so each new push replaces the one summary instead of adding
     * another; children use random ids instead.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Summary and children share this key so the system bundles them under the one summary.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.classicrock961.NOTIFICATION_GROUP";
    /**
     * Action of the broadcast sent instead of a notification when a chat push arrives while the
     * chat screen is showing; receivers must match this string and the default category.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject payloadData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                String url = payloadData.optString("url");
                String msg = payloadData.optString("alert");
                String id = payloadData.optString("pushStatusId");

                // optString returns an empty string, not null, for an absent key, so this block
                // runs even when url or alert is missing, and the empty values are logged as they
                // are.
                if (url != null && msg != null) {
                    // Create the firebase analytics bundle
                    Bundle params = new Bundle();
                    params.putString("message", Utility.truncate(msg, 97));
                    params.putString("url", Utility.truncate(url, 97));
                    params.putString("source", "push_notification");

                    // Add the alert_id if present
                    if (id != null && !id.isEmpty()) {
                        params.putString("alert_id", id);
                    }

                    // Log firebase analytics event
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent("push_notification_tap", params);

                    // Create live chat firebase analytics bundle
                    if (url.startsWith("app://chat")) {
                        // Create the firebase analytics bundle
                        Bundle liveChatParams = new Bundle();
                        liveChatParams.putString("action", "entry");
                        liveChatParams.putString("origin", "message push");

                        // Log firebase analytics event
                        firebaseAnalytics.logEvent("live_chat", liveChatParams);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

                // All push extras, including the raw payload string, are copied so MainActivity
                // receives the same data Parse delivered.
                Intent activityIntent = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null) {
                    activityIntent.putExtras(intent.getExtras());
                }

                // NEW_TASK is required because a receiver's context is not an activity; CLEAR_TOP
                // closes any activities above an existing MainActivity in its task rather than
                // stacking a new copy.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(activityIntent);
            } catch (JSONException e) {
                // A malformed payload fails at the parse above, so neither event is logged nor the
                // activity started.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra("com.parse.Data") != null) {
            try {
                JSONObject payloadData = new JSONObject(intent.getStringExtra("com.parse.Data"));
                System.out.println("PUSH RECEIVED");

                // Read from application state at receive time; a chat push skips the notification
                // only while the chat screen is showing.
                boolean isChatActive = BrandedApplication.getContext().isOnChatScreen();
                String url = payloadData.optString("url");

                if (url != null && url.startsWith("app://chat") && isChatActive) {
                    // Send the broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_RESP_MESSAGE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the deeplink show name
                    String[] deepLinkPathArray = url.split("app://")[1].split("/");
                    if (deepLinkPathArray.length > 1 && !deepLinkPathArray[1].isEmpty()) {
                        try {
                            broadcastIntent.putExtra("deepLinkShowName", URLDecoder.decode(deepLinkPathArray[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sent as an ordinary broadcast; no notification is posted for this push.
                    context.sendBroadcast(broadcastIntent);

                } else {
                    String title = null;
                    String message = null;
                    boolean customSound = false;
                    boolean defaultSound = true;

                    if (payloadData.has("title")) {
                        title = payloadData.getString("title");
                    }

                    if (payloadData.has("alert")) {
                        message = payloadData.getString("alert");
                    }

                    // No sound key leaves customSound false, which means vibration only;
                    // push-sound.wav selects the bundled sound; any other value selects the system
                    // defaults.
                    if (payloadData.has("sound")) {
                        customSound = true;
                        if (payloadData.getString("sound").equals("push-sound.wav")) {
                            defaultSound = false;
                        } else {
                            defaultSound = true;
                        }
                    }

                    if (payloadData.has("media-url")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();

                        // title and message are reassigned above, so they are not effectively
                        // final; these copies let the anonymous listener capture them.
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final boolean finalSound = customSound;
                        final boolean finalDefaultSound = defaultSound;

                        // Loading is asynchronous, so the notification is posted later from the
                        // listener, after onPushReceive has returned.
                        ImageLoader.getInstance().loadImage(payloadData.getString("media-url"), options, new SimpleImageLoadingListener() {
                            // A failed or cancelled load posts the alert without the image.
                            // Nothing is posted without an alert.
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (loadedImage != null && finalMessage != null) {
                                    generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
                                } else if (finalMessage != null) {
                                    generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });

                    } else if (message != null) {
                        // A push with neither media nor an alert posts nothing.
                        generateNotification(context, intent, title, message, null, customSound, defaultSound);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a group summary and a child notification with the same content and tap action; the
     * child's random id keeps each push's entry separate.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean customSound, boolean defaultSound) {
        Random generator = new Random();
        Intent notificationIntent = new Intent(context, NotificationActivity.class);

        if (intent.getExtras() != null) {
            notificationIntent.putExtras(intent.getExtras());
        }

        notificationIntent.setPackage(context.getPackageName());
        // nextInt(8999) yields 0..8998, so codes fall in 999..9997. Distinct codes keep each
        // notification's PendingIntent separate, because with a shared code FLAG_UPDATE_CURRENT
        // would overwrite earlier notifications' extras with this push's payload. Two pushes can
        // still draw the same code.
        int requestCode = generator.nextInt(8999) + 999;

        PendingIntent pendingParseIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, hence the version branch.
            pendingParseIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingParseIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A payload without a title falls back to the app name.
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        // Build the actual notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingParseIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder builderChild = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingParseIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        if (image != null) {
            // Set the image, if it exists, and allow the notification to be expanded
            builder.setLargeIcon(image);
            // bigLargeIcon(null) hides the large icon while expanded so only the big picture
            // shows.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

            builderChild.setLargeIcon(image);
            builderChild.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));
        } else {
            // Allow the message to be expanded
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            builderChild.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // Check sound preference in settings
        SharedPreferences settingsPrefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean soundSetting;
        // An unset preference counts as sound on; only an explicit false silences pushes, which
        // then only vibrate.
        if (settingsPrefs.contains("PushSounds")) {
            soundSetting = settingsPrefs.getBoolean("PushSounds", false);
        } else {
            soundSetting = true;
        }

        if (soundSetting) {
            // If custom sound option is chosen, play the appropriate sound, otherwise use the
            // default mechanism for playing the notification sound
            if (customSound && !defaultSound) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.this_is_branded));
                builderChild.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.this_is_branded));
            } else if (customSound && defaultSound){
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builderChild.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                builderChild.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builderChild.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Give the child notification a random id
        int randomId = generator.nextInt(8999) + 1000;
        // The summary is posted only from API 24, where grouped notifications are bundled; earlier
        // versions get just the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        notificationManager.notify(randomId, builderChild.build());
    }
}
