/*
 * Turns a notification tap into a broadcast: it copies the tap's extras, including the push data,
 * onto an ACTION_PUSH_OPEN intent aimed at ParseReceiver, sends it and closes at once without
 * setting a layout.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Opened by a tap on a push notification: hands the push extras on to ParseReceiver as Parse's
 * open action, which logs the tap and opens MainActivity.
 */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setClass makes the intent explicit, so only ParseReceiver receives it.
        Intent openIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN).setClass(this, ParseReceiver.class);
        if (getIntent().getExtras() != null) {
            openIntent.putExtras(getIntent().getExtras());
        }
        sendBroadcast(openIntent);
        // Finishing right after the send means the activity never shows; ParseReceiverTest checks
        // isFinishing.
        finish();
    }
}
