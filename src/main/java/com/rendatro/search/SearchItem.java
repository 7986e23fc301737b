package com.rendatro.search;

public class SearchItem {
    public String url;
    public String title;
}
