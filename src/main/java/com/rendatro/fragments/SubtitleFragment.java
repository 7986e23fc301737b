/*
 * Dialog for finding subtitles by search term and language and attaching one to the media item
 * whose id is in the arguments. The search button or the keyboard's search action calls search,
 * which queries SubtitleApi and refills the list on the UI thread. Each row's button calls
 * setSubtitle, which needs storage permission, saves the subtitle, and stores its path for the id
 * in the database. It then updates the matching playlist entry and closes the dialog.
 */
package com.rendatro.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.core.PermissionsUtil;
import com.rendatro.core.SubTitle;
import com.rendatro.core.SubTitleUtil;
import com.rendatro.db.Media;
import com.rendatro.events.QueueChangeEvent;
import com.rendatro.web_api.SubtitleApi;

import lib.player.IMedia;
import lib.player.Player;
import lib.utils.KeyboardUtil;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class SubtitleFragment extends DialogFragment {


	ArrayAdapter<SubTitle> _adapter;
	
	@BindView(R.id.list_view) ListView list_view;
	Spinner _spinner;
	/**
	 * Parallel to the spinner's language names: the code at index i belongs to spinner position i,
	 * so both resource arrays must keep the same order and length.
	 */
	String[] _languageCodes;
	
	public static SubtitleFragment newInstance(String id) {
		
		SubtitleFragment frag = new SubtitleFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_subtitle, container, false);
		
		ButterKnife.bind(this, v);
		
		EditText text_search = (EditText) v.findViewById(R.id.text_search);
		ImageButton button_search = (ImageButton) v.findViewById(R.id.button_search);
		button_search.setOnClickListener(_v-> {
			search(text_search.getText().toString());
		});
		// Only the search action is consumed; for any other action it returns false so the default
		// handling still runs.
		text_search.setOnEditorActionListener((_v, actionId, event) -> {
	        boolean handled = false;
	        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	search(text_search.getText().toString());
	            handled = true;
	        }
	        return handled;
	    });
		// The keyboard opens with the dialog and is hidden again only after a search returns
		// results.
		KeyboardUtil.show(getActivity());
		
		
		_spinner = (Spinner) v.findViewById(R.id.spinner_language);
		_spinner.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.subtitle_languages, android.R.layout.simple_spinner_dropdown_item));
		_languageCodes = getResources().getStringArray(R.array.subtitle_languages_codes);
		
		setupListView();
		
		return v;
	}
	
	void setupListView() {
		
		_adapter = new ArrayAdapter<SubTitle>(getActivity(), R.layout.item_subtitle, R.id.text_title) {
			
			@Override @NonNull
			public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
				// The base adapter fills text_title with the item's string form; the lines below
				// overwrite it with the subtitle name.
				View view = super.getView(position, convertView, parent);
				
				SubTitle sub = getItem(position);
				TextView text_title = (TextView) view.findViewById(R.id.text_title);
				text_title.setText(sub.subName);
				
				TextView text_language = (TextView) view.findViewById(R.id.text_language);
				text_language.setText(sub.langName);
				
				// The listener is set again on every call because rows are recycled, so a reused
				// row always targets its current subtitle.
				view.findViewById(R.id.button_set_subtitle).setOnClickListener(v -> {
					setSubtitle(sub.url);
				});
				
				return view;
			}
		};
		
		list_view.setAdapter(_adapter);
	}
	
	void search(String term) {
		final ProgressDialog dlg = new ProgressDialog(getActivity());
		dlg.setMessage("searching...");
		dlg.show();
				
		// The continuation runs on the UI thread so the list and keyboard can be updated; a
		// faulted task or null result leaves the previous results shown.
		SubtitleApi.search(term, _languageCodes[_spinner.getSelectedItemPosition()]).continueWith(subs -> {
			
			if (!subs.isFaulted() && subs.getResult() != null) {
				// Clearing first makes each search replace the list instead of appending to it.
				_adapter.clear();
				_adapter.addAll(subs.getResult());
				_adapter.notifyDataSetChanged();
				KeyboardUtil.hide(getActivity());
			}
			// Dismissed in every case so a failed search does not leave the progress dialog up.
			dlg.dismiss();
			return null;
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	void setSubtitle(String subUrl) {
		// Without permission nothing is downloaded and only the toast is shown.
		PermissionsUtil.requestStoragePermission().subscribe(has -> {
			if (has) {
			
				final ProgressDialog dlg = new ProgressDialog(getActivity());
				dlg.setMessage("retrieving subtitle...");
				dlg.show();
			
				SubTitleUtil.save(subUrl).continueWith(task -> {
					
					// A null path ends with only the progress dialog closed; the subtitle dialog
					// stays open for another try.
					if (task.getResult() != null) {
						final String id = getArguments().getString("id");
						final String path = task.getResult();
						
						// update database
						Media.updateSubTitle(id, path);
						// update queue if applicable
						setSubtitleInQueue(id, path);
						Utils.toast(getActivity(), "subtitle set");
						dismiss();
					}
					dlg.dismiss();
					return null;
				}, Task.UI_THREAD_EXECUTOR);
			} else {
				Utils.toast(getContext(), "storage permission required to save subtitles");
			}
		});
	}
	
	/**
	 * Scans the playlist for the first entry with this id, sets its subtitle and posts one change
	 * event; if no entry matches, nothing is posted and only the database holds the path.
	 */
	void setSubtitleInQueue(String id, String path) {
		
		// set subtitle location in queue
		for (IMedia m : Player.playlist.medias()) {
			if (m.id().equals(id)) {
				m.subTitle(path);
				EventBus.getDefault().post(new QueueChangeEvent());
				break;
			}
		}
	}
}
