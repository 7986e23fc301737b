/*
 * Shows the player's current playlist as a list that can be reordered by drag and trimmed by
 * swipe, and keeps that list in step with the player. The adapter's drop, dismiss and play
 * callbacks forward to PlayUtil. Playlist-change listeners, QueueChangeEvent bus events, the
 * user-initialized stream and player state events all lead to a refresh that re-reads
 * Player.playlist and redraws on the UI thread. Listeners registered in onCreateView are released
 * in onDestroyView, and the state-event subscription lives from onStart to onStop. The static
 * getQueuePlaylist loads the user's "QUEUE" playlist from the server and makes it current unless
 * something is playing.
 */
package com.rendatro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.adapters.QueueAdapter;
import com.rendatro.core.PlayUtil;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.db.User;
import com.rendatro.events.QueueChangeEvent;
import com.rendatro.web_api.UserApi;

import java.util.ArrayList;
import java.util.List;

import lib.external.HidingScrollListener;
import lib.external.dragswipelistview.OnStartDragListener;
import lib.external.dragswipelistview.SimpleItemTouchHelperCallback;
import lib.player.IMedia;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.theme.Theme;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.subscriptions.CompositeSubscription;

public class QueueFragment extends Fragment implements OnStartDragListener, PlayerBase.OnPlaylistChangedListener {

    /**
     * Built in onCreateView; every refresh path ends in a call on it.
     */
    QueueAdapter _adapter;
    /**
     * Starts empty and is replaced by Player.playlist.medias() whenever a playlist exists; indexOf
     * on this list gives the position used to undo a removal.
     */
    List<IMedia> _medias = new ArrayList<>();
    /**
     * Created together with the swipe callback in onCreateView; onStartDrag hands drags to it.
     */
    private ItemTouchHelper mItemTouchHelper;

    /**
     * The item layout id travels in the arguments bundle; onCreateView falls back to
     * R.layout.item_queue when there are no arguments.
     */
    public static QueueFragment newInstance(int item_layout) {
        QueueFragment fragment = new QueueFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("item_layout", item_layout);
        fragment.setArguments(bundle);
        return fragment;
    }

    public QueueFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @BindView(R.id.recycler_view)
    RecyclerView _recycler_view;
    /**
     * Refreshes the list once the user is initialized; unsubscribed in onDestroyView.
     */
    Subscription OnUserInitializedEventSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_queue, container, false);
        ButterKnife.bind(this, v);
        // Paired with the unregister in onDestroyView; the default EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this);
        Player.addOnPlaylistChangedListener(this);


        final Bundle b = this.getArguments();

        // With no current playlist the list stays empty until a playlist-change callback arrives.
        if (Player.playlist != null) {
            _medias = Player.playlist.medias();
        }

        _recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        if (b != null)
            _adapter = new QueueAdapter(getActivity(), _medias, b.getInt("item_layout"), this);
        else
            _adapter = new QueueAdapter(getActivity(), _medias, R.layout.item_queue, this);


        // from and to arrive as untyped Objects from Action2 and are cast to adapter positions;
        // the reorder is applied straight to the current playlist.
        _adapter.onItemDrop = new Action2() {
            @Override
            public void call(Object from, Object to) {
                PlayUtil.reorderQueue((Playlist) Player.playlist, (Integer) from, (Integer) to);
            }
        };
        // A swiped item's Media goes to removeFromQueue, which offers an undo.
        _adapter.onItemDismiss = new Action1() {
            @Override
            public void call(Object media) {
                removeFromQueue((Media) media);
            }
        };
        _adapter.onPlay = new Action1() {
            @Override
            public void call(Object m) {
                // Tapping an item plays it through a picker opened on the host activity.
                PlayUtil.openPickerAndPlay(getActivity(), (Media) m);
            }
        };
        _recycler_view.setAdapter(_adapter);
        // Fills the adapter now in case Player.playlist was set before this view existed.
        notifyDataSetChanged();

        // The callback and touch helper are created once per view, for its adapter and recycler
        // view; onDestroyView clears the callback.
        if (mSimpleItemTouchHelperCallback == null) {
            mSimpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback(_adapter);
            mSimpleItemTouchHelperCallback.enableSwipe = true;
            mSimpleItemTouchHelperCallback.enableLongPress = true;
            // Items are dismissed with a horizontal swipe in either direction.
            mSimpleItemTouchHelperCallback.swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            mItemTouchHelper = new ItemTouchHelper(mSimpleItemTouchHelperCallback);
            mItemTouchHelper.attachToRecyclerView(_recycler_view);
        }

        // The hide and show hooks are optional: a host sets onHideScroll or onShowScroll to react
        // when HidingScrollListener reports, and a null hook is skipped.
        _recycler_view.setOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                if (onHideScroll != null) {
                    onHideScroll.call(null);
                }
            }

            @Override
            public void onShow() {
                if (onShowScroll != null) {
                    onShowScroll.call(null);
                }
            }
        });

        OnUserInitializedEventSubscription = User.OnUserInitializedEvent.subscribe(new Action1<User>() {
            @Override
            public void call(User user) {
                notifyDataSetChanged();
            }
        });

        return v;
    }

    /**
     * Static and not tied to any fragment instance. Returns at once while playback is active, so
     * the running playlist is not replaced. Otherwise it fetches the playlist whose server id
     * joins the user id with "QUEUE". When the server has none, it builds an empty one locally and
     * sends it to the server. It then fills play positions from history and makes the playlist
     * current. A faulted fetch changes nothing.
     */
    public static void getQueuePlaylist() {


        if (Player.IsPlaying())
            return;

        final String id = Playlist.concatForServerId(User.id(), "QUEUE");
        UserApi.getPlaylist(User.id(), id)
                .continueWith(new Continuation<Playlist, Object>() {
                    @Override
                    public Object then(Task<Playlist> task) throws Exception {
                        if (!(task.isFaulted())) {
                            Playlist playlist = task.getResult();

                            // create the queue on the server when it does not exist yet
                            if (playlist == null) {
                                playlist = new Playlist();
                                playlist.title = "QUEUE";
                                playlist._id = id;
                                // The insert's result is not awaited; the new playlist becomes
                                // current right away.
                                UserApi.insertPlaylist(User.id(), playlist, 0);
                            }

                            History.fillPositions(playlist.medias);
                            Player.SetCurrentPlaylist(playlist);
                        }
                        return null;
                    }
                });
    }

    /**
     * Called with null from the scroll listener; set them before the list scrolls.
     */
    public Action1 onHideScroll;
    public Action1 onShowScroll;

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        Player.removeOnPlaylistChangedListener(this);
        // Clearing the callback afterwards lets the next onCreateView build a new touch helper for
        // the new recycler view.
        OnUserInitializedEventSubscription.unsubscribe();
        mSimpleItemTouchHelperCallback = null;
        super.onDestroyView();
    }

    /**
     * Takes the item's index before removal, so removing the third item gives ix 2. When
     * PlayUtil.removeFromPlaylist returns true, a 5-second snackbar offers UNDO, which reinserts
     * the media at ix and posts QueueChangeEvent to refresh the list. When it returns false, the
     * media is added back at ix and the same event is posted.
     */
    void removeFromQueue(final Media media) {
        final int ix = _medias.indexOf(media);
        if (PlayUtil.removeFromPlaylist("QUEUE", media.uri)) {
            Snackbar.make(getView(), "removed", 5000)
                    .setActionTextColor(Theme.getThemeColor(getContext(), R.attr.colorPrimary))
                    .setAction("UNDO", v -> {
                        PlayUtil.addPlaylistMedia((Playlist) Player.playlist, media, ix)
                                .continueWith(t -> {
                                    EventBus.getDefault().post(new QueueChangeEvent());
                                    return null;
                                });
                    })
                    .show();
        } else {
            PlayUtil.addPlaylistMedia((Playlist) Player.playlist, media, ix).continueWith(t -> {
                EventBus.getDefault().post(new QueueChangeEvent());
                return null;
            });
        }
    }

    CompositeSubscription _compositeSubscription;

    @Override
    public void onStart() {
        super.onStart();
        // A new CompositeSubscription is made on each start, because an unsubscribed one
        // immediately unsubscribes anything added to it.
        _compositeSubscription = new CompositeSubscription();
        // The redraw is posted to the UI thread, and it is skipped when getActivity is null.
        _compositeSubscription.add(Player.OnStateChangedEvents.subscribe(o -> {
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    @Override
    public void onStop() {
        super.onStop();
        _compositeSubscription.unsubscribe();
    }

    SimpleItemTouchHelperCallback mSimpleItemTouchHelperCallback;

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Subscribe
    public void onEvent(QueueChangeEvent e) {
        notifyDataSetChanged();
    }

    @Override
    public void OnPlaylistChanged() {
        notifyDataSetChanged();
        // After the refresh, records the new playlist's current index in PlayUtil.
        PlayUtil.sessionIndex = Player.playlist.ix();
    }

    /**
     * Re-reads the list from Player.playlist each time instead of keeping its own copy, then posts
     * the adapter redraw to the UI thread; with no activity only the data is updated.
     */
    void notifyDataSetChanged() {
        if (Player.playlist != null) {
            _medias = Player.playlist.medias();
            _adapter.setMedias(_medias);
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    }

}
