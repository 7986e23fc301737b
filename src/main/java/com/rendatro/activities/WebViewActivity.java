package com.rendatro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lib.theme.Theme;

/**
 * Shows the page at the "url" extra, following its links inside the same view.
 */
public class WebViewActivity extends AppCompatActivity {
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        web_view = new WebView(this);
        web_view.setWebViewClient(new WebViewClient());
        setContentView(web_view);
        web_view.loadUrl(getIntent().getStringExtra("url"));
    }
}
