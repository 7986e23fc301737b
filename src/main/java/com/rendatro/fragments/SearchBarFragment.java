/*
 * Runs a query from the fragment's arguments against two movie search sources and lists the
 * combined results. A progress indicator is started on the event bus before the search and stopped
 * when it ends. If no results arrived, the query is sent instead as a web search URL in a browser
 * event.
 */
package com.rendatro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.adapters.SearchAdapter;
import com.rendatro.events.GoToBrowserEvent;
import com.rendatro.search.Fmovies;
import com.rendatro.search.SearchItem;
import com.rendatro.search._123Movies;

import lib.utils.SmoothProgress.SmoothProgressStartEvent;
import lib.utils.SmoothProgress.SmoothProgressStopEvent;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SearchBarFragment extends Fragment {
    SearchAdapter adapter;

    @BindView(R.id.recycler_view)
    RecyclerView recycler_view;

    public SearchBarFragment() {

    }

    /**
     * onCreateView reads the query back from this bundle and searches right away.
     */
    public static SearchBarFragment newInstance(String query) {
        SearchBarFragment fragment = new SearchBarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, v);

        adapter = new SearchAdapter(getActivity());
        recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler_view.setAdapter(adapter);
        // The search runs on every view creation, so a recreated view searches again into a fresh
        // adapter.
        search(getArguments().getString("query"));

        return v;
    }

    void search(final String q) {
        EventBus.getDefault().post(new SmoothProgressStartEvent());
        Fmovies f = new Fmovies();
        _123Movies m = new _123Movies();


        // Results from both sources are merged in arrival order. Fetching runs on the io scheduler
        // and delivery on the main thread, where the adapter list is touched. An error ends the
        // search as completion does.
        f.search(q).mergeWith(m.search(q))
                .subscribeOn(Schedulers.io())
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(Observable.<SearchItem>empty())
                .subscribe(new Action1<SearchItem>() {
                               @Override
                               public void call(SearchItem search) {
                                   // Items are only collected here; the list is redrawn once, at
                                   // completion.
                                   adapter.SearchResults.add(search);
                               }
                           },

                        new Action1<Throwable>() {

                            // Errors are already turned into completion upstream, so this handler
                            // has nothing to do.
                            @Override
                            public void call(Throwable throwable) {

                            }

                        },
                        new Action0() {
                            @Override
                            public void call() {
                                if (adapter.SearchResults.size() > 0) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    EventBus.getDefault().post(new GoToBrowserEvent("https://www.google.com/search?q=" + q, 1));
                                }
                                // Stops the progress indicator in both cases, matching the start
                                // event posted at the top of search.
                                EventBus.getDefault().post(new SmoothProgressStopEvent());
                            }
                        });

    }
}
