/*
 * Keeps one shared HTTP server bound to the phone's private Wi-Fi address on a fixed port, and
 * builds the URL at which that server can be reached.
 */
package com.rendatro.core;

import android.util.Log;

import com.rendatro.App;
import com.rendatro.events.RoutingThroughPhone;

import lib.httpserver.HttpServer;
import lib.utils.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

public class HttpServerUtil {
    static final  String TAG = HttpServerUtil.class.getSimpleName();
    static HttpServer _httpserver;

    public static final int port = 8081;

    public static void start(){
        try {
            // A server that exists and is still alive is reused; otherwise a new one replaces it.
            if (_httpserver == null || !_httpserver.isAlive()) {
                _httpserver = new HttpServer(NetworkUtil.getPrivateIpOnWifi(App.Context()), port);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "start" : ex.getMessage());
        }
        // The routing event is posted even when creating the server failed.
        EventBus.getDefault().post(new RoutingThroughPhone());
    }

    public static String getHostingUrl() {
        String ret = null;
        try {
            ret = String.format("http://%s:%s", NetworkUtil.getPrivateIpOnWifi(App.Context()), port);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "start" : ex.getMessage());
        }
        return ret;
    }
}
