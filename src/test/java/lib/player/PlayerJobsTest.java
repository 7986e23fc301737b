/*
 * Runs the app under Robolectric to exercise the player: the player screen and the sleep timer,
 * phone calls pausing playback, an EPUB read through the text-to-speech player, playlist editing,
 * positions kept across moves, and the progress bar, description and audio-focus handling. Most
 * tests start the app through PlayTest and poll with its waitFor and idle helpers, which drain the
 * main looper. Player, SleepTimer and PlayerService keep static state, so the timer and app are
 * stopped after every test and some tests clear fields themselves.
 */
package lib.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendatro.activities.MainActivity;
import com.rendatro.core.PlayTest;
import com.rendatro.db.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bolts.Task;
import lib.player.activities.PlayerActivity;
import lib.player.activities.ToolbarActivityBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import static com.rendatro.core.PlayTest.app;
import static com.rendatro.core.PlayTest.base;
import static com.rendatro.core.PlayTest.idle;
import static com.rendatro.core.PlayTest.playOnPhone;
import static com.rendatro.core.PlayTest.playing;
import static com.rendatro.core.PlayTest.waitFor;
import static com.rendatro.core.PlayTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20 the player screen and the sleep timer, J21 calls pause playback, J22 a book read aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Set by tests that start the app through PlayTest.startApp; it is used for menu clicks and
     * system services.
     */
    MainActivity activity;

    @After
    public void stopApp() {
        // SleepTimer's state is static, so it is cleared to keep a timer set in one test from
        // ticking in the next.
        SleepTimer.clearTimer();
        PlayTest.stopApp();
    }

    /** Starts the app and plays two found songs, "one" last, so the queue is one, two. */
    void playTwoSongs() throws Exception {
        activity = PlayTest.startApp();
        RecyclerView found = PlayTest.findMedia("one.mp3", "two.mp3");
        // Each play waits until the player reports that song, so the second click does not race
        // the first.
        playOnPhone(found, 1);
        waitFor(() -> playing("two.mp3"));
        playOnPhone(found, 0);
        waitFor(() -> playing("one.mp3"));
    }

    /** Picks the sleep timer in the main menu and a length in its dialog (unless null), then lets minutes tick by. */
    void sleepTimer(String length, int minutes) throws InterruptedException {
        if (length != null) {
            shadowOf(activity).clickMenuItem(com.rendatro.R.id.action_sleep);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's rows may not be built yet when it opens, so the test waits for the row
            // with the length's text before clicking its parent.
            waitFor(() -> withText(dialog.getWindow().getDecorView(), length) != null);
            ((View) withText(dialog.getWindow().getDecorView(), length).getParent()).performClick();
        }
        for (int i = 0; i < minutes; i++) {
            // ACTION_TIME_TICK is the system's once-a-minute broadcast. Sending it by hand counts
            // one minute per loop, and idle runs the receivers on the main looper.
            app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            idle();
        }
    }

    @Test
    public void thePlayerScreenControlsTheMediaAndTheSleepTimerStopsIt() throws Exception {
        playTwoSongs();
        PlayTest.playFor(10);
        shadowOf(activity).clickMenuItem(com.rendatro.R.id.action_player);
        PlayerActivity player = PlayTest.open(Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()));
        assertEquals(base + "page.html", ((TextView) player.findViewById(R.id.text_title)).getText().toString());
        // Ten seconds were played, so the seek bar must reach at least 8, which leaves some slack
        // for progress updates.
        waitFor(() -> ((SeekBar) player.findViewById(R.id.seekBar)).getProgress() >= 8);
        player.findViewById(R.id.button_pause).performClick();
        waitFor(() -> !Player.IsPlaying() && player.findViewById(R.id.button_play).isShown());
        player.findViewById(R.id.button_play).performClick();
        waitFor(() -> playing("one.mp3"));
        player.findViewById(R.id.button_next).performClick();
        waitFor(() -> playing("two.mp3"));
        player.findViewById(R.id.button_forward).performClick();
        waitFor(() -> Player.getCurrentPosition() >= 15000);

        // A timer set again replaces the first one.
        sleepTimer("30 minutes", 5);
        // A 30-minute timer ticked 5 times is replaced by a 15-minute one, and 14 ticks leave 15 -
        // 14 = 1 minute. Had the first timer stayed, 30 - 5 - 14 = 11 would remain.
        sleepTimer("15 minutes", 14);
        assertTrue(((TextView) player.findViewById(R.id.text_timer)).getText().toString().startsWith("sleep timer: "));
        assertEquals(1, SleepTimer.Minutes);
        assertTrue(playing("two.mp3"));
        // A null length skips the dialog. The last tick brings the timer to 0, which must stop the
        // player and release its media player.
        sleepTimer(null, 1);
        waitFor(() -> Player.state == Player.STATES.Stopped && Player.mediaPlayer == null);
    }

    @Test
    public void aCallPausesPlaybackAndItResumesAfter() throws Exception {
        playTwoSongs();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Checked with no waiting, so the pause must already have happened by the time
        // setCallState returns.
        assertEquals(Player.STATES.Paused, Player.state);
        assertFalse(Player.IsPlaying());
        // Ringing, answered, then ended; playback resumes only after the call goes idle.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> playing("one.mp3"));

        // Paused by the user before the call: the call's end leaves it paused.
        PlayTest.bar(activity, com.rendatro.R.id.button_pause).performClick();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Two seconds of play give any wrong resume time to happen before the check.
        PlayTest.playFor(2);
        assertFalse(Player.IsPlaying());
    }

    /**
     * The voice speaks each chapter in pieces, so the checks below compare pieces with these texts
     * by prefix.
     */
    static final String TEXT = "It is a truth universally acknowledged, that a single man in possession of a good fortune,"
            + " must be in want of a wife. However little known the feelings or views of such a man may be.";
    static final String TEXT2 = "Mr. Bennet was among the earliest of those who waited on Mr. Bingley. He had always intended to visit him.";

    @Test
    public void anEpubRoutedToTheTextPlayerIsReadAloudAndStopsWhenPaused() throws Exception {
        activity = PlayTest.startApp();
        File file = new File(app().getCacheDir(), "pg1342.epub");
        // Entries alternate name and content. The mimetype entry comes first, container.xml points
        // to content.opf, its spine orders c1 before c2, and toc.ncx names both chapters.
        String[] entries = {"mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>",
                "content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\"/><item id=\"c1\" href=\"c1.html\"/>"
                        + "<item id=\"c2\" href=\"c2.html\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
                "toc.ncx", "<ncx><navMap><navPoint><navLabel><text>Chapter 1</text></navLabel><content src=\"c1.html\"/></navPoint>"
                        + "<navPoint><navLabel><text>Chapter 2</text></navLabel><content src=\"c2.html\"/></navPoint></navMap></ncx>",
                "c1.html", "<html><body><p>" + TEXT + "</p></body></html>",
                "c2.html", "<html><body><p>" + TEXT2 + "</p></body></html>"};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        // A Gutenberg book, played from the EPUB file downloaded for it.
        Media book = new Media() {
            // The player reads the EPUB from getPlayUri, the local file, while uri stays the
            // book's web address.
            @Override
            public String getPlayUri() {
                return file.getPath();
            }
        };
        // EpubReader builds the address from the id pg_1342.
        book.uri = EpubReader.getGutenbergUrl("pg_1342");
        Player.playlist.medias().add(book);
        Player.Play(book);
        // Nothing is spoken before the voice is ready; then the first piece is, and the voice reports each piece
        // done on the main looper.
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && Player.state == Player.STATES.Playing);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(spoken().isEmpty());
        // The test reports a successful start itself, through the listener the player gave the
        // voice.
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Player.mediaPlayer instanceof TextPlayer);
        List<String> spoken = spoken();
        // Exactly one piece is spoken, and it is a prefix of TEXT, because the next piece waits
        // for this one's done report.
        assertTrue(spoken.size() == 1 && TEXT.startsWith(spoken.get(0)));
        Player.pause();
        PlayTest.playFor(2);
        // After the pause and two seconds of play, no further piece has been spoken.
        assertEquals(1, spoken().size());

        // Resumed, the chapter is read from its start; paused as the next one begins, that one is read again.
        String[] piece = new String[1];
        // The first piece that starts TEXT2 is the start of chapter 2. Pausing inside the callback
        // lands the pause just as that chapter begins.
        TextPlayer.onSpeakingEvents.filter(TEXT2::startsWith).first().subscribe(p -> {
            piece[0] = p;
            Player.pause();
        });
        Player.Play();
        waitFor(() -> piece[0] != null);
        // The pieces must join to: the first piece from before the pause, all of TEXT read again
        // from its start, then chapter 2's first piece. Nothing may be dropped or repeated in
        // between.
        assertEquals(spoken.get(0) + TEXT + piece[0], String.join("", spoken()));
        PlayTest.playFor(2);
        // n is the count before resuming, so the piece at index n is the first one spoken
        // afterwards, and it must be the same chapter-2 piece again.
        int n = spoken().size();
        Player.Play();
        waitFor(() -> spoken().size() > n);
        assertEquals(piece[0], spoken().get(n));

        // A book whose file can't be read is an error, and the voice of the book before is shut down.
        String none = new File(app().getCacheDir(), "none.epub").getPath();
        Media missing = new Media() {
            @Override
            public String getPlayUri() {
                return none;
            }
        };
        missing.uri = EpubReader.getGutenbergUrl("pg_1");
        Player.playlist.medias().add(missing);
        Player.Play(missing);
        // No file exists at none.epub, so the play ends in the Errored state.
        waitFor(() -> Player.state == Player.STATES.Errored);
        // The voice created for the first book must be shut down once the failing book is played.
        assertTrue(shadowOf(voice).isShutdown());
        // The test method lets any exception through, so this passes only if reading the missing
        // file returns without throwing.
        EpubReader.read(none);
    }

    static String ids(PlaylistBase list) {
        StringBuilder ids = new StringBuilder();
        // The ids are one letter each, so the joined string shows the order at a glance.
        for (IMedia m : list.Medias)
            ids.append(m.id());
        return ids.toString();
    }

    @Test
    public void aPlaylistKeepsItsCurrentMediaWhenEditedAndOrdersMediaWithoutADate() throws Exception {
        activity = PlayTest.startApp(); // stopped after the test
        PlaylistBase list = new PlaylistBase();
        // "b" appears twice, and only "z" has a date, 1000 ms after the epoch.
        for (String id : new String[]{"a", "b", "b", "c", "d", "x", "y", "z"}) {
            MediaBase m = new MediaBase();
            m.id = id;
            m.date = id.equals("z") ? new java.util.Date(1000) : null;
            list.Medias.add(m);
        }
        // Index 4 is "d".
        list.ix(4);
        // Both "b" entries go, leaving acdxyz. The current media stays "d" although its index
        // falls from 4 to 2.
        list.RemoveMedia("b");
        assertEquals("acdxyz", ids(list));
        assertEquals("d", list.GetCurrentMedia().id());
        // Moving index 0 to 2 takes "a" out (cdxyz) and inserts it at 2, giving cdaxyz.
        list.ReOrderMedia(0, 2);
        assertEquals("d", list.GetCurrentMedia().id());
        // Moving index 1 ("d") to 0 gives dcaxyz, and "d" is still current.
        list.ReOrderMedia(1, 0);
        assertEquals("dcaxyz", ids(list));
        assertEquals("d", list.GetCurrentMedia().id());

        // Media without a date keep their order and come first; the latest is the one with a date.
        assertEquals("z", list.GetLatestMedia().id());
        list.SortMediasByDate(false);
        assertEquals("dcaxyz", ids(list));
    }

    static List<String> spoken() {
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An empty list is returned until the player has created a voice, so checks made before
        // then still work.
        return voice == null ? java.util.Collections.emptyList() : shadowOf(voice).getSpokenTextList();
    }

    @Test
    public void aMoveWhilePausedOrALostFocusKeepsEachSongsPositionAndPlayReportsItsStart() throws Exception {
        playTwoSongs();
        IMedia two = (IMedia) Player.playlist.medias().get(1);
        // two's saved position, taken before one plays on for 10 seconds.
        long twoAt = two.position();
        PlayTest.playFor(10);
        Player.pause();
        // The screen's next button while paused: one's player must not write into two.
        Player.moveNext();
        // Waiting for the stop to complete means any position write has already happened before
        // the check.
        Player.Stop().waitForCompletion();
        assertEquals(twoAt, two.position());

        Task<Boolean> play = Player.Play(two);
        waitFor(() -> play.isCompleted() && playing("two.mp3"));
        // The task returned by Play completes with true once two is playing.
        assertTrue(play.getResult());

        PlayTest.playFor(3);
        // A new Player instance is enough to call the focus listener. A permanent loss must stop
        // playback, not pause it, and this is checked at once.
        new Player().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Player.STATES.Stopped, Player.state);
    }

    @Test
    public void theScreensShowPreparingAndTheDescriptionAndTheServiceGivesUpItsFocus() throws Exception {
        activity = PlayTest.startApp();
        ActivityController<ToolbarActivityBase> toolbar = Robolectric.buildActivity(ToolbarActivityBase.class).create();
        // The screen is given a plain view as its content before it starts.
        toolbar.get().setContentView(new View(toolbar.get()));
        toolbar.start().resume();
        // A preparing event, delivered when the main looper idles, must show the toolbar screen's
        // progress bar.
        Player.OnPreparingEvents.onNext(null);
        idle();
        assertEquals(View.VISIBLE, toolbar.get().findViewById(R.id.progressbar).getVisibility());
        toolbar.pause().stop().destroy();

        // The player screen shows this media's description.
        Player.media = new Media() {
            @Override
            public String description() {
                return "A talk on birds";
            }
        };
        PlayerActivity player = PlayTest.open(Robolectric.buildActivity(PlayerActivity.class));
        // The description reaches the web view through loadDataWithBaseURL.
        assertEquals("A talk on birds", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        // The service is created and destroyed. The listener it gives up on destroy must be the
        // same object it registered for focus.
        Robolectric.buildService(PlayerService.class).create().destroy();
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        // The static instance is cleared so later tests do not find the destroyed service.
        PlayerService.Instance = null;
    }
}
