/*
 * Hosts an in-app browser whose WebView traffic is watched for playable media. Each URL the page
 * requests goes to requestForMedia, which resolves it on the main thread and passes hits to
 * onMediaFound. That method drops duplicates, adds new items to _medias and shows them in a bottom
 * sheet. YouTube pages are skipped there and offered instead as a single item after the page
 * finishes. Navigation is filtered by shouldLoadUrl, which blocks other-site redirects unless
 * forceAllowRedirects or RedirectAllow lets them through. The static flags shouldRequestForMedia
 * and _isLightingMode are shared by every instance and are toggled by page start, a 30-second
 * timer, pause/resume and the options menu.
 */
package com.rendatro.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.CancellationTokenSource;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.R;
import com.rendatro.adapters.MediaFoundAdapter;
import com.rendatro.core.ContentTypeRequester;
import com.rendatro.core.IMediaResolver;
import com.rendatro.core.MediaResolverFactory;
import com.rendatro.core.PlayUtil;
import com.rendatro.core.Settings;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.BrowserHistory;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.db.RedirectAllow;
import com.rendatro.db.YouTubeMedia;
import com.rendatro.events.QueueAddedEvent;
import com.rendatro.events.SiteNotSupportedEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.player.IMedia;
import lib.player.Player;
import lib.theme.Theme;
import lib.utils.KeyboardUtil;
import lib.utils.SmoothProgress.SmoothProgressStartEvent;
import lib.utils.ThreadUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.subjects.PublishSubject;

public class BrowserFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    // Store instance variables
    public WebView webView;
    /**
     * Emits the current page URL on pull-to-refresh and on the first resource loaded after each
     * finished page, so subscribers hear of a page before it has completely loaded.
     */
    public PublishSubject<String> onPageFinished = PublishSubject.create();
    /**
     * Static, so the lighting-mode choice carries over to every later instance until toggled
     * again.
     */
    static boolean _isLightingMode;
    /**
     * Static and shared. Page start and onResume set it to true; onPause and the 30-second timer
     * started in onPageStarted set it to false. While false, requested URLs are not resolved for
     * media.
     */
    static boolean shouldRequestForMedia = true;


    /**
     * Number of upcoming navigations that pass shouldLoadUrl without the host check; each check
     * decrements it, and it is reset to 0 shortly after every finished page.
     */
    public int forceAllowRedirects;
    public String forceUrlToLoad;

    /**
     * Guards onLoadResource so onPageFinished emits only once per load; onPageFinished sets it
     * back to false.
     */
    boolean _pageLoaded;
    boolean _pageLoaded2;

    /**
     * Media found on the current page, with no two sharing a uri. It is cleared on navigation and
     * whenever the media bottom sheet is dismissed or cancelled.
     */
    List<Media> _medias = new ArrayList<>();

    Subscription _onRequestingEventsSub;
    ContentTypeRequester _contentTypeRequester = new ContentTypeRequester();
    MediaFoundAdapter _adapter;
    public SwipeRefreshLayout _swipeRefreshLayout;
    BottomSheetDialog _bottomSheet;
    Menu _menu;
    /**
     * Cancels the 30-second stop timer of the previous page, so only the latest page start can
     * switch media detection off.
     */
    CancellationTokenSource cancelRequestForMedia;
    // kept here: queued behind the previous page's notice, it is held only weakly by the snackbar manager
    Snackbar _lightingModeSnackbar;

    long loadStarted;

    // newInstance constructor for creating fragment with arguments
    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        // load() reads the URL or search text back from this "input" argument.
        args.putString("input", url);
        fragment.setArguments(args);
        return fragment;
    }

    public BrowserFragment() {
        // The instance survives configuration changes, so the webView field still points at the
        // previous web view when onCreateView runs again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // throttleLast emits at most the last requesting event per 3-second window. Fifty requests
        // in one window therefore start the progress indicator once.
        this._onRequestingEventsSub = ContentTypeRequester
                .OnRequestingEvents
                .throttleLast(3000, TimeUnit.MILLISECONDS)
                .subscribe(o -> {
                    EventBus.getDefault().post(new SmoothProgressStartEvent());
                });
        ContentTypeRequester.initialize();

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater
                .inflate(R.layout.fragment_browser, container, false);
        // a retained fragment recreating its view carries the old web view's pages over to the new one
        Bundle state = new Bundle();
        // savedInstanceState is non-null only when the view is being recreated. Only then is the
        // old web view's history saved, before initWebView replaces the field.
        if (savedInstanceState != null && webView != null)
            webView.saveState(state);
        initWebView(view);
        // An empty bundle means a fresh view, so the "input" URL is loaded instead of restoring
        // history.
        if (state.isEmpty())
            this.load();
        else
            webView.restoreState(state);

        _swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipeRefreshLayout);
        _swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_1,
                R.color.gplus_color_2,
                R.color.gplus_color_3,
                R.color.gplus_color_4);
        _swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // The subscription is made in onCreate, so it must be released here or the static
        // requester stream would keep posting progress events for a dead fragment.
        this._onRequestingEventsSub.unsubscribe();
        EventBus.getDefault().unregister(this);

        if (_swipeRefreshLayout != null) {
            _swipeRefreshLayout.setOnRefreshListener(null);
            _swipeRefreshLayout = null;
        }

        if (webView != null) {
            // Detaching the clients stops their callbacks, which reach fragment fields, from
            // running after destruction.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView = null;
        }

        if (_bottomSheet != null) {
            _bottomSheet = null;
        }

        _adapter = null;

        super.onDestroy();
    }


    /**
     * Needs an "input" argument, as set by newInstance.
     */
    public void load() {
        KeyboardUtil.hide(getActivity());
        String input = getArguments().getString("input");

        if (input.contains(".")) {

            // add "http://" if doesn't exist.
            if (!input.startsWith("http")) {
                input = "http://" + input;
            }

        } else {
            input = "https://www.google.com/search?q=" + input;
        }

        if (webView != null && input != null) {
            webView.loadUrl(input);
            // The URL is recorded in history only when it was actually handed to the web view.
            BrowserHistory.add(input);
        }
    }


    void initWebView(View view) {
        // Find the web view
        webView = (WebView) view.findViewById(R.id.web_view);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true after cancel suppresses the page's dialogs: alerts never show,
            // confirm answers false and prompt answers as cancelled.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);

        JavaScriptInterface javaScriptInterface = new JavaScriptInterface(getActivity());
        // Exposes the bridge to page scripts as window.JavaScriptInterface, which the script
        // injected in onPageFinished calls.
        webView.addJavascriptInterface(javaScriptInterface, "JavaScriptInterface");

        // the web view's own user agent is always stored as the setting
        String userAgent = webView.getSettings().getUserAgentString();
        Settings.setUserAgent(userAgent);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setBlockNetworkImage(!true);
        webView.getSettings().setBlockNetworkLoads(!true);
        webView.getSettings().setDatabaseEnabled(true);
        // Lighting mode is applied to each new web view here, not only when toggled from the menu.
        webView.getSettings().setLoadsImagesAutomatically(!_isLightingMode);

        if (_isLightingMode) {
            showLightingModeOn();
        }
    }


    /**
     * Reloads the page and emits its URL right away, then a background task waits one second and
     * hides the spinner on the UI thread.
     */
    @Override
    public void onRefresh() {
        // hide the refresh indicator after a second
        Task.callInBackground(() -> {
            Thread.sleep(1000);
            getActivity().runOnUiThread(() -> {
                // The null check covers a fragment destroyed during the one-second wait.
                if (_swipeRefreshLayout != null)
                    _swipeRefreshLayout.setRefreshing(false);
            });
            return null;
        });

        webView.reload();
        onPageFinished.onNext(webView.getUrl());
    }


    /**
     * Links the web view's callbacks to the fragment: it filters navigation, feeds every requested
     * URL to media detection and runs per-page timers.
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("BrowserFragment", "shouldOverrideUrlLoading: " + url);
            loadStarted = Calendar.getInstance().getTimeInMillis();

            try {
                if (shouldLoadUrl(url)) {
                    ContentTypeRequester.initialize();
                    _medias.clear();
                    view.loadUrl(url);

                } else if (view.getUrl() != null) {
                    showPopupBlockedSnackbar(url);
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.i("BrowserFragment", "shouldInterceptRequest: " + url);

            if (shouldRequestForMedia) {
                requestForMedia(url);
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i("BrowserFragment", "onLoadResource: " + url);

            if (shouldRequestForMedia) {
                requestForMedia(url);

                // The first resource of a load emits on onPageFinished early; the flag stops
                // further emissions until onPageFinished resets it.
                if (!_pageLoaded) {
                    _pageLoaded = true;
                    onPageFinished.onNext(view.getUrl());
                }
            }

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            shouldRequestForMedia = true;

            if (cancelRequestForMedia != null) {
                cancelRequestForMedia.cancel();
            }

            cancelRequestForMedia = new CancellationTokenSource();
            ThreadUtil.runOnMain(() -> Snackbar.make(view, "analyzing page for media...", 1000).show());
            Task.delay(1000 * 30, cancelRequestForMedia.getToken()).continueWith(task -> {
                try {
                    // A cancelled task means a newer page started, so that page's window is left
                    // alone.
                    if (!task.isCancelled() && view != null) {
                        shouldRequestForMedia = false;
                        view.stopLoading();
                        view.freeMemory();
                        Snackbar.make(view, "analyze complete", 1000).show();
                    }
                    Log.i("BrowserFragment", "stop loading now");
                } catch (Exception e) {
                }
                return null;
            }, Task.UI_THREAD_EXECUTOR);
            // Three seconds in, the URL is checked against unsupported sites, which may post the
            // event shown by onEvent(SiteNotSupportedEvent).
            Task.delay(3000).continueWith(task -> {
                SiteNotSupportedEvent.postIfSiteNotSupported(url);
                return null;
            });

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            _pageLoaded = _pageLoaded2 = false;

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (_swipeRefreshLayout != null)
                        _swipeRefreshLayout.setRefreshing(false);
                });
            }

            super.onPageFinished(view, url);
            // The reset is delayed 100 ms, so navigations arriving just as the page finishes can
            // still use the allowances given for it.
            Task.delay(100).continueWith(task -> {
                forceAllowRedirects = 0;
                return null;
            });

            // Runs script in the page that passes the full document markup to the html bridge
            // method.
            view.loadUrl("javascript:window.JavaScriptInterface.html('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            // requestForMedia skips YouTube pages: their video is offered here.
            if (YouTubeMedia.isYouTube(url))
                Task.delay(1000).continueWith(this::openYouTubeOnTask);
        }

        Object openYouTubeOnTask(Task task) throws Exception {
            openYouTube();
            return null;
        }
    }

    public class JavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void html(String html) {
            System.getProperties();
        }
    }

    /**
     * Allows the URL when there is no current page, while the allowance count lasts, when the
     * target's site matches the page's host, or when the current page is in RedirectAllow. It
     * returns false otherwise, including on a malformed URL.
     */
    boolean shouldLoadUrl(String urlToLoad) {
        try {
            // The decrement happens only when a page exists. For example, with forceAllowRedirects
            // at 2 the next two checks pass (1 and 0) and the third goes on to the host check
            // (-1).
            if (webView.getUrl() == null || --forceAllowRedirects >= 0)
                return true;

            URL pageUrl = new URL(webView.getUrl());
            URL targetUrl = new URL(urlToLoad);
            String pageHost = pageUrl.getHost();
            String targetHost = targetUrl.getHost();

            // remove sub-domain
            if (targetHost.indexOf(".") == targetHost.lastIndexOf(".")) {
                targetHost = targetHost.split("\\.")[0];
            } else {
                targetHost = targetHost.substring(targetHost.indexOf(".") + 1);
            }

            // The dots around both names make the match whole labels only. For example, page
            // "m.example.com" gives ".m.example.com." and contains both ".example.com." and
            // ".example.", while "myexample.com" does not match.
            if (("." + pageHost + ".").contains("." + targetHost + "."))
                return true;

            if (RedirectAllow.exists(webView.getUrl()))
                return true;


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Checks the flag, web view and YouTube state on the main thread, because the web view is read
     * there and callers may run on other threads. Each resolved item goes to onMediaFound.
     */
    void requestForMedia(String url) {
        ThreadUtil.runOnMain(() -> {
            if (!shouldRequestForMedia || webView == null || YouTubeMedia.isYouTube(webView.getUrl())) {
                return;
            }

            IMediaResolver resolver = MediaResolverFactory.create(url);
            resolver.resolve(url).continueWith(task -> {
                        if (task.getResult() != null) {
                            for (IMedia media : task.getResult()) {
                                onMediaFound((Media) media);
                            }
                        }
                        return null;
                    }
            );
        });
    }


    /**
     * On the UI thread, an item whose uri is already listed is ignored. Otherwise the title is
     * prefixed with the page title: page "Cats" with media title "clip" gives "Cats | clip", and a
     * null title gives just "Cats". The current page becomes the link, and the sheet is shown or
     * refreshed.
     */
    void onMediaFound(final Media media) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                for (Media m : _medias) {
                    if (m.uri.equals(media.uri))
                        return;
                }
                if (webView != null) {
                    media.title = webView.getTitle() + (media.title == null ? "" : " | " + media.title);
                    media.link = webView.getUrl();
                    _medias.add(media);
                    _bottomSheet = openMediaFound(activity);
                    if (_adapter != null) {
                        _adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }


    /**
     * Reuses a sheet that is already showing, so repeated finds only refresh its adapter.
     * Otherwise it builds a new sheet over the shared _medias list.
     */
    public BottomSheetDialog openMediaFound(final Context context) {
        if (context == null)
            return _bottomSheet;

        if (_bottomSheet != null && _bottomSheet.isShowing())
            return _bottomSheet;

        // show bottom sheet
        View view = LayoutInflater.from(context).inflate(R.layout.view_media_found, null);
        _bottomSheet = new BottomSheetDialog(context);
        _bottomSheet.setContentView(view);

        // list view
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        _adapter = new MediaFoundAdapter(getActivity(), _medias);
        recyclerView.setAdapter(_adapter);
        _adapter.onPlay = media -> PlayUtil.openPickerAndPlay(getActivity(), media);

        // Closing the sheet either way empties _medias, so the next find opens a fresh list and
        // items seen before can be shown again.
        _bottomSheet.setOnDismissListener(dialogInterface -> {
            _medias.clear();
            if (_adapter != null) _adapter.notifyDataSetChanged();
        });
        _bottomSheet.setOnCancelListener(dialogInterface -> {
            _medias.clear();
            if (_adapter != null) _adapter.notifyDataSetChanged();
        });
        _bottomSheet.show();
        return _bottomSheet;
    }

    /**
     * Builds one YouTube item from the current page and resolves its play URI in the background.
     * Only a non-null result shows a sheet with title, play, queue and options buttons, replacing
     * any _bottomSheet reference.
     */
    private void openYouTube() {
        ThreadUtil.runOnMain(() -> {
            YouTubeMedia media = new YouTubeMedia();
            media.uri = webView.getUrl();
            media.type = "video/mp4";
            media.title = webView.getTitle();
            media.link = webView.getUrl();

            Task.callInBackground(() -> media.getPlayUri()
            ).continueWith(task -> {
                if (task.getResult() != null) {
                    final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_found, null);
                    FoundViewHolder holder = new FoundViewHolder(view);
                    ButterKnife.bind(this, view);

                    holder.text_title.setText(media.title);
                    holder.text_title.setTextColor(Theme.getThemeColor(getContext(), R.attr.colorPrimary));
                    holder.button_play.setOnClickListener(v -> PlayUtil.openPickerAndPlay(getActivity(), media));
                    holder.button_queue.setOnClickListener(v -> {
                        // Adds the item at position 0 of the player's current playlist and
                        // announces it, which triggers the toast in onEvent(QueueAddedEvent).
                        PlayUtil.addPlaylistMedia((Playlist) Player.playlist, media, 0);
                        EventBus.getDefault().post(new QueueAddedEvent(media));
                    });
                    holder.button_options.setOnClickListener(v -> createContextMenuForFound(v, media));

                    ThumbnailCache.loadImageView(media, holder.image_thumbnail, R.drawable.ic_album_white_24dp);

                    _bottomSheet = new BottomSheetDialog(getContext());
                    _bottomSheet.setContentView(view);
                    _bottomSheet.show();
                }

                return null;
            }, Task.UI_THREAD_EXECUTOR);
        });
    }


    /**
     * Attaches a queueing action to each item of the popup menu. Every click posts
     * QueueAddedEvent, even for an id that matches no case.
     */
    private void createContextMenuForFound(View view, Media media) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.getMenuInflater().inflate(R.menu.menu_item_found, popup.getMenu());

        int limit = popup.getMenu().size();
        for (int i = 0; i < limit; i++) {
            MenuItem item = popup.getMenu().getItem(i);
            item.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_next:
                        PlayUtil.queueNext(media);
                        break;
                    case R.id.action_next_in_session:
                        PlayUtil.playNextInSession(media);
                        break;
                    case R.id.action_begin:
                        PlayUtil.queueBegin(media);
                        break;
                    case R.id.action_end:
                        PlayUtil.queueEnd(media);
                        break;
                }
                EventBus.getDefault().post(new QueueAddedEvent(media));
                return true;
            });
        }

        popup.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueAddedEvent e) {
        Toast.makeText(getActivity(), "added to queue", Toast.LENGTH_SHORT).show();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SiteNotSupportedEvent e) {
        // Errors are swallowed, for example when the event arrives after onDestroy has nulled the
        // snackbar's anchor.
        try {
            Snackbar.make(_swipeRefreshLayout, "casting not supported for: " + e.site, 5000)
                    .setActionTextColor(Color.WHITE)
                    .setAction("MORE INFO", v -> new MaterialDialog.Builder(getActivity())
                            .title(e.site)
                            .content("Due to Google Play Store terms of service, casting from some sites are not supported. " +
                                    "Please use their official apps for casting.")
                            .show())
                    .show();
        } catch (Exception ex) {
        }
    }

    /**
     * Offers two ways past a blocked navigation: continue loads the URL once, and always allow
     * records the current page in RedirectAllow. That record makes shouldLoadUrl pass later
     * navigations from that page.
     */
    void showPopupBlockedSnackbar(String url) {
        Snackbar.make(getView(), "Popup/Redirect Blocked", 2000)
                .setAction("OPTIONS", v -> {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.view_redirect_confirm, null);
                    BottomSheetDialog dialog = new BottomSheetDialog(getContext());
                    dialog.setContentView(view);
                    view.findViewById(R.id.button_continue).setOnClickListener(v1 -> {
                        webView.loadUrl(url);
                        dialog.dismiss();
                    });
                    ((TextView) view.findViewById(R.id.text_url)).setText(url);
                    Button button_allow = (Button) view.findViewById(R.id.button_allow);
                    button_allow.setText("Always Allow " + getHost(webView.getUrl()));
                    button_allow.setOnClickListener(v1 -> {
                        RedirectAllow.add(webView.getUrl());
                        webView.loadUrl(url);
                        dialog.dismiss();
                    });
                    dialog.show();
                })
                .setActionTextColor(Theme.getThemeColor(getContext(), R.attr.colorPrimary))
                .show();
    }

    /**
     * Returns the host of a parsable URL, and otherwise returns the input unchanged.
     */
    String getHost(String s) {
        try {
            URL url = new URL(s);
            s = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the browser action while this fragment is showing.
        menu.findItem(R.id.action_browser).setVisible(false);
        _menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_lightning).setChecked(_isLightingMode);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_lightning:

                _isLightingMode = !_isLightingMode;
                if (_isLightingMode)
                    showLightingModeOn();

                // The new setting takes effect on the live web view at once; later web views get
                // it from initWebView.
                webView.getSettings().setLoadsImagesAutomatically(!_isLightingMode);
                // _menu is set in onCreateOptionsMenu, which must run before this toggle.
                _menu.findItem(R.id.action_lightning).setChecked(_isLightingMode);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void showLightingModeOn() {
        if (webView == null)
            return;

        // Shown only when the mode is switched on; nothing is shown when it is switched off.
        _lightingModeSnackbar = Snackbar.make(webView, "lighting mode ON", 5000)
                .setActionTextColor(this.getContext().getResources().getColor(R.color.holo_green_light))
                .setAction("MORE INFO", v -> new MaterialDialog.Builder(getContext())
                        .content("Lighting mode optimizes for performance, " +
                                "things like images loading on the page will be skipped.")
                        .show());
        _lightingModeSnackbar.show();
    }


    public static final class FoundViewHolder {
        @BindView(R.id.text_title)
        TextView text_title;
        @BindView(R.id.image_thumbnail)
        ImageView image_thumbnail;
        @BindView(R.id.button_play)
        ImageButton button_play;
        @BindView(R.id.button_queue)
        ImageButton button_queue;
        @BindView(R.id.button_options)
        ImageButton button_options;

        /**
         * Binding fills the annotated fields from itemView by the ids given in the annotations.
         */
        public FoundViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onPause() {
        if (webView != null)
            webView.onPause();

        // ContentTypeRequester is disposed statically, and onCreate and each allowed navigation
        // call initialize again.
        if (_contentTypeRequester != null)
            ContentTypeRequester.dispose();
        // Stops media detection while paused; onResume turns it back on.
        shouldRequestForMedia = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null)
            webView.onResume();
        shouldRequestForMedia = true;
    }
}
