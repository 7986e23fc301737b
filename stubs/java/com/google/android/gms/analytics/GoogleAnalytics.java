// Stand-in for Google Analytics' GoogleAnalytics: the tracking service can't be had, so its trackers send
// nowhere (stubs/, see README).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
