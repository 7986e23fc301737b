/*
 * Lists the play history in a vertical list that reuses the queue adapter with the small item
 * layout. Tapping an entry plays it through the picker, and a menu action deletes the whole
 * history. onCreateView binds the views and calls load(). load() fetches the full history
 * asynchronously and installs a new adapter on the UI thread. The delete action deletes the local
 * history, syncs it to the server and then reloads.
 */
package com.rendatro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.R;
import com.rendatro.adapters.QueueAdapter;
import com.rendatro.core.PlayUtil;
import com.rendatro.db.History;
import com.rendatro.db.User;

import java.util.LinkedList;

public class HistoryFragment extends Fragment {

    @BindView(R.id.recycler_view) RecyclerView _recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so the remove action reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_history, container, false);
        // Binding must come before load(), because the load callback uses _recyclerView.
        ButterKnife.bind(this, v);

        load();

        return v;
    }

    void load(){

        History.getAllFull().continueWith(task -> {

            // The result is copied into a new LinkedList for the adapter. Every load replaces both
            // the adapter and the layout manager.
            QueueAdapter adapter = new QueueAdapter(getActivity(), new LinkedList<>(task.getResult()), R.layout.item_queue_sm);
            // Each play request goes through the picker with the tapped media.
            adapter.onPlay = media -> PlayUtil.openPickerAndPlay(getActivity(), media);

            _recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            _recyclerView.setAdapter(adapter);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_remove) {

            new MaterialDialog.Builder(getContext())
                    .content("Delete all history?")
                    .positiveText("YES")
                    .onPositive((dialog, which) -> {
                        // The local history is cleared first. The reload is chained on the UI
                        // thread after the sync task, and it runs whether or not the sync
                        // succeeded.
                        History.deleteAll();

                        User.syncHistoryToServer().continueWith(task -> {
                            load();
                            return null;
                        }, Task.UI_THREAD_EXECUTOR);

                    })
                    .show();

            // Returning true consumes the remove action; any other item falls through to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
