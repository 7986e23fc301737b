/*
 * Robolectric tests of the two ways into search, with the test backend on port 8089. The menu
 * search lists one result per site, and a result opens in the browser. The home button's search
 * lists two results, and a query with no results sends the browser to a web search. enter fills
 * the latest input dialog and confirms it. layout, idle and waitFor are public static helpers that
 * other tests in the package import.
 */
package com.rendatro.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.search.SearchItem;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend on port 8089 serves the site pages, so the expected result URLs point at
        // localhost:8089.
        Backend.startOn(8089);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void menuSearchListsEachSitesResultAndAResultOpensInTheBrowser() {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        enter("big buck");

        SearchFragment search = (SearchFragment) shown();
        // Results arrive in the background; three are expected, one per site.
        waitFor(() -> search.adapter.getItemCount() == 3);
        Set<String> urls = new HashSet<>();
        // Every result shares the title, and the URLs are compared as a set, so their order does
        // not matter.
        for (SearchItem item : search.adapter.SearchResults) {
            assertEquals("Big Buck Bunny", item.title);
            urls.add(item.url);
        }
        Set<String> expected = new HashSet<>();
        for (String site : new String[]{"fmovies", "solarmovie", "123movies"})
            expected.add("http://localhost:8089/" + site + "/film/big-buck-bunny.html");
        assertEquals(expected, urls);

        // Laying out the fragment's view creates the recycler's rows, so the first row can be read
        // and clicked.
        layout(search.getView());
        TextView row = (TextView) search.recycler_view.getChildAt(0).findViewById(android.R.id.text1);
        assertEquals("Big Buck Bunny", row.getText().toString());
        String url = search.adapter.SearchResults.get(0).url;
        // Clicking a row replaces the search with the browser, which loads that result's URL.
        search.recycler_view.getChildAt(0).performClick();
        idle();
        BrowserFragment browser = (BrowserFragment) shown();
        assertEquals(url, shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void homeSearchButtonListsTwoSitesAndNoResultGoesToAWebSearch() {
        activity.findViewById(R.id.button_search).performClick();
        idle();
        enter("night of the living dead");
        SearchBarFragment bar = (SearchBarFragment) shown();
        // This search lists two results, one per site.
        waitFor(() -> bar.adapter.getItemCount() == 2);
        layout(bar.getView());
        assertEquals(2, bar.recycler_view.getChildCount());

        // Going home brings the search button back for a second search.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        idle();
        activity.findViewById(R.id.button_search).performClick();
        idle();
        // A query with no results leads to the browser instead of a list, hence the wait on the
        // fragment type.
        enter("nosuchfilm");
        waitFor(() -> shown() instanceof BrowserFragment);
        BrowserFragment browser = (BrowserFragment) shown();
        // The query is appended to the web search address: "nosuchfilm" gives
        // "...search?q=nosuchfilm".
        assertEquals("https://www.google.com/search?q=nosuchfilm", shadowOf(browser.webView).getLastLoadedUrl());
    }

    void enter(String words) {
        // The latest dialog must be a MaterialDialog with an input field, or the cast fails.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(words);
        // The positive button submits the words, and idle() runs what the submit posted.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Lays the view out on a 1080x1920 screen (shared by the tests of this package and ScreensTest).
     */
    public static void layout(View view) {
        // EXACTLY specs force the view to 1080x1920 whatever its layout parameters ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static void idle() {
        // Runs the tasks posted to the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 10 s for background work, idling the main looper between checks.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Checks up to 100 times with 100 ms sleeps between, about 10 s in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so callers need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
            // Idling after each sleep runs what background work posted to the main thread, which
            // the condition may depend on.
            idle();
        }
        // The final check turns a timeout into an assertion failure.
        assertTrue(condition.getAsBoolean());
    }
}
