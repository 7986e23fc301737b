/*
 * Checks the media info sheet and the playback error sheet that are reached from the history list.
 * setUp starts the Backend through BrowserTest's helper, a BrowserTest.MediaSite host for the
 * media URLs, and MainActivity. Each test records plays with LibraryTest.played, opens history and
 * taps through the sheets with BrowserTest's click, screenText and waitFor helpers.
 */
package com.rendatro.core;

import android.content.Intent;

import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.activities.TroubleshootActivity;
import com.rendatro.fragments.BrowserFragment;
import com.rendatro.fragments.BrowserTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.rendatro.fragments.BrowserTest.click;
import static com.rendatro.fragments.BrowserTest.find;
import static com.rendatro.fragments.BrowserTest.idle;
import static com.rendatro.fragments.BrowserTest.screenText;
import static com.rendatro.fragments.BrowserTest.shown;
import static com.rendatro.fragments.BrowserTest.startBackend;
import static com.rendatro.fragments.BrowserTest.waitFor;
import static com.rendatro.fragments.LibraryTest.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaSheetsTest {
    /**
     * Kept so that tearDown can destroy the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BrowserTest.MediaSite site;

    @Before
    public void setUp() throws Exception {
        startBackend();
        // The clip under /removed is the one the sheets report as offline.
        site = BrowserTest.MediaSite.startOn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void infoSheetShowsTheMediaWithAProbeAndItsButtonsWork() {
        String movie = site.url("/movie.mp4");
        // Position 30000 of a 120000 ms length; the two entries fill the history list.
        played(movie, "Big Buck Bunny", 30000, 120000);
        played(site.url("/removed/clip.webm"), "Removed clip", 1000, 60000);
        shadowOf(activity).clickMenuItem(R.id.action_history);
        waitFor(() -> screenText(activity).contains("Removed clip"));

        // Tapping the entry opens its info sheet, which probes the URL.
        click(activity, "Removed clip");
        waitFor(() -> screenText(activity).contains("OFFLINE"));
        // The probe finds this clip offline, and its sheet is closed before the next one opens.
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, "Big Buck Bunny");
        waitFor(() -> screenText(activity).contains("ONLINE"));
        // The sheet's line joins the content type, the URL and the probe result.
        assertTrue(screenText(activity).contains("video/mp4, " + movie + ", ONLINE"));

        click(activity, "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser that wraps the intent carrying the text in EXTRA_INTENT.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(movie));
        click(activity, "Play");
        // Play opens a dialog offering Disconnect, which is cancelled next.
        assertTrue(screenText(activity).contains("Disconnect"));
        ShadowDialog.getLatestDialog().cancel();
        click(activity, site.url("/page.html"));
        // Tapping the page link loads it in the browser fragment's WebView.
        assertEquals(site.url("/page.html"), shadowOf(((BrowserFragment) shown(activity)).webView).getLastLoadedUrl());
    }

    @Test
    public void failedPlaybackOpensTheErrorSheetWhoseButtonsWork() {
        String clip = site.url("/removed/clip.webm");
        played(clip, "Removed clip", 1000, 60000);
        shadowOf(activity).clickMenuItem(R.id.action_history);
        waitFor(() -> screenText(activity).contains("Removed clip"));
        // The row's own play button, not a tap on the row, which would open the info sheet.
        find(activity, "Removed clip").findViewById(R.id.button_play).performClick();
        idle();
        click(activity, "Play on phone");
        // The error sheet's text when the clip cannot be fetched.
        String message = "Could not retrieve media from the source content server, it may be offline.";
        waitFor(() -> screenText(activity).contains(message));
        click(activity, "Open in browser");
        // Open in browser hands the clip's URL to a view intent.
        assertEquals(clip, shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "Troubleshoot");
        assertEquals(TroubleshootActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Retry brings back the dialog with Disconnect, and Play on phone then fails the same way.
        click(activity, "Retry");
        assertTrue(screenText(activity).contains("Disconnect"));
        click(activity, "Play on phone");
        waitFor(() -> screenText(activity).contains(message));

        // This time the clip is handed to the phone's player.
        click(activity, "Play on phone");
        waitFor(() -> screenText(activity).contains("Playing through the phone"));
        // the phone's player (the decoder's shadow knows no such media) fails too, and the sheet is back
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && screenText(activity).contains("Go to page"));
        click(activity, "Go to page");
        // Go to page opens the clip's page under /removed in the browser.
        assertEquals(site.url("/removed/page.html"), shadowOf(((BrowserFragment) shown(activity)).webView).getLastLoadedUrl());
    }
}
