// Stand-in for Google Analytics' Tracker: keeps the screen name; hits go nowhere, as the tracking service can't
// be had (stubs/, see README).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
