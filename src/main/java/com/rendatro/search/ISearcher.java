package com.rendatro.search;

import rx.Observable;

public interface ISearcher {
    Observable<SearchItem> search(String query);
}
