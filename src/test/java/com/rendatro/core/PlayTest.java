/*
 * Plays media on the phone under Robolectric and provides the shared setup that other player tests
 * use. startApp resets the player's static state, starts the Backend and a NanoHTTPD host on a
 * free port, fixes the length the MediaPlayer shadow gives each media, and opens MainActivity.
 * open() keeps every controller in screens, so that stopApp can destroy them and stop the host
 * after each test. Time moves only through idle() and playFor(), and both also post to the
 * player's looper thread so its work runs; waitFor polls with real sleeps between idles. findMedia
 * feeds page requests to the browser client to fill the found-media sheet, and playOnPhone plays a
 * row from it.
 */
package com.rendatro.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.db.History;
import com.rendatro.events.GoToBrowserEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import fi.iki.elonen.NanoHTTPD;
import lib.player.IMedia;
import lib.player.MediaSessionCallback;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.fragments.PlayerBarFragment;
import lib.player.speedplayer.CustomMediaPlayer;
import lib.videoview.VideoViewActivity2;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 playing on the phone; its helpers start and drive the app for QueueTest and PlayerJobsTest too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // the rows of a list all on screen
public class PlayTest {
    /**
     * Public and static so that other test classes can read what the app stored.
     */
    public static Backend backend;
    /**
     * Ends with a slash; each media's id is base plus its name.
     */
    public static String base;
    static NanoHTTPD host;
    /**
     * Every controller opened by open(), in order, so index 0 is the main screen from startApp.
     */
    static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Starts the app as a guest on a fresh install, with the backend stand-in and a web host whose page requests
     * media; the phone's decoder (the MediaPlayer shadow) takes each media as 2 minutes long.
     */
    public static MainActivity startApp() throws Exception {
        // The browser's progress bar animates while a page loads: frames run only as the clock moves (idle()).
        ShadowChoreographer.setPaused(true);
        // The player is static and outlives the app of the test before.
        Player.releaseMediaPlayer();
        // Stopped before the fields below are cleared, so that nothing left running updates them
        // afterwards.
        Player.stopProgressUpdates();
        Player.playlist = null;
        Player.state = null;
        Player.Settings.PlayBackSpeed = 1;
        PlayerService.Instance = null;
        // Cleared so that no positions from an earlier test remain in memory.
        History._positions = null;
        PlayUtil.sessionIndex = -1;
        backend = Backend.startOn(8089);
        // Drops any queue left on the Backend, so the queue size checked at the end counts only
        // this test's media.
        backend.playlists.remove("null|QUEUE");
        // Port 0 lets the system pick a free port, which is read back for base.
        host = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                // The type is chosen by extension only; every body is the same short text.
                String type = uri.endsWith(".mp4") ? "video/mp4" : uri.endsWith(".mp3") ? "audio/mpeg" : "text/html";
                return newFixedLengthResponse(Response.Status.OK, type, "media");
            }
        };
        // true runs the server as a daemon thread, so it cannot keep the JVM alive.
        host.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://localhost:" + host.getListeningPort() + "/";
        // No error is scheduled; a test that needs one sets its own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        MainActivity activity = open(Robolectric.buildActivity(MainActivity.class));
        // The playlist is loaded after start and stays null until then.
        waitFor(() -> Player.playlist != null);
        return activity;
    }

    public static <T extends Activity> T open(ActivityController<T> controller) {
        // setup() runs create, start and resume, and the controller is kept so that stopApp
        // destroys it.
        screens.add(controller.setup());
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        stopApp();
    }

    public static void stopApp() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        screens.clear();
        host.stop();
    }

    /** Runs the main looper for one frame. */
    public static void idle() {
        // 16 ms of main-looper time, one frame at 60 per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Called after every move, so the player's thread also takes the messages now due.
        wakePlayer();
    }

    /** The clock's move does not always wake the player's thread here, as it would on a phone: a message does. */
    static void wakePlayer() {
        // Only the live thread named player-looper is woken; an empty post is enough to do it.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("player-looper") && looper.getThread().isAlive())
                new Handler(looper).post(() -> { });
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 100 ms sleep plus one idle: about 10 s of real time but only 1.6
        // s of main clock. It stops early once done is true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // Asserts after the loop, so a condition that is still false fails the test here rather
        // than letting it go on.
        assertTrue(done.getAsBoolean());
    }

    /** Lets the media play on for the given seconds of the phone's clock. */
    public static void playFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Each round moves the main clock one second, wakes the player's thread and gives it
            // 20 ms of real time, so playFor(10) moves the clock 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            wakePlayer();
            Thread.sleep(20);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static View find(View view, Predicate<View> match) {
        // Preorder: the root first, then each child's tree; the loop's instanceof check stops at
        // leaves.
        if (match.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    public static View withText(View root, String text) {
        // Needs the exact whole text and isShown, so hidden copies of the same text are not
        // returned.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown());
    }

    /**
     * Opens the host's page in the browser and hands its client the media the page requests (the WebView engine is
     * the host), one at a time so the media-found sheet lists them in that order; returns the sheet's list.
     */
    public static RecyclerView findMedia(String... names) throws Exception {
        // Loads the host's page in the app's browser through the event bus.
        EventBus.getDefault().post(new GoToBrowserEvent(base + "page.html"));
        idle();
        // The WebView of the main screen, the first screen opened by startApp.
        WebView webView = ((MainActivity) screens.get(0).get()).browserFragment.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The shadow WebView runs no page, so the client's callbacks are called directly.
        client.onPageStarted(webView, base + "page.html", null);
        for (int i = 0; i < names.length; i++) {
            // Each call passes one media URL to the client as a request the page made.
            client.shouldInterceptRequest(webView, base + names[i]);
            int row = i;
            // Waits until row i is bound before the next request, so names given as "a", "b" end
            // up in rows 0 and 1.
            waitFor(() -> sheetList() != null && sheetList().findViewHolderForAdapterPosition(row) != null);
        }
        return sheetList();
    }

    static RecyclerView sheetList() {
        // Null before any dialog has been shown; otherwise the latest dialog's recycler_view,
        // which may itself be null.
        return ShadowDialog.getLatestDialog() == null ? null : (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
    }

    /** Taps play on a row: devices are on the network but none is connected, so the picker offers to play on the phone. */
    public static void playOnPhone(RecyclerView list, int row) {
        // The view holder is null for a row that is not laid out; the class's tall screen
        // qualifier keeps every row on screen.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.button_play).performClick();
        idle();
        // The picker is the latest dialog, and its button is found by its text.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play on phone").performClick();
    }

    public static View bar(MainActivity activity, int id) {
        // Looks a view up inside the fragment shown in R.id.player_bar.
        return activity.getSupportFragmentManager().findFragmentById(R.id.player_bar).getView().findViewById(id);
    }

    public static boolean playing(String name) {
        // Read once, so the null check and id() see the same media even if another thread changes
        // it.
        IMedia media = Player.media;
        return Player.IsPlaying() && media != null && media.id().equals(base + name);
    }

    @Test
    public void playsVideoAndAudioOnThePhoneFromTheFoundList() throws Exception {
        MainActivity activity = startApp();
        // Nothing is queued yet, so play only shows a toast.
        bar(activity, R.id.button_play).performClick();
        idle();
        assertEquals("nothing queued", ShadowToast.getTextOfLatestToast());

        RecyclerView found = findMedia("movie.mp4", "song.mp3");
        playOnPhone(found, 0);
        // Playing a video starts the video screen.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        VideoViewActivity2 video = open(Robolectric.buildActivity(VideoViewActivity2.class, shadowOf(app()).getNextStartedActivity()));
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.videoSurface);
        // The fake surface holder does not call its callbacks, so surfaceCreated is fired by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // Created from the started-service intent so that its notification can be read later.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, shadowOf(app()).getNextStartedService()).create();
        // Waits until the movie plays and the loading view is hidden.
        waitFor(() -> playing("movie.mp4") && !video.findViewById(R.id.loading).isShown());
        // The Backend holds a record for the played media.
        assertTrue(backend.media.containsKey(base + "movie.mp4"));
        // Sent to the background and back: the surface goes and comes again, and the video plays on. The
        // phone's player refuses a second prepare, as a device's does.
        shadowOf((MediaPlayer) Player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        playFor(10);
        // The controller is the surface container's second child; the first child of its second
        // child is the play/pause toggle.
        ViewGroup controller = (ViewGroup) ((ViewGroup) video.findViewById(R.id.videoSurfaceContainer)).getChildAt(1);
        ((ViewGroup) controller.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> !Player.IsPlaying());
        // Pausing stored the position, at least the 10 s played.
        assertTrue(History.getPositions().get(base + "movie.mp4") >= 10000);
        ((ViewGroup) controller.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> Player.state == Player.STATES.Playing && Player.IsPlaying());
        playFor(10);
        ((ViewGroup) controller.getChildAt(1)).getChildAt(0).performClick();
        waitFor(() -> !Player.IsPlaying());
        // Another 10 s played, so the stored position is at least 20000.
        assertTrue(History.getPositions().get(base + "movie.mp4") >= 20000);

        waitFor(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        View notification = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app(), null);
        // The notification's track name shows the page URL, not the media's.
        assertEquals(base + "page.html", ((TextView) notification.findViewById(R.id.status_bar_track_name)).getText().toString());
        while (shadowOf(app()).getNextStartedService() != null) ;
        notification.findViewById(R.id.button_play).performClick();
        // Hands that intent to the running service as a new start command.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> playing("movie.mp4"));
        // A media-button pause key pauses at once.
        new MediaSessionCallback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(Player.IsPlaying());
        ((ViewGroup) controller.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(video.isFinishing());

        playOnPhone(found, 1);
        waitFor(() -> playing("song.mp3"));
        // Audio starts no screen.
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());
        // The exited video screen goes, and leaves the song playing.
        screens.remove(1).pause().stop().destroy();
        assertTrue(playing("song.mp3"));
        // The song's clock starts when the player's thread takes its seek, which may fall a few ms
        // into the first second.
        playFor(21);
        bar(activity, R.id.button_pause).performClick();
        assertTrue(History.getPositions().get(base + "song.mp3") >= 20000);
        JsonObject stored = backend.media.get(base + "song.mp3");
        // The stored duration equals the player's; a missing field counts as 0, so the two sides
        // can still be compared.
        assertEquals(Player.getDuration(), stored.has("duration") ? stored.get("duration").getAsInt() : 0);
        // The song played last is at the head of the queue.
        assertEquals(base + "song.mp3", ((IMedia) Player.playlist.medias().get(0)).id());
        // Both played media are in the queue on the Backend.
        assertEquals(2, backend.playlists.get("null|QUEUE").getAsJsonArray("medias").size());
    }

    @Test
    public void theBarSkipsSeeksAndMovesOnTheEndIsSavedAndAnotherSpeedTakesTheSpeedPlayer() throws Exception {
        MainActivity activity = startApp();
        RecyclerView found = findMedia("one.mp3", "two.mp3", "movie.mp4");
        // Row 1 is played before row 0, and next from one.mp3 then goes to two.mp3, as the checks
        // below show.
        playOnPhone(found, 1);
        waitFor(() -> playing("two.mp3"));
        playOnPhone(found, 0);
        waitFor(() -> playing("one.mp3"));
        int at = Player.getCurrentPosition();
        bar(activity, R.id.button_ff).performClick();
        // Fast forward moves at least 15 s.
        waitFor(() -> Player.getCurrentPosition() >= at + 15000);
        bar(activity, R.id.button_rew).performClick();
        // Rewind goes back below that point.
        waitFor(() -> Player.getCurrentPosition() < at + 15000);
        bar(activity, R.id.button_next).performClick();
        waitFor(() -> playing("two.mp3"));
        bar(activity, R.id.button_back).performClick();
        waitFor(() -> playing("one.mp3"));
        PlayerBarFragment barFragment = (PlayerBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_bar);
        SeekBar seekBar = (SeekBar) bar(activity, R.id.seekBar);
        // Called as a user drag and release; the wait for 60000 ms, half of 120000, shows that 500
        // seeks to the middle.
        barFragment.onProgressChanged(seekBar, 500, true);
        barFragment.onStopTrackingTouch(seekBar);
        waitFor(() -> Player.getCurrentPosition() >= 60000);

        // 61 s from the middle passes the end of the 120000 ms media, so the player moves on to
        // the next one.
        playFor(61);
        waitFor(() -> playing("two.mp3"));
        // A media that played to its end stores its full length as its position.
        assertEquals(120000, (long) History.getPositions().get(base + "one.mp3"));

        assertFalse(Player.mediaPlayer instanceof CustomMediaPlayer);
        // Any speed other than 1 makes the player switch to CustomMediaPlayer; startApp sets the
        // speed back to 1.
        Player.SetPlaybackSpeed(1.5f);
        waitFor(() -> playing("two.mp3") && Player.mediaPlayer instanceof CustomMediaPlayer);
        playOnPhone(found, 2);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Starting the video leaves CustomMediaPlayer.
        assertFalse(Player.mediaPlayer instanceof CustomMediaPlayer);
    }

    @Test
    public void mediaGoneFromItsHostOpensTheErrorSheetAndQueuesNothing() throws Exception {
        startApp();
        RecyclerView found = findMedia("movie.mp4");
        // The host is gone before playback starts, so fetching the media fails.
        host.stop();
        playOnPhone(found, 0);
        String message = "Could not retrieve media from the source content server, it may be offline.";
        waitFor(() -> Player.state == Player.STATES.Errored && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        // A media that failed to load is not queued.
        assertTrue(Player.playlist.medias().isEmpty());
    }

    @Test
    public void aDecoderErrorWhilePlayingOpensTheErrorSheetForThatMedia() throws Exception {
        startApp();
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(120000, 0);
        // The shadow decoder raises MEDIA_ERROR_UNKNOWN, whose value 1 shows as arg1 below, 2 s
        // into the media.
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        playOnPhone(findMedia("song.mp3"), 0);
        waitFor(() -> playing("song.mp3"));
        // Three seconds take playback past the 2 s mark.
        playFor(3);
        waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "mediaPlayer.onError: arg1=1, arg2=0") != null);
        assertEquals(Player.STATES.Errored, Player.state);
        // The error sheet names the failed media's URL.
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), base + "song.mp3") != null);
    }
}
