/*
 * Shows rating prompts through MaterialDialog and stores, in the default SharedPreferences under
 * one boolean key, whether the user was sent to the store page or answered "No". askIfUserLikeApp
 * is the entry point: "No" leads to the feedback dialog and sets the stored flag, and "Yes" opens
 * the rating dialog with force set. Unforced prompts check two gates: the static
 * _alreadyAskedForRating flag, which lasts only for the process, and the stored flag, which
 * persists across launches.
 */
package lib.app_rating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import lib.utils.Utils;

public class AppRating
{
    /**
     * Static, so it resets only when the process restarts. Both askForAppRating and
     * askForExpertAppRating set it, so they show at most one unforced dialog between them per
     * process.
     */
    static boolean _alreadyAskedForRating = false;

    public static void askIfUserLikeApp(Activity activity)
    {
        new MaterialDialog.Builder(activity)
                .title("Do you like this app?")
                .negativeText("No")
                .positiveText("Yes")
                .positiveColor(activity.getResources().getColor(android.R.color.holo_green_dark))
                .onNegative((dialog, which) ->
                {
                    askForFeedback(activity);
                    // Setting the stored flag on "No" means later unforced prompts never appear
                    // for this user.
                    AppRating.setUserAlreadyRatedApp(activity);
                })
                .onPositive((dialog, which) ->
                {
                    // force is true because the user just said yes, so both gates are bypassed.
                    AppRating.askForAppRating(activity, true);
                })
                .show();
    }

    public static void askForFeedback(Activity activity)
    {
        new MaterialDialog.Builder(activity)
                .title("Would you like send us your feedback?")
                .positiveText("Yes")
                .positiveColor(activity.getResources().getColor(android.R.color.holo_green_dark))
                .onPositive((dialog, which) ->
                {
                    Utils.openFeedbackIntent(activity);
                })
                .show();
    }

    public static void askForAppRating(Activity activity, boolean force)
    {
        // && binds tighter than ||, so this reads force || (!asked && !rated). For example, with
        // force false, asked false and rated true, no dialog is shown.
        if (force || !_alreadyAskedForRating && !getUserAlreadyRatedApp(activity))
        {
            // Set before the dialog is built, so a second unforced call in the same process, even
            // while this dialog is open, does nothing.
            _alreadyAskedForRating = true;

            String appName = activity.getResources().getString(R.string.app_name);
            new MaterialDialog.Builder(activity)
                    .title("This app is completely free with no ads. Help make " + appName + " a 5-star app?")
                    .content("It only takes a few seconds to further the development of this app with new features.")
                    .positiveText("OK, rate app!")
                    .negativeText("report problem")
                    .positiveColor(activity.getResources().getColor(android.R.color.holo_green_dark))
                    .onNegative((dialog, which) ->
                    {
                        // "report problem" leaves the stored flag unset, so an unforced prompt can
                        // appear again in a later process.
                        Utils.openFeedbackIntent(activity);
                    })
                    .onPositive((dialog, which) ->
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(activity.getResources().getString(R.string.play_store_app_url))));
                        // The flag is stored once the store page is launched, whether or not the
                        // user actually submits a rating.
                        setUserAlreadyRatedApp(activity);
                    })
                    .show();
        }
    }

    //more sophisticated version of the askForAppRating function
    public static void askForExpertAppRating(Activity activity)
    {
        // Same gates as the unforced path of askForAppRating, but with no force option.
        if (!_alreadyAskedForRating && !getUserAlreadyRatedApp(activity))
        {
            _alreadyAskedForRating = true;

            String appName = activity.getResources().getString(R.string.app_name);
            new MaterialDialog.Builder(activity)
                    .title("Congrats, you're an expert!")
                    .content("There are many people who don't have this much experience using " + appName + ", which drives down the app rating.  It looks like you know your way around, would you be so kind to rate my app?")
                    .icon(activity.getResources().getDrawable(android.R.drawable.ic_menu_info_details))
                    .positiveText("OK, rate app!")
                    .positiveColor(activity.getResources().getColor(android.R.color.holo_green_dark))
                    .onPositive((dialog, which) ->
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(activity.getResources().getString(R.string.play_store_app_url))));
                        AppRating.setUserAlreadyRatedApp(activity);
                    })
                    .show();
        }
    }

    public static boolean getUserAlreadyRatedApp(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the key was never written.
        return pref.getBoolean("USER_ALREADY_RATED_APP", false);
    }

    public static void setUserAlreadyRatedApp(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("USER_ALREADY_RATED_APP", true);
        // commit writes synchronously on the calling thread, here the UI thread of the dialog
        // callback, and its success result is ignored.
        editor.commit();
    }
}
