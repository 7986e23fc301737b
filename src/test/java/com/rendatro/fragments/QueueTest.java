/*
 * Robolectric tests of the queue, built on PlayTest's helpers to start the app, find media and
 * play them on the phone. Media are queued from search rows by button or menu item, and each order
 * is checked in three places: Player.playlist in memory, the backend's "null|QUEUE" playlist, and
 * the local PlaylistMedia rows. The queue screen is then driven by swipe, undo, drag, remove and a
 * finger swipe on a re-attached view. A final test binds QueueAdapter view holders by hand. The
 * helpers turn media ids into short names, so an order such as "b a c" can be compared as one
 * string.
 */
package com.rendatro.fragments;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.orm.query.Select;
import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.adapters.LiveStreamsAdapter;
import com.rendatro.adapters.QueueAdapter;
import com.rendatro.core.PlayTest;
import com.rendatro.db.Media;
import com.rendatro.db.PlaylistMedia;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import lib.player.IMedia;
import lib.player.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static com.rendatro.core.PlayTest.backend;
import static com.rendatro.core.PlayTest.findMedia;
import static com.rendatro.core.PlayTest.idle;
import static com.rendatro.core.PlayTest.playOnPhone;
import static com.rendatro.core.PlayTest.playing;
import static com.rendatro.core.PlayTest.waitFor;
import static com.rendatro.core.PlayTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // the rows of a list all on screen
public class QueueTest {
    MainActivity activity;

    @After
    public void stopApp() {
        // Stops the app after every test, whatever state the test left.
        PlayTest.stopApp();
    }

    /** The queue in memory, on the backend and in the local database (in the rows' order), as names. */
    static String queue() {
        // Names the in-memory queue by id, for example PlayTest.base + "b.mp3" becomes "b".
        return names(Player.playlist.medias(), m -> ((IMedia) m).id());
    }

    static String onBackend() {
        // The backend's queue is a JSON array whose entries carry their id under "_id".
        return names(backend.playlists.get("null|QUEUE").getAsJsonArray("medias"), m -> ((JsonElement) m).getAsJsonObject().get("_id").getAsString());
    }

    static String stored() {
        // Local rows of the queue are ordered by ORDER_NUMBER, so the string follows the stored
        // order.
        return names(Select.from(PlaylistMedia.class).where("PLAYLIST_ID = ?", new String[]{"null|QUEUE"}).orderBy("ORDER_NUMBER").list(),
                m -> ((PlaylistMedia) m).mediaId);
    }

    static String names(Iterable<?> medias, Function<Object, String> id) {
        List<String> names = new ArrayList<>();
        for (Object m : medias)
            names.add(id.apply(m).substring(PlayTest.base.length()).replace(".mp3", ""));
        // Names are joined with single spaces; an empty list gives an empty string.
        return String.join(" ", names);
    }

    /** Opens a row's options menu and picks an item of it. */
    void pick(RecyclerView list, int row, int itemId) {
        // The row must already have a view holder, or the lookup returns null and the click
        // throws.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.button_options).performClick();
        idle();
        // The options popup is taken to be the most recently added window view.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = (ListView) PlayTest.find(windows.get(windows.size() - 1), v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, i);
        idle();
    }

    static void rowsShown(RecyclerView rows) throws InterruptedException {
        // Waits until the adapter has as many items as the playlist, the last row is bound and no
        // layout is pending.
        waitFor(() -> rows.getAdapter().getItemCount() == Player.playlist.medias().size()
                && rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1) != null && !rows.isLayoutRequested());
    }

    QueueFragment openQueue() throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_queue);
        idle();
        QueueFragment queue = (QueueFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        rowsShown(queue._recycler_view);
        return queue;
    }

    @Test
    public void aGuestQueuesFoundMediaAndSeesTheQueueKeptLocallyAndOnTheBackend() throws Exception {
        activity = PlayTest.startApp();
        // Right after start, the backend already holds the guest's queue.
        assertTrue(backend.playlists.containsKey("null|QUEUE"));
        RecyclerView found = findMedia("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3");
        playOnPhone(found, 0);
        waitFor(() -> playing("a.mp3"));
        // Queuing b from its button puts it before the playing a: the queue reads "b a".
        found.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_queue).performClick();
        waitFor(() -> queue().equals("b a"));
        // "Add to end" appends c: "b a c".
        pick(found, 2, R.id.action_end);
        waitFor(() -> queue().equals("b a c"));
        // "Next" puts d right after the playing a: "b a d c".
        pick(found, 3, R.id.action_next);
        waitFor(() -> queue().equals("b a d c"));
        // "Next in session" puts e after d: "b a d e c".
        pick(found, 4, R.id.action_next_in_session);
        waitFor(() -> queue().equals("b a d e c"));
        // "Add to end" on the already queued b moves it to the end, so a becomes the first item.
        // The local rows are expected without a.
        pick(found, 1, R.id.action_end);
        waitFor(() -> queue().equals("a d e c b") && onBackend().equals("a d e c b") && stored().equals("d e c b"));
        assertEquals(0, Player.playlist.ix());
        // After 30 units of play, the playing row is expected to show 25% progress.
        PlayTest.playFor(30);

        QueueFragment queue = openQueue();
        RecyclerView rows = queue._recycler_view;
        assertEquals(5, rows.getAdapter().getItemCount());
        TextView playingTitle = (TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_title);
        // The playing row's title is drawn in white.
        assertEquals(activity.getResources().getColor(R.color.white), playingTitle.getCurrentTextColor());
        assertEquals(25, ((ProgressBar) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progress)).getProgress());
        // The second row shows its type as "audio".
        assertEquals("audio", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_type)).getText().toString());
    }

    @Test
    public void playNextOnAnItemQueuedBeforeItsPlaceMovesItThere() throws Exception {
        activity = PlayTest.startApp();
        RecyclerView found = findMedia("a.mp3", "b.mp3", "c.mp3");
        playOnPhone(found, 0);
        waitFor(() -> playing("a.mp3"));
        found.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_queue).performClick();
        // b was queued before the playing a, so a sits at index 1.
        waitFor(() -> queue().equals("b a") && Player.playlist.ix() == 1);
        // "Next" on b, which sits before the playing item, moves it after a: "a b", and a's index
        // drops to 0.
        pick(found, 1, R.id.action_next);
        waitFor(() -> queue().equals("a b") && onBackend().equals("a b"));
        assertEquals(0, Player.playlist.ix());
        pick(found, 2, R.id.action_end);
        waitFor(() -> queue().equals("a b c"));
        // "Next in session" on b moves it after c: "a b c" becomes "a c b".
        pick(found, 1, R.id.action_next_in_session);
        waitFor(() -> queue().equals("a c b") && onBackend().equals("a c b"));
    }

    @Test
    public void swipedRowsLeaveEverywhereAndComeBackWithUndoButThePlayingOneStaysAndRowsMove() throws Exception {
        activity = PlayTest.startApp();
        RecyclerView found = findMedia("a.mp3", "b.mp3", "c.mp3", "d.mp3");
        playOnPhone(found, 0);
        waitFor(() -> playing("a.mp3"));
        // Rows 1 to 3 are each added to the end, giving "a b c d".
        for (int row = 1; row < 4; row++)
            pick(found, row, R.id.action_end);
        // The backend holds all four, while the local rows hold only b, c and d.
        waitFor(() -> onBackend().equals("a b c d") && stored().equals("b c d"));

        QueueFragment queue = openQueue();
        RecyclerView rows = queue._recycler_view;
        // Calls the touch helper's swipe callback directly on row 2, which is c; c leaves memory,
        // the backend and the local rows.
        queue.mSimpleItemTouchHelperCallback.onSwiped(rows.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        waitFor(() -> queue().equals("a b d") && onBackend().equals("a b d") && stored().equals("b d"));
        // The snackbar shows once the ones before it have had their time.
        for (int i = 0; i < 40 && withText(activity.getWindow().getDecorView(), "UNDO") == null; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Undo puts c back in its old place everywhere.
        withText(activity.getWindow().getDecorView(), "UNDO").performClick();
        waitFor(() -> queue().equals("a b c d") && onBackend().equals("a b c d") && stored().equals("b c d"));

        rowsShown(rows);
        // Swiping row 0, the playing a, leaves the queue unchanged.
        queue.mSimpleItemTouchHelperCallback.onSwiped(rows.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        rowsShown(rows);
        assertEquals("a b c d", queue());
        RecyclerView.ViewHolder dragged = rows.findViewHolderForAdapterPosition(3);
        // Calls the callbacks in the order a drag produces: select, move row 3 (d) over row 2 (c),
        // then release. The release is what commits "a b d c".
        queue.mSimpleItemTouchHelperCallback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        queue.mSimpleItemTouchHelperCallback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(2));
        queue.mSimpleItemTouchHelperCallback.clearView(rows, dragged);
        waitFor(() -> queue().equals("a b d c") && onBackend().equals("a b d c"));
        assertEquals(0, Player.playlist.ix());
        // Removing b from its menu takes it out of the queue and of the local rows.
        pick(rows, 1, R.id.action_remove);
        waitFor(() -> queue().equals("a d c") && onBackend().equals("a d c") && !stored().contains("b"));

        // A new view of the queue (the screen detached and attached again) swipes by finger too.
        activity.getSupportFragmentManager().beginTransaction().detach(queue).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(queue).commitNow();
        RecyclerView newRows = queue._recycler_view;
        rowsShown(newRows);
        View row = newRows.findViewHolderForAdapterPosition(2).itemView;
        // The touch starts 10 px from the right edge, at the vertical middle of row 2.
        float x = newRows.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        // Twelve events 20 ms apart: DOWN at step 0, MOVE at steps 1 to 10 and UP at step 11. x
        // drops by a tenth of the width at each step, so the finger ends about a full width to the
        // left.
        for (int i = 0; i <= 11; i++)
            newRows.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x - i * newRows.getWidth() / 10f, y, 0));
        // One second of looper time lets the swipe animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 2 was c, so the finger swipe leaves "a d".
        waitFor(() -> queue().equals("a d") && onBackend().equals("a d"));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnStatusAndADismissedLiveRowLeavesTheList() throws Exception {
        activity = PlayTest.startApp();
        Media remote = new Media();
        remote.uri = PlayTest.base + "a.mp3";
        remote.title = "a";
        Media local = new Media();
        local.uri = "/sdcard/b.mp3";
        local.title = "b";
        List<IMedia> medias = new ArrayList<>(Arrays.asList(remote, local));
        // The adapter is built directly over a list holding one remote and one local medium.
        QueueAdapter adapter = new QueueAdapter(activity, medias, R.layout.item_queue);
        RecyclerView.ViewHolder recycled = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        RecyclerView.ViewHolder checked = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // recycled is bound to the remote item and then to the local one, as a recycled row would
        // be; checked stays on the remote item.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(checked, 0);
        // Waits until the remote item's status image shows on checked.
        waitFor(() -> checked.itemView.findViewById(R.id.image_status).getVisibility() == View.VISIBLE);
        // The sleep and idle give any late status result for the remote item time to land on
        // recycled, which now shows the local item and must keep its image hidden.
        Thread.sleep(300);
        idle();
        assertEquals(View.INVISIBLE, recycled.itemView.findViewById(R.id.image_status).getVisibility());

        LiveStreamsAdapter live = new LiveStreamsAdapter(activity, medias, R.layout.item_queue);
        // Dismissing item 0 removes the remote medium from the list passed in.
        live.onItemDismiss(0);
        assertEquals(Arrays.asList(local), medias);
    }
}
