/*
 * Application entry point that, when the process starts, installs a crash handler and leak
 * detection, then sets up the database, theme, user, player, casting, analytics and features, and
 * seeds default data. SugarContext is initialised before any User, RedirectAllow, Bookmark or
 * History records are touched. The static context is set before the initialisers that receive it.
 * Player events feed playback positions into History.
 */
package com.rendatro;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.rendatro.activities.MainActivity;
import lib.videoview.VideoViewActivity2;
import com.rendatro.core.Analytics;
import com.rendatro.core.AppUtils;
import com.rendatro.core.Settings;
import com.rendatro.db.Bookmark;
import com.rendatro.db.History;
import com.rendatro.db.RedirectAllow;
import com.rendatro.db.User;
import com.rendatro.web_api.MediaApi;
import com.orm.SugarContext;
import com.squareup.leakcanary.LeakCanary;

import java.util.concurrent.TimeUnit;

import lib.debug.Debug;
import lib.features.Feature;
import lib.player.Player;
import lib.player.PlayerService;
import lib.player.TextPlayer;
import lib.player.casting.CastUtil;
import lib.theme.Theme;
import lib.utils.Utils;

public class App extends MultiDexApplication {
    private static Context _context;
    /**
     * Captured when the Application object is constructed, before onCreate replaces it, so it
     * holds the previously installed handler that handleUncaughtException forwards to.
     */
    Thread.UncaughtExceptionHandler _defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

    public void onCreate() {
        super.onCreate();

        // Every uncaught exception on any thread first shows a toast and is logged, then goes
        // through handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Utils.toast(getApplicationContext(), "ERROR: handleUncaughtException: " + e.getMessage());
            e.printStackTrace();
            Log.e("APP", e.getMessage(), e);
            handleUncaughtException(thread, e);
        });

        // In the analyzer process onCreate returns here, so _context stays null and none of the
        // app components are initialised there.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);


        _context = getApplicationContext();

        Debug.initialize(_context);
        SugarContext.init(_context);

        // A default theme colour is stored only when no theme preference exists yet, which is the
        // first run.
        if (Theme.getThemePref(_context) == null) {
            Theme.setThemePref(_context, "#ff669900");
        }

        User.initialize();
        initPlayer();
        CastUtil.initialize(_context);
        AppUtils.setPlayerSettings();
        createRedirectAllows();

        Analytics.initialize(this);

        Settings.incrementAppOpenCount();
        createBookmarksIfRequired();

        Feature.initialize(_context);
    }

    public static Context Context() {
        return _context;
    }

    void initPlayer() {
        Player.initialize(_context);
        PlayerService.initialize(_context);
        TextPlayer.initialize(_context);

        // Player Events
        Player.ProgressEvents
                .sample(30, TimeUnit.SECONDS)
                .subscribe(media -> {
                    // Progress is sampled every 30 seconds, so during playback the position is
                    // written to History at most once per 30 seconds; pauses and completion save
                    // immediately below.
                    History.save(media.id(), media.position());
                });

        Player.OnPausedEvents.subscribe(media -> {
            History.save(media.id(), media.position());
        });

        Player.addOnPreparedListener(media -> MediaApi.onPlay(media));

        Player.addOnPlayCompleteListener(media -> History.save(media.id(), media.position()));

        PlayerService.PendingIntentActivity = MainActivity.class;
        Player.VideoViewContainerClass = VideoViewActivity2.class;
        CastUtil.setLoadMediaTimeout(Settings.getCastingLoadMediaTimeout());
    }

    void createRedirectAllows() {
        RedirectAllow.add("http://www.google.com");
        RedirectAllow.add("http://m.youtube.com");
        RedirectAllow.add("http://www.bing.com");
        RedirectAllow.add("http://www.yahoo.com");
    }

    /**
     * Writes the log to a file, passing the app name, then hands over to the previous default
     * handler so the platform still handles the crash.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();
        Utils.extractLogToFile(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name));
        _defaultUncaughtHandler.uncaughtException(thread, e);
    }

    public static void createBookmarksIfRequired() {
        // Seeds the two default bookmarks only when the table is empty, so a user who deletes
        // every bookmark gets them back on the next launch.
        if (Bookmark.count(Bookmark.class) != 0)
            return;

        Bookmark.add("http://www.cbsnews.com/live/", "CBSN - Live Streaming Video News Channel - CBS News",
                "http://hd-report.com/wp-content/uploads/2016/06/cbs-news-logo.png");
        Bookmark.add("http://www.foxla.com/live", "FOX 11 Los Angles News",
                "http://static.lakana.com/lakana-fox-global/theme/images/kttv/logo-fox-11-los-angeles-kttv-alt.png");
    }
}
