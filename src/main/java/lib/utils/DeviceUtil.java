/*
 * Builds device description strings from Build fields and the secure Android ID. An empty string
 * is returned if reading those values throws.
 */
package lib.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil
{
    public static String getModel()
    {
        String s = "";
        try
        {
            s = (Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        }catch (Exception x){}
        return s;
    }

    public static String getSerial(Context context)
    {
        String s = "";
        try
        {
            // The Android ID and Build.SERIAL are joined with no separator between them.
            s = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL;
        }catch (Exception x){}
        return s;
    }
}
