/*
 * Scrapes a second movie site's search page into SearchItem values, emitted on a Bolts background
 * Task once the Observable is subscribed.
 */
package com.rendatro.search;

import android.net.Uri;

import bolts.Task;

import com.rendatro.R;
import com.rendatro.core.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rx.Observable;

public class SolarMovie implements ISearcher {

    // The site's host is a setting (R.string.solarmovie_host).
    static final String QUERY_URL = AppUtils.string(R.string.solarmovie_host) + "/search/%s.html";

    public Observable<SearchItem> search(final String query) {
        return Observable.create(subscriber -> Task.callInBackground(() -> {
            try {
                // Uri.encode gives %20 for spaces, which is swapped for +, so "star wars" requests
                // /search/star+wars.html.
                final Document doc = Jsoup.connect(String.format(QUERY_URL, Uri.encode(query).replace("%20", "+"))).get();
                final Elements elements = doc.select("div[class='movies-list movies-list-full']").select("div[class='ml-item']");
                for (final Element el : elements) {
                    final SearchItem item = new SearchItem();
                    // The item's first child supplies both link and title; an item with no
                    // children throws IndexOutOfBoundsException, which ends the whole search.
                    item.url = el.child(0).attr("href");
                    item.title = el.child(0).attr("title");
                    subscriber.onNext(item);
                }
                subscriber.onCompleted();
            } catch (final Exception e) {
                // Errors complete the stream rather than fail it, so earlier items are kept and
                // later ones are lost.
                subscriber.onCompleted();
            }
            return null;
        }));
    }
}
