// Stand-in for the Connect SDK's Util: runs code on the main thread (stubs/, see README).
package com.connectsdk.core;

import android.os.Handler;
import android.os.Looper;

public class Util {
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
