package lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Utils
{
    static final String TAG = Utils.class.getSimpleName();

    static final String FEEDBACK_EMAIL = "feedback@app.example";

    /**
     * Callers may be on any thread, so the toast is posted to the main looper.
     */
    public static void toast(final Context context, final String text)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves a colour attribute, e.g. R.attr.colorPrimary, against the context's theme.
     */
    public static int getThemeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Null if the package manager does not know this app.
     */
    public static PackageInfo getPackageInfo(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "getPackageInfo: " + e.getMessage());
            return null;
        }
    }

    public static void openEmailIntent(Activity activity, String to, String subject, String body, String chooserTitle)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void openFeedbackIntent(Activity activity)
    {
        openEmailIntent(activity, FEEDBACK_EMAIL,
                "Feedback From " + activity.getResources().getString(R.string.app_name) + " App",
                "", "Send Email:");
    }

    public static void loadWebView(WebView webView, String html)
    {
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Every character other than a letter, digit, '.', '-' or '_' becomes '_', so the length is
     * kept and the same input always gives the same name.
     */
    public static String encodeFileName(String name)
    {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Names longer than maxLen keep their last maxLen characters, where urls usually differ.
     */
    public static String encodeFileName(String name, int maxLen)
    {
        String res = encodeFileName(name);
        if (res.length() > maxLen)
            res = res.substring(res.length() - maxLen);
        return res;
    }

    /**
     * Writes "logcat -d" into "<appName>.log" in the app's external files folder (the internal one
     * when there is no external storage). The file is rewritten on each call; when logcat cannot
     * run, the file holds the reason instead.
     */
    public static void extractLogToFile(Context context, String appName)
    {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        dir.mkdirs();
        File file = new File(dir, appName + ".log");

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            out.write(String.format("%s log, %s\n", appName, new Date()).getBytes("UTF-8"));
            try
            {
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                in.close();
            } catch (IOException e)
            {
                out.write(("logcat failed: " + e.getMessage() + "\n").getBytes("UTF-8"));
            }
            Log.i(TAG, "extractLogToFile: " + file.getAbsolutePath());
        } catch (IOException e)
        {
            Log.e(TAG, "extractLogToFile: " + e.getMessage());
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ignored)
                {
                }
            }
        }
    }
}
