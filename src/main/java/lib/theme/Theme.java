/*
 * Saves the chosen theme as a color string in the default shared preferences and maps that string
 * back to a style resource to apply to an activity. The color constants are both the stored
 * preference values and the keys that getTheme switches on. The picker and the styles are linked
 * only through those strings. openPicker shows a color picker built from the same constants, saves
 * the picked one and reports whether a choice was made.
 */
package lib.theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import java.util.ArrayList;

import petrov.kristiyan.colorpicker.ColorPicker;

import rx.functions.Action1;

public class Theme
{
    public final static String ThemeYellow = "#ffffbb33";
    public final static String ThemeBlue = "#ff0099cc";
    public final static String ThemeGreen = "#ff669900";
    public final static String ThemeOrange = "#ffff8800";
    public final static String ThemePurple = "#ffaa66cc";
    public final static String ThemeRed = "#D50000";
    public final static String ThemeOrange2 = "#E65100";
    public final static String ThemeGray = "#33999999";

    public final static String ThemeBlack = "#222222";
    public final static String ThemeNavy = "#000080";

    final static String THEME = "THEME";

    /**
     * A missing preference, or any string not in the switch, falls back to R.style.ThemeOrange2.
     * For example, a stored ThemeOrange value gives R.style.ThemeOrange, and an unknown "#123456"
     * gives R.style.ThemeOrange2.
     */
    public static int getTheme(Context context)
    {
        int theme;

        String pref = getThemePref(context);

        if (pref != null)
        {
            switch (pref)
            {
                case ThemeBlue:
                    theme = R.style.ThemeBlue;
                    break;
                case ThemeGreen:
                    theme = R.style.ThemeGreen;
                    break;
                case ThemeOrange2:
                    theme = R.style.ThemeOrange2;
                    break;
                case ThemeOrange:
                    theme = R.style.ThemeOrange;
                    break;
                case ThemePurple:
                    theme = R.style.ThemePurple;
                    break;
                case ThemeRed:
                    theme = R.style.ThemeRed;
                    break;
                case ThemeYellow:
                    theme = R.style.ThemeYellow;
                    break;
                case ThemeGray:
                    theme = R.style.ThemeGray;
                    break;
                case ThemeBlack:
                    theme = R.style.ThemeBlack;
                    break;
                case ThemeNavy:
                    theme = R.style.ThemeNavy;
                    break;
                default:
                    theme = R.style.ThemeOrange2;
                    break;
            }
        }
        else theme = R.style.ThemeOrange2;

        return theme;
    }

    /**
     * Activity.setTheme affects only views inflated after it runs, so call this before
     * setContentView.
     */
    public static void setTheme(Activity activity)
    {
        int theme = getTheme(activity);
        activity.setTheme(theme);
    }

    public static String getThemePref(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(THEME, null);
    }

    public static void setThemePref(Context context, String theme)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a getTheme call right after this already sees the new
        // value.
        prefs.edit().putString(THEME, theme).commit();
    }

    public static int getThemeColor(Context context, int attr)
    {
        TypedValue typedValue = new TypedValue();

        // A new TypedValue has data 0, and that value is what gets passed here as the style
        // resource id. getColor returns 0 when the attribute holds no color.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{attr});
        int c = a.getColor(0, 0);
        a.recycle();
        return c;
    }

    public static void openPicker(Context context, Action1<Boolean> onSelected)
    {
        // List order matters because the picker reports an index into this list, and that index
        // selects the string to save.
        final ArrayList<String> colors = new ArrayList<String>()
        {{
            add(ThemeBlack);
            add(ThemeNavy);
            add(ThemeRed);
            add(ThemeBlue);
            add(ThemeYellow);
            add(ThemeGreen);
            add(ThemeOrange2);
            add(ThemeOrange);
            add(ThemePurple);
            add(ThemeGray);
        }};

        ColorPicker colorPicker = new ColorPicker(context);
        colorPicker.setTitle("Choose a Theme:");
        colorPicker.setColors(colors);

        colorPicker.setOnFastChooseColorListener(new ColorPicker.OnFastChooseColorListener()
        {
            @Override
            public void setOnFastChooseColorListener(int position, int color)
            {
                // position indexes the colors list, so the saved string is exactly one of the
                // constants that getTheme recognises.
                setThemePref(context, colors.get(position));
                onSelected.call(true);
            }

            @Override
            public void onCancel()
            {
                onSelected.call(false);
            }
        });

        try
        {
            // Color.parseColor throws when no theme has been saved yet, because the preference is
            // null. The picker then opens without a default selection.
            colorPicker.setDefaultColorButton(Color.parseColor(getThemePref(context)));
        } catch (Exception ex)
        {

        }
        colorPicker.show();
    }
}
