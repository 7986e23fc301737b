/*
 * Drives the app's backend-facing screens under Robolectric against a local Backend on port 8089,
 * and checks both what the screens show and what the Backend recorded. Each test builds
 * MainActivity, reaches a screen through a menu item with open(), acts on it, then polls with
 * waitFor until the request has landed before it reads the Backend's lists and maps. The crash
 * tests replace CustomActivityOnCrash's process kill with ShadowProcessEnd and reset its static
 * counter first. They raise their errors on a separate thread through crash(), so the errors reach
 * the default uncaught exception handler.
 */
package com.rendatro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendatro.activities.FeedbackActivity;
import com.rendatro.activities.MainActivity;
import com.rendatro.activities.WebViewActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import lib.debug.ErrorActivity;
import lib.features.FeatureRequestsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

import static com.rendatro.AccountTest.find;
import static com.rendatro.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14 feedback, J15 feature requests, J18 crash reports, J23 help page and J24 new-version prompt,
 * each started from the main screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Set afresh before every test; the tests read its recorded feedback, features, admin mails
     * and version.
     */
    Backend backend;

    @Before
    public void setUp() throws Exception {
        // The app and the tests both use this port, and the help test expects the page URL on the
        // same port.
        backend = Backend.startOn(8089);
    }

    @Test
    public void feedbackReachesTheBackend() throws Exception {
        FeedbackActivity feedback = open(R.id.action_feedback, FeedbackActivity.class);
        type(feedback, R.id.text_message, "Casting stops after five minutes");
        type(feedback, R.id.text_email, "me@mail.example");
        feedback.findViewById(R.id.button_submit).performClick();

        // Finishing is the sign that the submit went through, so the toast and the Backend entry
        // are read only after it.
        waitFor(feedback::isFinishing);
        assertEquals("Thanks for sending your feedback.", ShadowToast.getTextOfLatestToast());
        // The newest entry is the one this submit added.
        Map<String, String> sent = backend.feedback.get(backend.feedback.size() - 1);
        assertEquals("Casting stops after five minutes", sent.get("message"));
        assertEquals("me@mail.example", sent.get("contact"));
    }

    @Test
    public void blankFeedbackIsRefused() throws Exception {
        // Recorded first, so the last check shows that the blank message added nothing, whatever
        // the list held before.
        int before = backend.feedback.size();
        FeedbackActivity feedback = open(R.id.action_feedback, FeedbackActivity.class);
        // A message of spaces only must count as blank, so the check covers trimming and not just
        // an empty field.
        type(feedback, R.id.text_message, "  ");
        feedback.findViewById(R.id.button_submit).performClick();
        waitFor(() -> "Please enter a message.".equals(ShadowToast.getTextOfLatestToast()));
        // Still open: a refused message keeps the user on the screen to type again.
        assertFalse(feedback.isFinishing());
        assertEquals(before, backend.feedback.size());
    }

    @Test
    public void featureRequestsListAddAndVote() throws Exception {
        // The nanoTime suffix keeps the text unique, because backend.features is keyed by this
        // text and a reused key would carry old votes over.
        String text = "Dark mode " + System.nanoTime();
        FeatureRequestsActivity features = open(R.id.action_features, FeatureRequestsActivity.class);
        // The add action opens a dialog, and the latest shown dialog is taken to be that one.
        shadowOf(features).clickMenuItem(R.id.action_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_feature)).setText(text);
        dialog.findViewById(R.id.button_add).performClick();

        // row() returns null until the list shows the new request, so this polls until the add has
        // gone through.
        waitFor(() -> row(features, text) != null);
        assertEquals("submitted", ((TextView) row(features, text).findViewById(R.id.text_status)).getText().toString());
        // A new request starts with the status "submitted" and no votes.
        assertEquals(0, backend.features.get(text).votes);

        row(features, text).findViewById(R.id.button_vote).performClick();
        // Waits on the row's own count first, then checks that the Backend saw exactly one vote.
        waitFor(() -> "1".equals(((TextView) row(features, text).findViewById(R.id.text_votes)).getText().toString()));
        assertEquals(1, backend.features.get(text).votes);
    }

    @Test
    public void aSecondVoteOnTheSameFeatureIsNotSent() throws Exception {
        String text = "Chapters " + System.nanoTime();
        // Put straight into the Backend's map, with only its id set, so the list shows it without
        // going through the add dialog.
        Backend.Feature feature = new Backend.Feature();
        feature._id = text;
        backend.features.put(text, feature);
        FeatureRequestsActivity features = open(R.id.action_features, FeatureRequestsActivity.class);

        waitFor(() -> row(features, text) != null);
        row(features, text).findViewById(R.id.button_vote).performClick();
        waitFor(() -> "1".equals(((TextView) row(features, text).findViewById(R.id.text_votes)).getText().toString()));
        row(features, text).findViewById(R.id.button_vote).performClick();
        // Gives any second vote request half a second to reach the Backend before the count is
        // read; waitFor alone would pass at once.
        Thread.sleep(500);
        waitFor(() -> row(features, text) != null);
        // Still 1, so the second tap sent nothing.
        assertEquals(1, backend.features.get(text).votes);
    }

    @Test
    @Config(instrumentedPackages = "cat.ereza.customactivityoncrash", shadows = ShadowProcessEnd.class)
    public void uncaughtErrorOpensErrorActivityWhichMailsTheReportAndRestarts() throws Exception {
        // The counter is static, so it is zeroed before this test's ends are counted.
        ShadowProcessEnd.ends = 0;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int mails = backend.adminMails.size();
        // The crash library handles this: it finishes the main screen and starts ErrorActivity.
        crash(new IllegalStateException("boom"));

        // The intent carries the library's extras, including the restart target used further down.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        // ErrorActivity sends the report mail on its own; the wait is for the mail count to pass
        // the one taken before the crash.
        waitFor(() -> backend.adminMails.size() > mails);
        Map<String, String> mail = backend.adminMails.get(backend.adminMails.size() - 1);
        assertEquals("Error From Rendatro", mail.get("subject"));
        // The mail text holds the stack trace, which carries the exception's class and message.
        assertTrue(mail.get("text").contains("java.lang.IllegalStateException: boom"));

        TextView restart = (TextView) error.findViewById(R.id.customactivityoncrash_error_activity_restart_button);
        assertEquals("Restart App", restart.getText().toString());
        // With a restart target in the extras, the button starts MainActivity and finishes the
        // error screen.
        restart.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());

        // Without a restart target the same button closes the app.
        intent.removeExtra("cat.ereza.customactivityoncrash.EXTRA_RESTART_ACTIVITY_CLASS");
        // Built from the same intent, now without the restart extra.
        ErrorActivity closing = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        closing.findViewById(R.id.customactivityoncrash_error_activity_restart_button).performClick();
        assertTrue(closing.isFinishing());
        assertNull(shadowOf(closing).getNextStartedActivity());
        // One end for the crash, one for the restart and one for the close.
        assertEquals(3, ShadowProcessEnd.ends);
    }

    @Test
    @Config(instrumentedPackages = "cat.ereza.customactivityoncrash", shadows = ShadowProcessEnd.class)
    public void aCrashAgainWithinSecondsIsLeftToAppWhichWritesTheLogFile() throws Exception {
        // App keeps the handler it found at start in _defaultUncaughtHandler and passes repeat
        // crashes on to it.
        App app = (App) RuntimeEnvironment.getApplication();
        // The handler App found at its start: the platform's, which ends the process.
        List<Throwable> ended = new ArrayList<>();
        // Records the throwable instead, so the test's process keeps running and the test can see
        // what App passed on.
        app._defaultUncaughtHandler = (thread, e) -> ended.add(e);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // App writes its log under its external files directory with this name.
        File log = new File(app.getExternalFilesDir(null), "Rendatro.log");
        crash(new IllegalStateException("first"));
        // A first crash goes to ErrorActivity and writes no log.
        assertFalse(log.exists());
        // Takes the ErrorActivity intent off the queue, so the last check sees only what the
        // second crash started.
        shadowOf(main).getNextStartedActivity();

        crash(new IllegalStateException("again"));
        // A crash again soon after writes the log, reaches the recorded handler with its own
        // message and starts no ErrorActivity.
        assertTrue(log.length() > 0);
        assertEquals("again", ended.get(0).getMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void helpOpensTheBackendHelpPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is the first child of the activity's content frame.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8089/help", shadowOf(page).getLastLoadedUrl());
        // A real request to the loaded URL shows that the Backend serves the page with 200, not
        // only that the URL was formed.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void aHigherBackendVersionShowsTheUpdatePrompt() throws Exception {
        // Above the app's own version, so the start-up check shows the prompt.
        backend.version = 2;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = main.getWindow().getDecorView();
            // The version comes from the Backend, so the prompt text is polled for; find looks the
            // view up by its text.
            waitFor(() -> find(root, "new Rendatro version available!") != null);
            find(root, "UPDATE").performClick();
            Intent update = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            // The update button opens the app package's store page with ACTION_VIEW.
            assertEquals("market://details?id=com.rendatro", update.getDataString());
        } finally {
            // Restored in finally, so a failed assertion does not leave the raised version on this
            // Backend.
            backend.version = 1;
        }
    }

    /**
     * Stands in for the end of the process that CustomActivityOnCrash brings about after a crash,
     * a restart or a close.
     */
    @Implements(CustomActivityOnCrash.class)
    public static class ShadowProcessEnd {
        /**
         * Counts calls to killCurrentProcess. It is static because the shadow replaces a static
         * method, and the test that reads it resets it.
         */
        static int ends;

        @Implementation
        protected static void killCurrentProcess() {
            // It only counts, so the test's process goes on running.
            ends++;
        }
    }

    /**
     * Throws on a thread of its own, so the error goes to the default uncaught exception handler.
     */
    static void crash(RuntimeException e) throws InterruptedException {
        // An uncaught throw on a new thread goes to Thread's default uncaught exception handler,
        // not to JUnit.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        // The join lets the handler finish before the caller checks what it did.
        thread.join();
    }

    <T extends Activity> T open(int menuItem, Class<T> screen) {
        // A fresh MainActivity for each call; menu items open their screens as new activities.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test if the menu item started a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the screen gets any extras that the main screen put
        // in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The shown row whose text is the feature's.
     */
    static View row(FeatureRequestsActivity features, String text) {
        // populateItems makes the shadow build the list's child views from its adapter, because no
        // real layout pass runs here.
        ListView list = (ListView) features.findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        // Only rows that exist as child views are searched, and null comes back when none of them
        // has the text, which the callers poll on.
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        return null;
    }
}
