/*
 * Robolectric tests of the local files screen and of the media store scan. A ContentProvider
 * registered under MediaStore's authority answers queries from a fixed table of three videos. The
 * tests grant or withhold storage permission, open the screen from the menu, and then check the
 * rows listed and that a picked video starts the video activity. One test replaces the provider
 * with a single audio track that has no album id and checks that the scan task still completes.
 */
package com.rendatro.fragments;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.adapters.QueueAdapter;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;

import bolts.Task;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.Mediastore;
import lib.player.IPlaylist;
import lib.player.Player;
import lib.videoview.VideoViewActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.backend.Backend;

import static com.rendatro.fragments.SearchTest.idle;
import static com.rendatro.fragments.SearchTest.layout;
import static com.rendatro.fragments.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The device's media store: its videos (_id, title, duration, path); the 3gp one is not listed.
     */
    public static class Videos extends ContentProvider {
        /**
         * Column names in the order of each ROWS entry; indexOf maps a projected column to its
         * position in a row.
         */
        static final List<String> COLUMNS = Arrays.asList("_id", "title", "duration", "_data");
        /**
         * Each row's first value is the _id that a single-item URI must end with, for example
         * ".../2" for Sintel.
         */
        static final Object[][] ROWS = {{1L, "Big Buck Bunny", 596000, "/sdcard/Movies/big_buck_bunny.mp4"},
                {2L, "Sintel", 888000, "/sdcard/Movies/sintel.mp4"}, {3L, "Trailer", 52000, "/sdcard/Movies/trailer.3gp"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns the caller asked for, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS)
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + row[0])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection)
                        builder.add(row[COLUMNS.indexOf(column)]);
                }
            return cursor;
        }

        /**
         * Only query serves data; onCreate returns true so the provider counts as started, and the
         * other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The backend listens on port 8089 before the activity is built.
        Backend.startOn(8089);
        // Registers Videos under the media store's authority, so the app's media store queries
        // reach this table.
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void withStoragePermissionTheVideosAreListedAndOnePlays() {
        // Storage permission is granted before the screen opens; the refusal test leaves it out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_local_files);
        idle();
        LocalFilesFragment fragment = (LocalFilesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // _adapter is set only when the background load finishes, so the test polls for it.
        waitFor(() -> fragment._adapter != null);

        // Laying out the fragment's view makes the recycler create its child rows.
        layout(fragment.getView());
        // Two rows are listed out of the provider's three.
        assertEquals(2, fragment.recycler_view.getChildCount());
        View row = fragment.recycler_view.getChildAt(1);
        assertEquals("Sintel", ((TextView) row.findViewById(R.id.text_title)).getText().toString());

        // Clicking a row opens a bottom sheet that lists the picked video as a queue item.
        row.performClick();
        idle();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        View list = sheet.findViewById(R.id.recycler_view);
        layout(list);
        View item = ((RecyclerView) list).getChildAt(0);
        assertEquals("Sintel", ((TextView) item.findViewById(R.id.text_title)).getText().toString());
        // The phone's decoder knows the file, which the app serves through its own server.
        Media sintel = (Media) ((QueueAdapter) ((RecyclerView) list).getAdapter()).medias.get(0);
        // Registers the play URI with ShadowMediaPlayer, with a duration of 888000 ms and no
        // preparation delay, so the player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sintel.getPlayUri()), new ShadowMediaPlayer.MediaInfo(888000, 0));
        item.findViewById(R.id.button_play).performClick();
        idle();
        // The play button opens one more dialog, whose own play button starts playback.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_play).performClick();
        // A video plays in the video screen.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peekNextStartedActivity leaves the recorded start in place, so getNextStartedActivity
        // below can still read it.
        waitFor(() -> app.peekNextStartedActivity() != null);
        assertEquals(VideoViewActivity2.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertEquals(sintel.id(), Player.GetCurrentMedia().id());
    }

    @Test
    public void aTrackWithoutAnAlbumEndsTheAlbumScan() throws Exception {
        // Replaces the Videos provider for this test only with one that answers every query with
        // the same track.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Videos() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The track's row (title, _id, duration, album, album id, path), or its path alone.
                MatrixCursor cursor = new MatrixCursor(projection);
                // A six-column query gets the full track row, whose album id, the fifth value, is
                // null; any other projection gets only the path.
                cursor.addRow(projection.length == 6 ? new Object[]{"Track", 7L, 1000, "Album", null, "/sdcard/Music/track.mp3"} : new Object[]{"/sdcard/Music/track.mp3"});
                return cursor;
            }
        });
        Task<List<IPlaylist>> scan = Mediastore.getLocalPlaylist(RuntimeEnvironment.getApplication(), Playlist.class, Media.class);
        // Passes if the scan task finishes within five seconds, whether it ends with a result or
        // an error.
        assertTrue(scan.waitForCompletion(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutStoragePermissionItIsRefused() {
        // No permission is granted in this test, so opening local files is refused.
        shadowOf(activity).clickMenuItem(R.id.action_local_files);
        idle();
        assertEquals("Permission required for reading storage", ShadowToast.getTextOfLatestToast());
        // After the refusal the activity is finishing.
        assertTrue(activity.isFinishing());
    }
}
