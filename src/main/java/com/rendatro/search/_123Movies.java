/*
 * Turns a query into SearchItem values by scraping a third site's search page with Jsoup on a
 * Bolts background Task, emitting one item per result and then completing.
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

public class _123Movies implements ISearcher {

    // The site's host is a setting (R.string._123movies_host).
    static final String QUERY_URL = AppUtils.string(R.string._123movies_host) + "/movie/search/%s";

    public Observable<SearchItem> search(final String query) {
        return Observable.create(subscriber -> Task.callInBackground(() -> {
            try {
                // Spaces become + in the path, e.g. "toy story" requests /movie/search/toy+story.
                final Document doc = Jsoup.connect(String.format(QUERY_URL, Uri.encode(query).replace("%20", "+"))).get();
                final Elements elements = doc.select("div[class='movies-list movies-list-full']").select("div[class='ml-item']");
                for (final Element el : elements) {
                    final SearchItem item = new SearchItem();
                    // The href is stored as given, without the host prefix that Fmovies adds.
                    item.url = el.child(0).attr("href");
                    item.title = el.child(0).attr("title");
                    subscriber.onNext(item);
                }
                subscriber.onCompleted();
            } catch (final Exception e) {
                // A network, parse or missing-child error still ends with onCompleted, so the
                // caller cannot tell a failure from an empty result.
                subscriber.onCompleted();
            }
            return null;
        }));
    }
}
