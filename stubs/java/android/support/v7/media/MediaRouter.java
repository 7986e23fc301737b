// Stand-in for mediarouter-v7's MediaRouter. A cast receiver can't be had, so there is one route, to the plain
// Chromecast stand-in: its CastDevice is at the loopback address, as the Connect SDK stand-in's Cast device is
// (stubs/, see README).
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class MediaRouter {
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selectedRoute;

    MediaRouter() {
        Bundle extras = new Bundle();
        new CastDevice(InetAddress.getLoopbackAddress()).putInBundle(extras);
        routes.add(new RouteInfo("Chromecast", extras));
    }

    public static MediaRouter getInstance(Context context) {
        if (instance == null)
            instance = new MediaRouter();
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        selectedRoute = route;
    }

    public void unselect(int reason) {
        selectedRoute = null;
    }

    public static class RouteInfo {
        private final String name;
        private final Bundle extras;

        RouteInfo(String name, Bundle extras) {
            this.name = name;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
