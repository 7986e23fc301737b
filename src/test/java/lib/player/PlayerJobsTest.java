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
    MainActivity activity;

    @After
    public void stopApp() {
        SleepTimer.clearTimer();
        PlayTest.stopApp();
    }

    /** Starts the app and plays two found songs, "one" last, so the queue is one, two. */
    void playTwoSongs() throws Exception {
        activity = PlayTest.startApp();
        RecyclerView found = PlayTest.findMedia("one.mp3", "two.mp3");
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
            waitFor(() -> withText(dialog.getWindow().getDecorView(), length) != null);
            ((View) withText(dialog.getWindow().getDecorView(), length).getParent()).performClick();
        }
        for (int i = 0; i < minutes; i++) {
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
        sleepTimer("15 minutes", 14);
        assertTrue(((TextView) player.findViewById(R.id.text_timer)).getText().toString().startsWith("sleep timer: "));
        assertEquals(1, SleepTimer.Minutes);
        assertTrue(playing("two.mp3"));
        sleepTimer(null, 1);
        waitFor(() -> Player.state == Player.STATES.Stopped && Player.mediaPlayer == null);
    }

    @Test
    public void aCallPausesPlaybackAndItResumesAfter() throws Exception {
        playTwoSongs();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(Player.STATES.Paused, Player.state);
        assertFalse(Player.IsPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> playing("one.mp3"));

        // Paused by the user before the call: the call's end leaves it paused.
        PlayTest.bar(activity, com.rendatro.R.id.button_pause).performClick();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        PlayTest.playFor(2);
        assertFalse(Player.IsPlaying());
    }

    static final String TEXT = "It is a truth universally acknowledged, that a single man in possession of a good fortune,"
            + " must be in want of a wife. However little known the feelings or views of such a man may be.";

    @Test
    public void anEpubRoutedToTheTextPlayerIsReadAloudAndStopsWhenPaused() throws Exception {
        activity = PlayTest.startApp();
        File file = new File(app().getCacheDir(), "pg1342.epub");
        String[] entries = {"mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>",
                "content.opf", "<package><manifest><item id=\"ncx\" href=\"toc.ncx\"/><item id=\"c1\" href=\"c1.html\"/></manifest>"
                        + "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>",
                "toc.ncx", "<ncx><navMap><navPoint><navLabel><text>Chapter 1</text></navLabel><content src=\"c1.html\"/></navPoint></navMap></ncx>",
                "c1.html", "<html><body><p>" + TEXT + "</p></body></html>"};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        // A Gutenberg book, played from the EPUB file downloaded for it.
        Media book = new Media() {
            @Override
            public String getPlayUri() {
                return file.getPath();
            }
        };
        book.uri = EpubReader.getGutenbergUrl("pg_1342");
        Player.playlist.medias().add(book);
        Player.Play(book);
        // The first piece is spoken on the player's thread; the voice reports each piece done on the main looper.
        for (int i = 0; i < 100 && spoken().isEmpty(); i++)
            Thread.sleep(100);
        assertTrue(Player.mediaPlayer instanceof TextPlayer);
        List<String> spoken = spoken();
        assertTrue(spoken.size() == 1 && TEXT.startsWith(spoken.get(0)));
        Player.pause();
        PlayTest.playFor(2);
        assertEquals(1, spoken().size());

        Player.Play();
        waitFor(() -> String.join("", spoken()).equals(spoken.get(0) + TEXT));
    }

    static List<String> spoken() {
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return voice == null ? java.util.Collections.emptyList() : shadowOf(voice).getSpokenTextList();
    }

    @Test
    public void aMoveWhilePausedOrALostFocusKeepsEachSongsPositionAndPlayReportsItsStart() throws Exception {
        playTwoSongs();
        IMedia two = (IMedia) Player.playlist.medias().get(1);
        long twoAt = two.position();
        PlayTest.playFor(10);
        Player.pause();
        // The screen's next button while paused: one's player must not write into two.
        Player.moveNext();
        Player.Stop().waitForCompletion();
        assertEquals(twoAt, two.position());

        Task<Boolean> play = Player.Play(two);
        waitFor(() -> play.isCompleted() && playing("two.mp3"));
        assertTrue(play.getResult());

        PlayTest.playFor(3);
        new Player().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Player.STATES.Stopped, Player.state);
    }

    @Test
    public void theScreensShowPreparingAndTheDescriptionAndTheServiceGivesUpItsFocus() throws Exception {
        activity = PlayTest.startApp();
        ActivityController<ToolbarActivityBase> toolbar = Robolectric.buildActivity(ToolbarActivityBase.class).create();
        toolbar.get().setContentView(new View(toolbar.get()));
        toolbar.start().resume();
        Player.OnPreparingEvents.onNext(null);
        idle();
        assertEquals(View.VISIBLE, toolbar.get().findViewById(R.id.progressbar).getVisibility());
        toolbar.pause().stop().destroy();

        Player.media = new Media() {
            @Override
            public String description() {
                return "A talk on birds";
            }
        };
        PlayerActivity player = PlayTest.open(Robolectric.buildActivity(PlayerActivity.class));
        assertEquals("A talk on birds", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        Robolectric.buildService(PlayerService.class).create().destroy();
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        PlayerService.Instance = null;
    }
}
