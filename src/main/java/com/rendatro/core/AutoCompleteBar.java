/*
 * Wraps an autocomplete view whose request dispatcher just returns the typed text and whose parser
 * always yields an empty suggestion list, and builds a site's favicon address from a page URL.
 */
package com.rendatro.core;

import com.mobisys.android.autocompleteview.AutoCompleteView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import rx.functions.Action1;

public class AutoCompleteBar {
	public AutoCompleteView _autoCompleteView;
	public Action1<Object> onSelection;

	public AutoCompleteBar(AutoCompleteView autoCompleteView) {
		_autoCompleteView = autoCompleteView;

		_autoCompleteView.setRequestDispatcher(() -> _autoCompleteView.getText().toString());
		_autoCompleteView.setParser(response -> new ArrayList<>());
	}

	/**
	 * Keeps only the scheme and host, so port, path and query are dropped before "/favicon.ico" is
	 * appended; a malformed URL returns null.
	 */
	static String getFavicon(String urlString) {
		String favicon = null;
		try {
			URL url = new URL(urlString);
			favicon = url.getProtocol() + "://" + url.getHost() + "/favicon.ico";
		} catch (MalformedURLException e) {
		}
		return favicon;
	}

}
