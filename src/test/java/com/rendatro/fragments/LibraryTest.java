/*
 * Robolectric tests of the history and bookmark screens and of the local stores behind them. Each
 * test starts the test backend and a media site through BrowserTest's helpers, builds
 * MainActivity, and then drives menu items, rows and dialogs. After each step it checks what the
 * screen shows, what the local database counts and what the backend holds in the user's JSON.
 * signIn and played build the state the app would hold: a signed-in user with an empty queue, and
 * media reported to the backend and then saved in history with a position. rows turns the list
 * shown into "title chrono progress%" strings so whole screens can be compared at once.
 */
package com.rendatro.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.db.Bookmark;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.db.PlaylistMedia;
import com.rendatro.db.User;
import com.rendatro.db.YouTubeMedia;
import com.rendatro.web_api.MediaApi;
import com.rendatro.web_api.Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

import static com.rendatro.fragments.BrowserTest.click;
import static com.rendatro.fragments.BrowserTest.find;
import static com.rendatro.fragments.BrowserTest.idle;
import static com.rendatro.fragments.BrowserTest.result;
import static com.rendatro.fragments.BrowserTest.screenText;
import static com.rendatro.fragments.BrowserTest.shown;
import static com.rendatro.fragments.BrowserTest.startBackend;
import static com.rendatro.fragments.BrowserTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Titles of the two bookmarks the bookmarks test expects a new user to sync to the backend;
     * the screen text is searched for them.
     */
    static final String CBS = "CBSN - Live Streaming Video News Channel - CBS News";
    static final String FOX = "FOX 11 Los Angles News";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Backend backend;
    BrowserTest.MediaSite site;

    @Before
    public void setUp() throws IOException {
        // Both servers are started before the activity is built, so they are already up when
        // MainActivity is created.
        backend = startBackend();
        site = BrowserTest.MediaSite.startOn();
        // setup() takes the activity through create, start and resume; idle() then runs what those
        // steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity, so each test works on the fresh one built in
        // setUp.
        controller.pause().stop().destroy();
    }

    @Test
    public void historyListsPlayedMediaWithPositionsPlaysOneAgainAndDeletesAll() {
        String user = signIn("viewer@mail.example");
        played(site.url("/movie.mp4"), "Big Buck Bunny", 30000, 120000);
        played(site.url("/trailer.mp4"), "Sintel trailer", 45000, 60000);
        // Saved to history without an onPlay call, so the backend has no title or duration for it:
        // the server history counts it, but the screen lists only the two played media.
        History.save(site.url("/never-played-on-server.mp4"), 5000);
        result(User.syncHistoryToServer());
        // Three entries: the two played media plus the one only saved to history.
        assertEquals(3, backend.users.get(user).getAsJsonArray("history").size());

        shadowOf(activity).clickMenuItem(R.id.action_history);
        // The list fills from background work, so the test polls until exactly two rows exist
        // before comparing them.
        waitFor(() -> rows().size() == 2);
        // Chrono is the duration and progress is position over duration. Sintel: 60000 ms is
        // 01:00, and 45000/60000 is 75%. Big Buck Bunny: 120000 ms is 02:00, and 30000/120000 is
        // 25%. The entry saved later is listed first.
        assertEquals(Arrays.asList("Sintel trailer 01:00 75%", "Big Buck Bunny 02:00 25%"), rows());

        // The row is found by its title text, and its play button opens a choice of where to play.
        find(activity, "Big Buck Bunny").findViewById(R.id.button_play).performClick();
        idle();
        click(activity, "Play on phone");
        waitFor(() -> Player.playlist.medias().size() == 1);
        // Playing from history leaves the playlist with only that medium, whose id is its URL.
        assertEquals(site.url("/movie.mp4"), Player.playlist.medias().get(0).id());

        // The remove menu item asks for confirmation first; YES clears the local history and the
        // backend's copy.
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        click(activity, "YES");
        // Waits for both the empty screen and the emptied backend history, since the two update
        // separately.
        waitFor(() -> rows().isEmpty() && backend.users.get(user).getAsJsonArray("history").size() == 0);
        assertEquals(0, History.count(History.class));
    }

    @Test
    public void bookmarksShowTheDefaultsOpenInTheBrowserRemoveOneAndDeleteAll() {
        String user = signIn("reader@mail.example");
        // Syncing a new user's bookmarks puts the two default ones on the backend.
        result(User.syncBookmarksToServer());
        assertEquals(2, backend.users.get(user).getAsJsonArray("bookmarks").size());

        shadowOf(activity).clickMenuItem(R.id.action_bookmarks);
        waitFor(() -> screenText(activity).contains(CBS) && screenText(activity).contains(FOX));
        click(activity, FOX);
        // Clicking a bookmark replaces the list with the browser fragment, which loads the
        // bookmark's address.
        assertEquals("http://www.foxla.com/live", shadowOf(((BrowserFragment) shown(activity)).webView).getLastLoadedUrl());

        // The browser has replaced the list, so the bookmarks screen is opened again before the
        // next steps.
        shadowOf(activity).clickMenuItem(R.id.action_bookmarks);
        waitFor(() -> screenText(activity).contains(CBS));
        // Removing a row deletes that bookmark locally, so one of the two remains.
        find(activity, CBS).findViewById(R.id.button_remove).performClick();
        idle();
        assertFalse(screenText(activity).contains(CBS));
        assertEquals(1, Bookmark.count(Bookmark.class));

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        // Cancelling the confirmation dialog must leave the remaining bookmark in place, as the
        // count check shows.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, Bookmark.count(Bookmark.class));
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        click(activity, "YES");
        // Waits for the row to leave the screen and for the backend list to empty, because the two
        // change at different times.
        waitFor(() -> !screenText(activity).contains(FOX)
                && backend.users.get(user).getAsJsonArray("bookmarks").size() == 0);
        assertEquals(0, Bookmark.count(Bookmark.class));
    }

    @Test
    public void storedHistoryKeepsTheNewestAndStoredPlaylistsKeepTitleAndYouTubeMedia() {
        // Starts from an empty history so the counts below are exact.
        History.deleteAll();
        for (int i = 0; i < 200; i++)
            History.save(site.url("/old" + i + ".mp4"), i);
        String last = site.url("/last.mp4");
        // Saves the same URL again until the count drops below 200, giving up after 1000 tries;
        // the assertion that follows shows the trim kept the newest entry.
        for (int i = 0; i < 1000 && History.count(History.class) >= 200; i++)
            History.save(last, 1000); // trims now and then
        assertTrue(History.has(last));

        Playlist saved = new Playlist();
        // The playlist id is set by hand before the save, and the media calls below use it as the
        // key.
        saved._id = "viewer|Saved";
        saved.title = "Saved";
        saved.save();
        YouTubeMedia tube = new YouTubeMedia();
        tube.uri = tube.link = "https://www.youtube.com/watch?v=bunny01";
        tube.thumbnail = site.url("/tube.jpg");
        Media movie = new Media();
        movie.uri = site.url("/movie.mp4");
        // Appending the movie and then prepending the YouTube item gives the stored playlist two
        // media.
        result(Playlist.appendMedia(saved._id, movie));
        result(Playlist.prependMedia(saved._id, tube));
        // result() blocks on the getAll task; the test reads the first playlist returned and
        // expects it to be this one.
        Playlist loaded = result(Playlist.getAll()).get(0);
        assertEquals("Saved", loaded.title);
        assertEquals(2, loaded.medias.size());
        // removeFromPlaylist returns how many rows it deleted: one, for the movie's URI.
        assertEquals(1, PlaylistMedia.removeFromPlaylist(saved._id, movie.uri));

        YouTubeMedia fresh = new YouTubeMedia(); // no thumbnail: fetched before the save
        fresh.uri = fresh.link = "https://www.youtube.com/watch?v=bunny02";
        // The interrupt flag is set so that the thumbnail fetch done inside save runs on an
        // interrupted thread; the test passes if save returns without throwing.
        Thread.currentThread().interrupt();
        fresh.save();
        // Clears the interrupt flag so it does not carry over into later work on this thread.
        Thread.interrupted();
    }

    /** Title, duration and progress of each row of the list shown. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // The returned text is not used; the call is made only for what it does before the rows
        // are read.
        screenText(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // With no recycler view on screen the result is an empty list, which the delete-all check
        // accepts as an empty history.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes, for example, "Sintel trailer 01:00 75%" from the title, chrono and
            // progress views.
            rows.add(((TextView) row.findViewById(R.id.text_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_chrono)).getText() + " "
                    + ((ProgressBar) row.findViewById(R.id.progress)).getProgress() + "%");
        }
        return rows;
    }

    /** Signs up on the backend and keeps the user as the sign-up screen does, with an empty queue. */
    public static String signIn(String email) {
        // Signs up or logs in with a fixed password; result() waits for the server task and
        // returns the user.
        User user = result(Server.signUpOrLoginUser(email, "secret"));
        user.save();
        // The user is stored and made the current instance before the empty queue is created.
        User.setInstance(user);
        result(User.createEmptyQueue());
        // Returns the email, which the tests use as the key into backend.users.
        return email;
    }

    /**
     * What the app keeps of a media played: the backend learns it when playback starts, the history
     * keeps the position when it pauses.
     */
    public static Media played(String uri, String title, long position, long duration) {
        Media media = new Media();
        media.uri = uri;
        media.title = title;
        media.type = "video/mp4";
        media.duration = duration;
        // The link is the URI's folder plus "page.html": a URI ending in "/movie.mp4" gets a link
        // ending in "/page.html".
        media.link = uri.substring(0, uri.lastIndexOf('/') + 1) + "page.html";
        // The backend learns of the media first, then the position is saved in history.
        result(MediaApi.onPlay(media));
        History.save(uri, position);
        return media;
    }
}
