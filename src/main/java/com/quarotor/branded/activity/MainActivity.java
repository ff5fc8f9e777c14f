/*
 * Shows the alert string of the push JSON, passed in the com.parse.Data extra, in the text view;
 * with no such extra the layout's own text stays.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quarotor.branded.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen. Opened from a push, it shows that push's alert.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String pushData = getIntent().getStringExtra("com.parse.Data");
        if (pushData != null) {
            // A payload that is not JSON, or has no alert, throws JSONException, which is only
            // printed, so the screen still opens with its default text.
            try {
                ((TextView) findViewById(R.id.text)).setText(new JSONObject(pushData).getString("alert"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
