/*
 * Runs the search query passed in the fragment's arguments against three search sources at once
 * and lists each result as it arrives. newInstance stores the query in the argument bundle.
 * onCreateView binds the recycler view, gives it a new adapter and starts search right away.
 * search brackets the work with progress start and stop events on the event bus. It appends items
 * to the adapter's list on the main thread and, if no item arrived, asks for a browser with a web
 * search instead.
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
import com.rendatro.search.SolarMovie;
import com.rendatro.search._123Movies;

import lib.utils.SmoothProgress.SmoothProgressStartEvent;
import lib.utils.SmoothProgress.SmoothProgressStopEvent;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchFragment extends Fragment {

	@BindView(R.id.recycler_view) RecyclerView recycler_view;
	SearchAdapter adapter;
	
	public static SearchFragment newInstance(String query) {
		
		SearchFragment frag = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("query", query);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		ButterKnife.bind(this, v);
		adapter = new SearchAdapter(getActivity());
		recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
		recycler_view.setAdapter(adapter);
		// The arguments must come from newInstance, or there is no query to read; each new view
		// gets a fresh empty adapter and runs the query again.
		search(getArguments().getString("query"));
		return v;
	}
	
	void search(String query) {
		

		// Paired with the stop event posted in the completion callback, which is reached even on
		// error because errors are turned into an empty stream.
		EventBus.getDefault().post(new SmoothProgressStartEvent());
		
		Fmovies fmovies = new Fmovies();
		SolarMovie solar = new SolarMovie();
		_123Movies _123 = new _123Movies();
		
		// Results appear in whatever order the sources answer, and the completion callback runs
		// once all three have completed or one has failed.
		solar.search(query)
		.mergeWith(fmovies.search(query))
		.mergeWith(_123.search(query))
		.subscribeOn(Schedulers.io())
		.onBackpressureDrop()
		.observeOn(AndroidSchedulers.mainThread())
		.onErrorResumeNext(Observable.<SearchItem>empty())
		.subscribe(searchItem -> {
			// Runs on the main thread because of observeOn, so the adapter's list and view can be
			// touched directly; the whole list is redrawn once per arriving item.
			adapter.SearchResults.add(searchItem);
			adapter.notifyDataSetChanged();
		}, error -> {}, () -> {
			// nothing found: fall back to a web search
			if (adapter.SearchResults.size() == 0) {
				EventBus.getDefault().post(new GoToBrowserEvent("https://www.google.com/search?q=" + query, 1));
			}
			// Posted whether or not the fallback fired, so the indicator started above always
			// ends.
			EventBus.getDefault().post(new SmoothProgressStopEvent());
		});
		
	}
	
}
