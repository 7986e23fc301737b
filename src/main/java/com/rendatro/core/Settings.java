/*
 * Reads and writes app preferences whose keys come from string resources through AppUtils.string.
 * The app-open count lives in its own preferences file named after its key; every other value uses
 * the default shared preferences, so the two counters are not stored together. Counters are raised
 * on background Bolts tasks, while getters and setters run on the caller's thread. Writes use
 * commit, which blocks until stored.
 */
package com.rendatro.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bolts.Task;

import com.rendatro.App;
import com.rendatro.R;

public class Settings {

    /**
     * Reads the separate file that incrementAppOpenCount writes; 0 until the first increment.
     */
    public static int getAppOpenCount() {
        String keyName = AppUtils.string(R.string.pref_app_open_count);
        SharedPreferences pref = App.Context().getSharedPreferences(keyName, Context.MODE_PRIVATE);
        return pref.getInt(keyName, 0);
    }


    public static void incrementAppOpenCount() {
        // Read, increment and commit run on a background thread without a lock.
        Task.callInBackground(() -> {
            String keyName = AppUtils.string(R.string.pref_app_open_count);
            SharedPreferences pref = App.Context().getSharedPreferences(keyName, Context.MODE_PRIVATE);
            int count = pref.getInt(keyName, 0);
            SharedPreferences.Editor editor = pref.edit();
            count++;
            editor.putInt(keyName, count);
            // commit is synchronous, acceptable here because this runs off the caller's thread.
            editor.commit();
            return null;
        });
    }

    /**
     * Reads the count that incrementPlayCount writes, which playInternal raises on each play.
     */
    public static int getPlayCount() {
        String keyName = AppUtils.string(R.string.pref_play_count);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        return pref.getInt(keyName, 0);
    }

    public static void incrementPlayCount() {
        Task.callInBackground(() -> {
            String keyName = AppUtils.string(R.string.pref_play_count);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
            // Increments running at the same time take turns, so none is lost.
            synchronized (Settings.class) {
                int count = pref.getInt(keyName, 0);

                SharedPreferences.Editor editor = pref.edit();
                count++;
                editor.putInt(keyName, count);
                editor.commit();
            }
            return null;
        });
    }

    public static void setHomeScreen(int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // commit blocks the calling thread; its boolean result is ignored.
        pref.edit().putInt(AppUtils.string(R.string.pref_home_screen), id).commit();
    }

    public static int getHomeScreen() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // 0 means no screen has been saved.
        return pref.getInt(AppUtils.string(R.string.pref_home_screen), 0);
    }

    public static String getUserAgent() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Returns null until a value has been saved.
        return pref.getString(AppUtils.string(R.string.pref_user_agent), null);
    }

    public static void setUserAgent(String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        pref.edit().putString(AppUtils.string(R.string.pref_user_agent), value).commit();
    }

    public static boolean isDebugging() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Off unless set through setIsDebugging.
        return pref.getBoolean(AppUtils.string(R.string.pref_debugging), false);
    }

    public static void setIsDebugging(boolean bln) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        pref.edit().putBoolean(AppUtils.string(R.string.pref_debugging), bln).commit();
    }

    public static int getSkipBack() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Defaults to 15 when unset; the same default is used for skipping forward.
        return pref.getInt(AppUtils.string(R.string.pref_skip_back), 15);
    }

    public static int getSkipForward() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        return pref.getInt(AppUtils.string(R.string.pref_skip_forward), 15);
    }

    public static int getCastingLoadMediaTimeout() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Defaults to 10 until setCastingLoadMediaTimeout stores a value.
        return pref.getInt(AppUtils.string(R.string.pref_casting_load_media_timeout), 10);
    }

    public static void setCastingLoadMediaTimeout(int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        pref.edit().putInt(AppUtils.string(R.string.pref_casting_load_media_timeout), value).commit();
    }
}
