/*
 * Shows every stored bookmark in an AutofitRecyclerView and offers a menu action that deletes them
 * all. onCreateView binds the views and then calls load(). load() fetches the bookmarks
 * asynchronously and sets a new adapter on the UI thread. The delete action asks for confirmation,
 * deletes the local bookmarks, syncs them to the server and then calls load() again to refresh the
 * list.
 */
package com.rendatro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.R;
import com.rendatro.adapters.BookmarksAdapter;
import com.rendatro.db.Bookmark;
import com.rendatro.db.User;

import lib.external.AutofitRecyclerView;

public class BookmarksFragment extends Fragment {

    @BindView(R.id.recycler_view) AutofitRecyclerView recycler_view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's menu items are not delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        // Binding must come before load(), because the load callback writes to recycler_view.
        ButterKnife.bind(this, v);

        load();

        return v;
    }


    void load(){

        // Each call builds a fresh adapter from the full result rather than updating the existing
        // one. The continuation runs on the UI thread because setAdapter touches views.
        Bookmark.getAll().continueWith(task -> {
            BookmarksAdapter adapter = new BookmarksAdapter(getActivity(), task.getResult());
            recycler_view.setAdapter(adapter);

            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_remove) {

            new MaterialDialog.Builder(getContext())
                    .content("Delete all bookmarks?")
                    .positiveText("YES")
                    .onPositive((dialog, which) -> {
                        // Local rows are removed before the sync starts. The reload is chained
                        // after the sync task, so it runs once that task ends, whether or not it
                        // succeeded.
                        Bookmark.deleteAll(Bookmark.class);

                            User.syncBookmarksToServer()
                                    .continueWith(task -> {
                                        load();
                                        return null;
                                    });
                    })
                    .show();

            // Returning true consumes the remove action; any other item falls through to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
