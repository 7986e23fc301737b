/*
 * Scrapes a movie site's search results page and emits each hit as a SearchItem. On subscription a
 * Bolts background Task fetches and parses the page with Jsoup. It emits one item per result
 * element and then completes.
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

public class Fmovies implements ISearcher {

    // The site's host is a setting (R.string.fmovies_host).
    static final String HOST = AppUtils.string(R.string.fmovies_host);
    static final String QUERY_URL = HOST + "/search?keyword=%s";

    public Observable<SearchItem> search(final String query) {
        return Observable.create(subscriber -> Task.callInBackground(() -> {
            try {
                final Document doc = Jsoup.connect(String.format(QUERY_URL, Uri.encode(query))).get();
                final Elements elements = doc.select("div[class='row movie-list']").select("div[class='item']");
                for (final Element el : elements) {
                    final SearchItem item = new SearchItem();
                    // The href is appended to HOST; with no poster link, attr gives an empty
                    // string, so url is just HOST.
                    item.url = HOST + el.select("a[class='poster']").attr("href");
                    item.title = el.select("a[class='name']").text();
                    subscriber.onNext(item);
                }
                subscriber.onCompleted();
            } catch (final Exception e) {
                // Failures complete the stream instead of calling onError, so callers just see
                // fewer or no results, and items already emitted stay.
                subscriber.onCompleted();
            }
            return null;
        }));
    }
}
