// Stand-in for play-services-cast's CastStatusCodes (stubs/, see README).
package com.google.android.gms.cast;

public class CastStatusCodes {
    public static final int SUCCESS = 0;

    public static String getStatusCodeString(int statusCode) {
        return statusCode == SUCCESS ? "SUCCESS" : "status code " + statusCode;
    }
}
