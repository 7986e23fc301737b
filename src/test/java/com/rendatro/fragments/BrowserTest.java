/*
 * Robolectric tests that drive MainActivity's browser screen the way a user would: through the
 * address bar, the menu and the WebView's client callbacks. The pages come from MediaSite, a local
 * NanoHTTPD server, and the activity talks to a stub Backend. Background work runs on real
 * threads, so each check polls the main looper with waitFor until the screen or database catches
 * up. The screen is read through windows, texts, find and click, which lay out every open dialog
 * and the activity at 1080x1920 and then search their visible text. Static state (the lighting
 * flag, the youtube.host property and the server instance) outlives a test, so setUp and tearDown
 * set and reset it in a fixed order.
 */
package com.rendatro.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import bolts.Task;

import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.adapters.BrowserAutoCompleteAdapter;
import com.rendatro.core.ContentUtil;
import com.rendatro.core.M3U8MediaResolver;
import com.rendatro.core.M3U8Parser;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.core.ThumbnailM3U8;
import com.rendatro.db.Bookmark;
import com.rendatro.db.Media;
import com.rendatro.db.BrowserHistory;
import com.rendatro.db.RedirectAllow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

import lib.player.IMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every WebView in these tests runs on the PageWebView shadow, so capturing a page gives a blank
 * Picture instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserTest.PageWebView.class)
public class BrowserTest {
    /**
     * Kept so a test can recreate the activity and tearDown can destroy it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The same running server across all tests, because startOn creates it only once.
     */
    MediaSite site;

    @Before
    public void setUp() throws IOException {
        // The backend must listen before the activity is built, at the port named by the
        // server_host resource.
        startBackend();
        site = MediaSite.startOn();
        // Set before the activity exists; the YouTube tests expect play URIs on this local site.
        System.setProperty("youtube.host", site.url("/"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work posted during setup so the first fragment is already shown.
        idle();
    }

    @After
    public void tearDown() {
        // The screen may not be a BrowserFragment, or there may be none; instanceof is false for
        // null.
        Object f = shown(activity);
        if (f instanceof BrowserFragment && ((BrowserFragment) f).cancelRequestForMedia != null)
            ((BrowserFragment) f).cancelRequestForMedia.cancel(); // its 30 s analysis timer
        controller.pause().stop().destroy();
        // The flag is static, so without this reset the lighting test would leave later tests with
        // images off.
        BrowserFragment._isLightingMode = false;
        System.clearProperty("youtube.host");
    }

    @Test
    public void addressBarOpensUrlOrSearchAndMenuBookmarksAndLightning() {
        TextView address = (TextView) activity.findViewById(R.id.text_address);
        address.setText("  ");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertTrue(shown(activity) instanceof IntroFragment);

        WebView webView = browse(site.host() + "/page.html");
        assertEquals(site.url("/page.html"), shadowOf(webView).getLastLoadedUrl());
        webView = browse("big buck bunny");
        assertEquals("https://www.google.com/search?q=big buck bunny", shadowOf(webView).getLastLoadedUrl());
        // The history is written in the background, hence the wait rather than a direct count.
        waitFor(() -> BrowserHistory.count(BrowserHistory.class) == 2);
        assertEquals("https://www.google.com/search?q=big buck bunny", BrowserHistory.getLast());
        ((BrowserFragment) shown(activity)).onRefresh();
        idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(webView.getUrl(), address.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_lightning);
        idle();
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(screenText(activity).contains("lighting mode ON"));
        webView = browse(site.host() + "/other.html");
        assertEquals(site.url("/other.html"), shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(screenText(activity).contains("lighting mode ON"));

        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        waitFor(() -> Bookmark.count(Bookmark.class) == 3);
        shadowOf(activity).clickMenuItem(R.id.action_bookmarks);
        waitFor(() -> screenText(activity).contains(site.url("/other.html")));

        // The adapter is built outside the screen with a throwaway parent and view type 0, to
        // check that a row shows its suggestion.
        BrowserAutoCompleteAdapter suggestions = new BrowserAutoCompleteAdapter(Arrays.asList("big buck bunny"));
        BrowserAutoCompleteAdapter.viewHolder suggestion = suggestions.onCreateViewHolder(new FrameLayout(activity), 0);
        suggestions.onBindViewHolder(suggestion, 0);
        assertEquals("big buck bunny", ((TextView) suggestion.itemView).getText().toString());
    }

    @Test
    public void crossHostRedirectIsBlockedUntilContinuedOrAllowed() {
        WebView webView = browse(site.host() + "/page.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = webView.getUrl();

        client.shouldOverrideUrlLoading(webView, site.url("/other.html"));
        assertEquals(site.url("/other.html"), webView.getUrl());
        client.shouldOverrideUrlLoading(webView, "http://ads.example.com/pop");
        idle();
        assertEquals(site.url("/other.html"), webView.getUrl());
        click(activity, "OPTIONS");
        assertTrue(screenText(activity).contains("http://ads.example.com/pop"));
        click(activity, "Continue");
        assertEquals("http://ads.example.com/pop", webView.getUrl());
        // Continue must not record a permanent allowance for the page.
        assertFalse(RedirectAllow.exists(page));

        webView.loadUrl(page);
        client.shouldOverrideUrlLoading(webView, "http://ads.example.com/next");
        idle();
        click(activity, "OPTIONS");
        click(activity, "Always Allow localhost");
        // The allowance is keyed by the page URL that held the link.
        assertTrue(RedirectAllow.exists(page));
        webView.loadUrl(page);
        client.shouldOverrideUrlLoading(webView, "http://ads.example.com/third");
        assertEquals("http://ads.example.com/third", webView.getUrl());
    }

    @Test
    public void aSiteWhoseNameIsInsideTheHostIsAnotherSiteAndAFailedCheckLeavesTheLinkToTheWebView() {
        WebView webView = browse(site.host() + "/page.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "http://host.com/pop"); // "host" is in "localhost"
        assertEquals(site.url("/page.html"), webView.getUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://./"));
    }

    @Test
    public void rotatingShowsTheSamePageInTheNewLayout() {
        WebView old = browse(site.host() + "/page.html");
        shadowOf(old).pushEntryToHistory(site.url("/page.html")); // the engine's history of the pages shown
        shadowOf(old).pushEntryToHistory(site.url("/other.html"));
        controller.recreate();
        activity = controller.get();
        idle();
        WebView webView = ((BrowserFragment) shown(activity)).webView;
        assertTrue(webView == activity.findViewById(R.id.web_view));
        assertEquals(site.url("/other.html"), webView.getUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BrowserFragment.MyWebViewClient);
    }

    @Test
    public void unsupportedSiteGetsANotice() {
        WebView webView = browse("www.netflix.com/title/80");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        waitFor(() -> screenText(activity).contains("casting not supported for: netflix.com"));
    }

    @Test
    public void mediaFoundSheetListsEachMediaOnceAndHlsMasterVariantsByResolution() throws InterruptedException {
        WebView webView = browse(site.host() + "/page.html");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = webView.getUrl();
        client.onPageStarted(webView, page, null);
        for (String path : new String[]{"/page.html", "/style.css", "/movie.mp4", "/hls/master.m3u8", "/live/index.m3u8"})
            client.shouldInterceptRequest(webView, site.url(path));
        client.onLoadResource(webView, site.url("/movie.mp4"));

        waitFor(() -> sheetRows().size() == 4);
        // After the four rows appear, waiting two more seconds shows that no late duplicate rows
        // are added.
        Thread.sleep(2000);
        idle();
        List<String> rows = sheetRows();
        // Sorting removes the dependence on arrival order; "| 1280x720" sorts before "| 640x360"
        // because '1' < '6'.
        Collections.sort(rows);
        assertEquals(Arrays.asList(page + " / video", page + " / video", page + " | 1280x720 / video",
                page + " | 640x360 / video"), rows);
    }

    @Test
    public void youTubeFrameIsResolvedThroughTheExtractor() {
        WebView webView = browse(site.host() + "/page.html");
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://www.youtube.com/embed/bunny01");

        waitFor(() -> sheetRows().equals(Arrays.asList(site.url("/page.html") + " / video")));
        Media found = ((BrowserFragment) shown(activity))._medias.get(0);
        assertEquals("https://www.youtube.com/embed/bunny01", found.uri);
        assertEquals(site.url("/videoplayback/bunny01.mp4"), found.getPlayUri());
    }

    @Test
    public void youTubePageOffersItsVideo() {
        String page = "https://www.youtube.com/watch?v=bunny01";
        WebView webView = browse(page);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

        waitFor(() -> windows(activity).get(0).findViewById(R.id.button_queue) != null);
    }

    @Test
    public void aMediaCheckOfAnUnreachableHostAnswersNo() {
        // Nothing is expected to listen on port 1, so the check must end in false rather than an
        // error.
        assertFalse(result(ContentUtil.isMedia("http://localhost:1/movie.mp4")));
    }

    @Test
    public void hlsPlaylistsResolveRelativeAndPathOnlyEntriesAndEndWhenUnusable() throws IOException {
        // /missing answers 404 with an empty body; resolving it must fault with an IOException.
        Task<List<IMedia>> missing = new M3U8MediaResolver().resolve(site.url("/missing"));
        waitFor(missing::isCompleted);
        assertTrue(missing.getError() instanceof IOException);

        M3U8Parser parser = new M3U8Parser(site.url("/nested.m3u8"));
        parser.parse();
        // nested.m3u8 lists "/hls/master.m3u8" as a path only, which resolves against the
        // playlist's own origin.
        assertEquals(site.url("/hls/master.m3u8"), parser.Infos.get(0).url);

        // A relative variant, and a variant that is itself a master playlist: both give no picture.
        for (String path : new String[]{"/hls/master.m3u8", "/nested.m3u8"}) {
            Task<Bitmap> thumbnail = ThumbnailM3U8.getBitmap(site.url(path));
            waitFor(thumbnail::isCompleted);
            assertFalse(path, thumbnail.isFaulted());
            assertEquals(null, thumbnail.getResult());
        }
    }

    @Test
    public void cachedThumbnailsAreReadWithoutKeepingFilesOpen() {
        String uri = site.url("/movie.mp4");
        // 200x100 is an arbitrary bitmap size; only its presence after the cache round trip is
        // checked.
        result(ThumbnailCache.saveToCache(uri, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            assertTrue(result(ThumbnailCache.getFromCache(uri)) != null);
        assertTrue(new File("/proc/self/fd").list().length - open < 10);
    }

    /** Title and type of each row of the media-found sheet. */
    List<String> sheetRows() {
        // With no sheet open there is no RecyclerView, the loop does not run and the list is
        // empty. Only the rows attached after layout are read, not every adapter item.
        List<String> rows = new ArrayList<>();
        View list = windows(activity).get(0).findViewById(R.id.recycler_view);
        for (int i = 0; list instanceof RecyclerView && i < ((RecyclerView) list).getChildCount(); i++) {
            View row = ((RecyclerView) list).getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.text_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.text_type)).getText());
        }
        return rows;
    }

    WebView browse(String text) {
        // Types the text and fires GO as the keyboard would, then returns the shown browser's
        // WebView. The cast fails if another screen is shown.
        TextView address = (TextView) activity.findViewById(R.id.text_address);
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        return ((BrowserFragment) shown(activity)).webView;
    }

    /** The screen shown in MainActivity's container. */
    public static Object shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static Backend startBackend() throws IOException {
        // The resource holds a full URL; only its port is used.
        return Backend.startOn(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_host)).getPort());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to 10 s (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of 100 ms, so about 10 s. Each round first runs the callbacks that
        // background threads have posted to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle before the final check, so a condition met during the final sleep still
        // passes.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The result of a task that may complete on the main looper (Retrofit answers there). */
    public static <T> T result(Task<T> task) {
        // Idling inside waitFor lets tasks finish whose continuations run on the main looper.
        waitFor(task::isCompleted);
        return task.getResult();
    }

    /** The windows on screen, the latest dialog first, each laid out on a 1080x1920 screen. */
    static List<View> windows(Activity activity) {
        // Dialogs are added newest first, so callers searching the list find the latest window's
        // views before older ones.
        List<View> windows = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                windows.add(dialogs.get(i).getWindow().getDecorView());
        windows.add(activity.getWindow().getDecorView());
        // Exact measure and layout make lists create their rows and give views real sizes before
        // they are searched.
        for (View root : windows) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        return windows;
    }

    /** The visible text views on screen, the latest window first. */
    static List<TextView> texts(Activity activity) {
        List<TextView> texts = new ArrayList<>();
        for (View root : windows(activity))
            collect(root, texts);
        return texts;
    }

    /**
     * An invisible or gone view hides its whole subtree, so the walk stops there. Buttons are
     * TextViews and are collected too.
     */
    static void collect(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * List.toString joins the texts as "[a, b]"; callers only test for substrings.
     */
    public static String screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : texts(activity))
            texts.add(view.getText().toString());
        return texts.toString();
    }

    /** The clickable view (or row) that shows the text, in the latest window that has it. */
    public static View find(Activity activity, String text) {
        for (View view : texts(activity))
            if (((TextView) view).getText().toString().equals(text)) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View)
                    view = (View) view.getParent();
                return view;
            }
        throw new AssertionError("not on screen: " + text);
    }

    public static void click(Activity activity, String text) {
        // Idles after the click so the dialogs and navigation it posts take effect before the next
        // check.
        assertTrue(find(activity, text).performClick());
        idle();
    }

    /** The WebView engine is the host: its shadow draws no page, so the page's picture is a blank one. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        protected Picture capturePicture() {
            return new Picture();
        }
    }

    /** A web site on this machine that serves a page, mp4 video and HLS playlists. */
    public static class MediaSite extends NanoHTTPD {
        /**
         * Created on first use and then shared by every test in the JVM.
         */
        static MediaSite instance;
        /** The start of an mp4 file: an ftyp box (isom, mp41) and an empty mdat box. */
        static final byte[] MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};

        MediaSite() {
            // Port 0 lets the system pick a free port; host() reads the one chosen.
            super("localhost", 0);
        }

        public static synchronized MediaSite startOn() throws IOException {
            // Synchronized, so concurrent callers cannot start two servers. The second argument to
            // start makes the server threads daemons.
            if (instance == null) {
                instance = new MediaSite();
                instance.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            }
            return instance;
        }

        public String host() {
            // Without a scheme, the same form a user types into the address bar.
            return "localhost:" + getListeningPort();
        }

        public String url(String path) {
            return "http://" + host() + path;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Checks run from most to least specific, because /hls/master.m3u8 and /nested.m3u8
            // also end in ".m3u8" and must match their own branches first.
            String uri = session.getUri();
            if (uri.endsWith(".mp4"))
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(MP4), MP4.length);
            if (uri.endsWith("/nested.m3u8"))
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl",
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n/hls/master.m3u8\n");
            if (uri.endsWith("/master.m3u8"))
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n720/index.m3u8\n");
            if (uri.endsWith(".m3u8"))
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", "#EXTM3U\n"
                        + "#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nsegment0.ts\n#EXT-X-ENDLIST\n");
            if (uri.endsWith(".html"))
                return newFixedLengthResponse(Response.Status.OK, "text/html", "<html><body>video</body></html>");
            // Everything else, such as /style.css and /missing, gets an empty 404.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
    }
}
