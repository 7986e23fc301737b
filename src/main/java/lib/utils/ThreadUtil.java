package lib.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil
{
    /**
     * Always posted, even from the main thread, so the runnable runs after the caller returns.
     */
    public static void runOnMain(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
