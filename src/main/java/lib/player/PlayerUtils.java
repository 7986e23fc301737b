/*
 * Static helpers for a media player: showing one toast at a time from any thread, a sleep-timer
 * picker that passes its choice to SleepTimer, URL encoding, turning millisecond durations into
 * clock strings, parsing dates in three layouts chosen by string length, and logging exceptions.
 * The two toast overloads share the static _toast, so whichever runs last replaces the message
 * still on screen.
 */
package lib.player;

import android.app.Activity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayerUtils
{

    /**
     * Most recent toast, shared by both toast overloads so a new message cancels the one still
     * showing instead of queuing behind it.
     */
    static Toast _toast;

    public static void toast(final Activity activity, final String text)
    {
        // A null activity drops the message silently; the toast is built and shown on the UI
        // thread, so callers on worker threads can use this.
        if (activity != null)
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_toast != null)
                        _toast.cancel();
                    _toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
                    _toast.show();
                }
            });
    }

    public static void toast(final View view, final String text)
    {
        // Posting to the view runs the work on the thread that owns the view, so like the Activity
        // overload this can be called from any thread; a null view drops the message.
        if (view != null)
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_toast != null)
                        _toast.cancel();
                    _toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
                    _toast.show();
                }
            });
    }

    public static void openSleepTimer(final Activity activity)
    {
        // Index-aligned with the item labels below, so the chosen position picks the minute count,
        // e.g. the third item gives 45.
        final int[] minutes = new int[]{15, 30, 45, 60, 75};

        new MaterialDialog.Builder(activity)
                .title("sleep timer")
                .items(new String[]{"15 minutes", "30 minutes", "45 minutes", "60 minutes", "75 minutes"})
                .itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
                    SleepTimer.setTimer(minutes[which]);
                    return true;
                })
                .show();
    }

    public static String encodeUrl(String url)
    {
        try
        {
            // URLEncoder does form encoding, which turns spaces into '+'; a literal '+' in the
            // input is already encoded as %2B, so the replace only touches spaces, e.g. "a b+c"
            // becomes "a%20b%2Bc". If UTF-8 is rejected the input comes back unchanged.
            url = URLEncoder.encode(url, "UTF-8").replace("+", "%20");

        } catch (UnsupportedEncodingException e)
        {
        }
        return url;

    }

    public static String formatPlayTime(long currentDuration)
    {
        @SuppressWarnings("UnusedAssignment") String s = null;

        // Splits milliseconds into clock fields, e.g. 3,725,000 ms gives 1 h, 2 min, 5 s and
        // "01:02:05", while 65,000 ms gives "01:05" because the hour is dropped when it is zero.
        long hours = currentDuration / (1000 * 60 * 60);
        long minutes = (currentDuration / (1000 * 60)) % 60;
        long seconds = (currentDuration / 1000) % 60;

        Time t = new Time();
        t.set((int) seconds, (int) minutes, (int) hours, 0, 0, 0);

        if (hours > 0)
            s = t.format("%H:%M:%S");
        else
            s = t.format("%M:%S");
        return s;
    }

    public static String formatProgress(long currentDuration, long total)
    {
        String s = "";
        String s2 = "";
        long hours;
        long minutes;
        long seconds;

        hours = currentDuration / (1000 * 60 * 60);
        minutes = (currentDuration / (1000 * 60)) % 60;
        seconds = (currentDuration / 1000) % 60;
        // False when the position is under one second, in which case only the total is returned,
        // e.g. (500, 200000) gives "03:20" but (65000, 200000) gives "01:05/03:20".
        boolean hasProgress = seconds + minutes + hours != 0;

        // convert current position
        {
            Time t = new Time();
            t.set((int) seconds, (int) minutes, (int) hours, 0, 0, 0);
            if (hours > 0)
                s = t.format("%H:%M:%S");
            else
                s = t.format("%M:%S");
        }

        hours = total / (1000 * 60 * 60);
        minutes = (total / (1000 * 60)) % 60;
        seconds = (total / 1000) % 60;

        // convert total duration
        Time t = new Time();
        t.set((int) seconds, (int) minutes, (int) hours, 0, 0, 0);
        if (hours > 0)
            s2 = t.format("%H:%M:%S");
        else
            s2 = t.format("%M:%S");
        if (hasProgress)
            s2 = String.format("%s/%s", s, s2);
        return s2;

    }

    public static Date ParseDate(String s)
    {
        Date date = null;
        SimpleDateFormat df;

        if (s != null)
        {
            // The layout is chosen by length alone: 19 and 20 characters select the two ISO-style
            // forms, any other length the long textual form. A fresh formatter per call avoids
            // sharing SimpleDateFormat, which is not thread-safe; null or unparseable input yields
            // null.
            switch (s.length())
            {
                case 19:
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // 2012-10-25T16:12:34
                    break;
                case 20:
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // 2013-06-09T17:45:04Z
                    break;
                default:
                    df = new SimpleDateFormat("EEE MMM dd kk:mm:ss zzz yyyy"); // Thu Oct 25 16:44:20 GMT+05:00 2012
                    break;
            }
            try
            {
                date = df.parse(s);
            } catch (ParseException e)
            {
            }
        }
        return date;
    }

    public static void logInfo(String TAG, final Exception ex)
    {
        // A null exception logs nothing; otherwise this logs the exception's message, else its
        // cause's message, else an empty line, with no stack trace.
        if (ex != null)
        {
            String msg = "";
            if (ex.getMessage() != null)
                msg = ex.getMessage();
            else if (ex.getCause() != null && ex.getCause().getMessage() != null)
                msg = ex.getCause().getMessage();
            Log.i(TAG, msg);
        }
    }

    public static void logException(String TAG, final Exception ex)
    {

        // Unlike logInfo, every non-null exception also has its stack trace logged at error level.
        if (ex == null)
        {
            Log.e(TAG, "EXCEPTION is NULL");
        } else if (ex.getMessage() == null)
        {
            Log.e(TAG, "EXCEPTION message is NULL");
            Log.e(TAG, Log.getStackTraceString(ex));
        } else
        {
            Log.e(TAG, ex.getMessage());
            Log.e(TAG, Log.getStackTraceString(ex));
        }
    }

}
