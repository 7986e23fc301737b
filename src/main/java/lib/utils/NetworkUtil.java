/*
 * Answers connectivity questions through ConnectivityManager and WifiManager. It reports whether
 * Wi-Fi or mobile data is connected, which network type is active, a Wi-Fi signal level, and the
 * Wi-Fi IP address as text. isWifiOn, isMobileOn and getWifiSignalLevel swallow every exception
 * and return false or -1 instead. getConnectivityStatusString turns the active-type code into a
 * display string.
 */
package lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class NetworkUtil
{
    /**
     * These hold the same numbers as the TYPE_ fields below. getConnectivityStatus returns the
     * TYPE_ fields.
     */
    public static final int NETWORK_STAUS_WIFI       = 1;
    public static final int NETWORK_STATUS_MOBILE    = 2;
    public static final int NETWORK_STATUS_NOT_CONNECTED = 0;

    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    public static boolean isNetworkOn(Context context)
    {
        // Only Wi-Fi and mobile are checked, so another transport such as Ethernet reads as off.
        return (NetworkUtil.isWifiOn(context) || NetworkUtil.isMobileOn(context));
    }

    public static boolean isWifiOn(Context context)
    {
        boolean wifiConnected = false;

        try
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without Wi-Fi hardware can return null here, which leaves the result false.
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifi != null)
                wifiConnected = wifi.isConnected();
        } catch (Exception ex)
        {
        }

        return wifiConnected;
    }

    public static int getWifiSignalLevel(Context context)
    {
        int level = -1;

        try
        {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            int numberOfLevels = 10;
            WifiInfo wifiInfo = wm.getConnectionInfo();
            // With 10 levels the RSSI maps to 0 through 9, and -1 means the lookup threw. For
            // example, a strong signal near the top of the range gives 9.
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        } catch (Exception ex)
        {
        }
        return level;
    }

    public static String getPrivateIpOnWifi(Context context)
    {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
            {
                int ip = wifiInfo.getIpAddress();
                // getIpAddress packs the IPv4 address into an int, and formatIpAddress renders it
                // as dotted text.
                return Formatter.formatIpAddress(ip);
            }
        }

        return null;
    }

    public static boolean isMobileOn(Context context)
    {
        boolean mobileConnected = false;
        try
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null)
                mobileConnected = mobile.isConnected();
        } catch (Exception x)
        {
        }
        return mobileConnected;
    }

    public static int getConnectivityStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork)
        {
            // An active network of any other type falls through to TYPE_NOT_CONNECTED, the same as
            // having no active network.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return TYPE_WIFI;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                return TYPE_MOBILE;
            }
        }

        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context)
    {
        int conn = NetworkUtil.getConnectivityStatus(context);
        // Each value getConnectivityStatus returns matches one of the branches below.
        String status = null;

        if (conn == NetworkUtil.TYPE_WIFI)
        {
            status = "WIFI connected";
        }

        else if (conn == NetworkUtil.TYPE_MOBILE)
        {
            status = "MOBILE connected";
        }

        else if (conn == NetworkUtil.TYPE_NOT_CONNECTED)
        {
            status = "No connection";
        }

        return status;
    }
}
