/*
 * Robolectric tests of finding and setting subtitles for a queued medium. setUp grants storage
 * permission, builds the activity, waits for Player.playlist and queues a Sintel video from the
 * test backend. openSubtitles opens the queue and picks "Subtitles" from the first row's popup
 * menu. search then types words, picks a language by spinner position and waits for the progress
 * dialog to close. The tests check the saved .vtt file and where its path is kept, the queue row's
 * subtitle icon, an empty result for another language, and a null result when the server cannot
 * convert a file.
 */
package com.rendatro.fragments;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.activities.ScreensTest;
import com.rendatro.core.PlayUtil;
import com.rendatro.core.SubTitleUtil;
import com.rendatro.db.Media;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import bolts.Task;
import lib.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

import static com.rendatro.fragments.SearchTest.idle;
import static com.rendatro.fragments.SearchTest.layout;
import static com.rendatro.fragments.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Media media;
    /**
     * The queue's recycler view, set by openSubtitles and laid out again later to read the
     * subtitle icon.
     */
    ViewGroup queue;

    @Before
    public void setUp() throws Exception {
        Backend.startOn(8089);
        // Storage permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Player.playlist is created after startup, so queuing waits until it exists.
        waitFor(() -> Player.playlist != null);

        media = new Media();
        media.uri = "http://localhost:8089/videos/sintel.mp4";
        media.title = "Sintel";
        media.type = "video/mp4";
        // The medium is queued and then polled for in the playlist; the tests treat the queue's
        // first row as this medium.
        PlayUtil.queueBegin(media);
        waitFor(() -> Player.playlist.medias().contains(media));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aQueueItemGetsTheSubtitleSetFromASearch() throws Exception {
        SubtitleFragment subtitles = openSubtitles();
        // Spinner position 0 finds one subtitle for "sintel"; position 2 finds none.
        search(subtitles, "sintel", 0);
        assertEquals(1, subtitles._adapter.getCount());
        View row = subtitles.list_view.getChildAt(0);
        assertEquals("Sintel.2010.eng", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        assertEquals("English", ((TextView) row.findViewById(R.id.text_language)).getText().toString());

        row.findViewById(R.id.button_set_subtitle).performClick();
        // Setting the subtitle works in the background; the toast marks when it is done.
        waitFor(() -> "subtitle set".equals(ShadowToast.getTextOfLatestToast()));
        // Media.get reads the stored record by URI, whose subTitle holds the saved file's path.
        String path = Media.get(media.uri).subTitle;
        assertTrue(path.endsWith(".vtt"));
        // The saved file is WebVTT: a header, then the first cue with its start and end times.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .startsWith("WEBVTT\n\n00:00:01.000 --> 00:00:04.500\nWhat brings you"));
        // The in-memory media object has the same path as the stored record.
        assertEquals(path, media.subTitle);
        // SubTitleUtil.get maps the subtitle's URL to the same saved path.
        assertEquals(path, SubTitleUtil.get(subtitles._adapter.getItem(0).url));

        layout(queue);
        // The queue row of a medium with a subtitle shows the subtitle icon.
        assertEquals(View.VISIBLE, queue.getChildAt(0).findViewById(R.id.image_subtitle).getVisibility());
    }

    @Test
    public void aSearchWithNoSubtitleInTheLanguageLeavesTheListEmpty() {
        SubtitleFragment subtitles = openSubtitles();
        search(subtitles, "sintel", 2);
        assertEquals(0, subtitles._adapter.getCount());
        layout(queue);
        // With no subtitle set, the icon stays hidden but keeps its space.
        assertEquals(View.INVISIBLE, queue.getChildAt(0).findViewById(R.id.image_subtitle).getVisibility());
    }

    @Test
    public void aSubtitleTheServerCannotConvertIsNotSaved() {
        Task<String> saved = SubTitleUtil.save("http://localhost:8089/subtitles/Missing.srt");
        waitFor(saved::isCompleted);
        // The save task completes with a null result rather than a path.
        assertNull(saved.getResult());
    }

    /**
     * Opens the queue and picks "Subtitles" in its first item's menu.
     */
    SubtitleFragment openSubtitles() {
        shadowOf(activity).clickMenuItem(R.id.action_queue);
        idle();
        queue = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.recycler_view);
        // Laying the queue out first gives it a first row to click.
        layout(queue);
        queue.getChildAt(0).findViewById(R.id.button_options).performClick();
        idle();
        // The options menu is the latest popup window the application shows.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = ScreensTest.first(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals("Subtitles"))
                menu.performItemClick(null, i, i);
        idle();
        // The subtitle fragment is looked up by its tag, not by the container id.
        return (SubtitleFragment) activity.getSupportFragmentManager().findFragmentByTag("SubtitleFragment");
    }

    void search(SubtitleFragment subtitles, String words, int language) {
        ((EditText) subtitles.getView().findViewById(R.id.text_search)).setText(words);
        // The language is chosen by spinner position, not by name.
        subtitles._spinner.setSelection(language);
        subtitles.getView().findViewById(R.id.button_search).performClick();
        // The progress dialog is taken right after the click; the search is done once it stops
        // showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // Laying out the fragment gives list_view its rows for the checks.
        layout(subtitles.getView());
    }
}
