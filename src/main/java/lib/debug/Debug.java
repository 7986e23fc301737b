/*
 * Keeps the given context in a public static field and installs a crash handler that routes
 * uncaught exceptions to ErrorActivity.
 */
package lib.debug;

import android.content.Context;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

public class Debug
{
    public static Context Context;

    public static void initialize(Context context)
    {
        Context = context;

        initCustomErrorActivity(context);
    }

    private static void initCustomErrorActivity(Context applicationContext)
    {
        CustomActivityOnCrash.setErrorActivityClass(ErrorActivity.class);
        CustomActivityOnCrash.install(applicationContext);
        // With false, a crash while the app is in the background does not open the error screen.
        CustomActivityOnCrash.setLaunchErrorActivityWhenInBackground(false);
    }
}
