package com.rendatro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import lib.theme.Theme;

/**
 * Lists the usual causes of a media that will not play and what to try for each.
 */
public class TroubleshootActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Media will not play?\n\n"
                + "1. Retry: the link may have expired; reload the page in the browser and pick the media again.\n\n"
                + "2. Play through phone: the device may not reach the media's host; the phone then serves it.\n\n"
                + "3. Open in browser: the site may need its own page to play.\n\n"
                + "4. Check that the phone and the device are on the same Wi-Fi network.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
