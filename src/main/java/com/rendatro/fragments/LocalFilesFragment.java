/*
 * Shows locally stored mp4 videos as a list and plays the one the user picks. Creating the view
 * binds the recycler view and calls load, which asks for storage permissions and then scans for
 * videos off the UI thread. Back on the UI thread, each mp4 item is wrapped in a one-item playlist
 * for the adapter, while the event bus starts and stops a progress indicator. Selecting a playlist
 * opens a bottom sheet listing its media, and tapping one hands it to the player picker. The
 * permission subscription is kept so that destroying the view can cancel it.
 */
package com.rendatro.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.adapters.LocalFilesAdapter;
import com.rendatro.adapters.QueueAdapter;
import com.rendatro.core.PlayUtil;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import lib.Mediastore;
import lib.external.AutofitRecyclerView;
import lib.player.IMedia;
import lib.player.IPlaylist;
import lib.utils.SmoothProgress.SmoothProgressStartEvent;
import lib.utils.SmoothProgress.SmoothProgressStopEvent;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import rx.Subscription;

public class LocalFilesFragment extends Fragment {

    /**
     * Filled by the view binding when onCreateView calls ButterKnife.bind, and written to later by
     * load's callback.
     */
    @BindView(R.id.recycler_view)
    AutofitRecyclerView recycler_view;

    LocalFilesAdapter _adapter;
    Subscription _permissionSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes items to the options menu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_local_files, container, false);
        ButterKnife.bind(this, v);
        // load runs only after binding, because its callback sets the adapter on recycler_view.
        load();
        return v;
    }

    void load() {
        // The matching stop event is posted from the scan continuation.
        EventBus.getDefault().post(new SmoothProgressStartEvent());

        _permissionSubscription = RxPermissions.getInstance(getContext()).request(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(ok -> {
                    // The activity may be gone by the time the permission result arrives, and then
                    // nothing is done.
                    final Activity activity = getActivity();
                    if (activity == null)
                        return;

                    // ok is true only when both requested storage permissions were granted.
                    if (ok) {
                        Mediastore.scanForVideos(getContext(), Media.class)
                                .continueWith(t -> {
                                    try {
                                        List<IMedia> medias = t.getResult();
                                        List<IPlaylist> playlists = new ArrayList<>();

                                        // each mp4 file is shown as its own single-item playlist
                                        for (IMedia m : medias) {
                                            // Items with a null type are skipped, and any type
                                            // string containing "mp4", such as "video/mp4", is
                                            // kept.
                                            if (m.type() != null && m.type().contains("mp4")) {
                                                Playlist p = new Playlist();
                                                p.title = m.title();
                                                p.medias.add((Media) m);
                                                playlists.add(p);
                                            }
                                        }

                                        // Each load builds a new adapter, which replaces any
                                        // earlier one on the list.
                                        _adapter = new LocalFilesAdapter(playlists);
                                        _adapter.onSelected = selected -> {
                                            openFiles(selected);
                                        };
                                        recycler_view.setAdapter(_adapter);

                                        // The stop event is posted on success, and on an
                                        // exception, whose message is toasted.
                                        EventBus.getDefault().post(new SmoothProgressStopEvent());
                                    } catch(Exception ex) {
                                        Utils.toast(activity, ex.getMessage());
                                        EventBus.getDefault().post(new SmoothProgressStopEvent());
                                    }
                                    return null;
                                }, Task.UI_THREAD_EXECUTOR);
                        // This toast appears as soon as the scan starts, before its result
                        // arrives.
                        Utils.toast(activity, "Scanning for medias...please wait");

                    } else {
                        Utils.toast(activity, "Permission required for reading storage");
                        // Without the permissions the hosting activity is closed.
                        getActivity().finish();
                    }

                });
    }


    public BottomSheetDialog openFiles(IPlaylist playlist) {
        // The layout is inflated without a parent and attached when it becomes the dialog's
        // content.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.fragment_queue, null);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        QueueAdapter adapter = new QueueAdapter(getActivity(), playlist.medias(), R.layout.item_queue_sm);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        BottomSheetDialog d = new BottomSheetDialog(getContext());
        d.setContentView(v);
        // Keeps the sheet at least 500 pixels tall even when the playlist has few items.
        v.setMinimumHeight(500);

        adapter.onPlay = media -> {
            PlayUtil.openPickerAndPlay(getActivity(), media);
        };

        d.show();
        return d;
    }

    @Override
    public void onDestroyView() {
        // Stops waiting for the permission result once the view is gone.
        _permissionSubscription.unsubscribe();
        super.onDestroyView();
    }
}
