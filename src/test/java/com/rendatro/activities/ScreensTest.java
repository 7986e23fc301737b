/*
 * Checks the main screen's menus and prompts under Robolectric: themes and colours, About with its
 * tour, the debug log, the rating prompts and the Wi-Fi warning. Each test calls start(), which
 * builds MainActivity, keeps its controller and runs the queued work with idle(). tearDown
 * destroys whichever controller start() last set. setUp starts the Backend, grants the phone-state
 * permission and resets the rating library's private static flag, so every test begins with the
 * same prompts.
 */
package com.rendatro.activities;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import lib.app_rating.AppRating;
import lib.theme.Theme;
import lib.theme.ThemesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.Backend;

import static com.rendatro.fragments.SearchTest.idle;
import static com.rendatro.fragments.SearchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Compared as a whole against every text on the screen that texts() collects.
     */
    static final String WIFI_WARNING = "Wi-Fi is off: casting needs the device and the phone on one Wi-Fi";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by every call to start(); tearDown destroys only the latest one.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        Backend.startOn(8089);
        // No phone-state prompt (asked one start in ten) over the dialogs looked at here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fresh process: not asked for a rating yet.
        Field asked = AppRating.class.getDeclaredField("_alreadyAskedForRating");
        // The field is private and static, so reflection sets it on the class itself with a null
        // target.
        asked.setAccessible(true);
        asked.set(null, false);
    }

    @After
    public void tearDown() {
        // Needs start() to have run first; every test here calls it.
        controller.pause().stop().destroy();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what MainActivity posted during setup, such as the dialogs that the rating tests
        // look for.
        idle();
        return controller.get();
    }

    @Test
    public void aThemePickedInThemesIsShownByTheRecreatedScreen() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_themes);
        // Themes is started for a result, and the same intent is needed to hand that result back.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ThemesActivity themes = Robolectric.buildActivity(ThemesActivity.class, intent).setup().get();
        // button_4 is the red theme, as the checks below show.
        themes.findViewById(R.id.button_4).performClick();
        // Picking a theme finishes Themes at once with its result.
        assertTrue(themes.isFinishing());

        // Delivers Themes' result to the main screen, which recreates itself with the new theme.
        shadowOf(main).receiveResult(intent, shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
        idle();
        // The controller now holds the recreated activity, not the one that was started.
        assertNotSame(main, controller.get());
        assertEquals(Theme.ThemeRed, Theme.getThemePref(app));
        // The new activity's toolbar carries the theme's colour, read as a ColorDrawable.
        assertEquals(app.getResources().getColor(R.color.theme_red), toolbarColor(controller.get()));
    }

    @Test
    public void theColourPickerSetsAThemeAndCancelKeepsIt() {
        MainActivity main = start();
        // The colour before the picker opens, to compare with after the cancel.
        int color = toolbarColor(main);
        shadowOf(main).clickMenuItem(R.id.action_colors);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // A cancel causes no recreation: the same activity keeps the same colour.
        assertSame(main, controller.get());
        assertEquals(color, toolbarColor(main));

        shadowOf(main).clickMenuItem(R.id.action_colors);
        idle();
        // The swatches: black, navy, ...
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class).getChildAt(1).performClick();
        idle();
        // A swatch tap recreates the screen with the chosen theme.
        assertNotSame(main, controller.get());
        assertEquals(Theme.ThemeNavy, Theme.getThemePref(app));
        assertEquals(app.getResources().getColor(R.color.theme_navy), toolbarColor(controller.get()));
    }

    @Test
    public void aboutShowsTheVersionTheReviewLinkAndTheTour() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // AboutActivity's text_version and text_about fields are read directly.
        assertEquals("Rendatro version: 1.0", about.text_version.getText().toString());
        assertTrue(about.text_about.getText().toString().contains("plays them on your TV"));

        about.findViewById(R.id.text_review).performClick();
        // The link opens the app's store page with ACTION_VIEW.
        Intent review = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.rendatro", review.getDataString());

        about.findViewById(R.id.button_tour).performClick();
        // The tour button starts IntroActivity, which is built from that intent.
        IntroActivity tour = Robolectric.buildActivity(IntroActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        idle();
        assertFalse(tour.isFinishing());
        // The tour has three pages.
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertTrue(texts(tour.getWindow().getDecorView()).contains("Welcome!"));
        // Skip ends the tour at once.
        tour.findViewById(R.id.skip).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void theDebugLogShowsTheLogAndFiltersIt() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_debug);
        idle();
        // The menu item turns debugging on and shows the debug fragment in container_debug.
        assertTrue(Settings.isDebugging());
        View debug = main.getSupportFragmentManager().findFragmentById(R.id.container_debug).getView();
        TextView log = (TextView) debug.findViewById(R.id.text_message);
        // Waits for the first log output, so the view is already being fed when the filter is set.
        waitFor(() -> log.getText().length() > 0);

        ((EditText) debug.findViewById(R.id.text_filter)).setText("ScreensTest");
        Log.i("ScreensTest", "shown line");
        Log.i("Other", "hidden line");
        Log.i("ScreensTest", "last line");
        // Waits for the last line, then checks that the earlier line with the same tag is there
        // and the other tag's line is not.
        waitFor(() -> log.getText().toString().contains("I/ScreensTest: last line"));
        assertTrue(log.getText().toString().contains("I/ScreensTest: shown line"));
        assertFalse(log.getText().toString().contains("hidden line"));

        // Its view made again, the log goes on in the new view.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container_debug);
        // Detach destroys the fragment's view and attach makes a new one; commitNow applies both
        // before the next line runs.
        main.getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitNow();
        // The new TextView: two lines in a row check that the log keeps reaching it and not the
        // old view.
        TextView again = (TextView) fragment.getView().findViewById(R.id.text_message);
        Log.i("ScreensTest", "first again");
        waitFor(() -> again.getText().toString().contains("I/ScreensTest: first again"));
        Log.i("ScreensTest", "second again");
        waitFor(() -> again.getText().toString().contains("I/ScreensTest: second again"));
    }

    @Test
    public void theFifthOpenAsksForARatingThatOpensTheStore() {
        // The count App.onCreate made for this start is replaced with the fifth.
        waitFor(() -> Settings.getAppOpenCount() == 1);
        // The same string names both the preferences file and the key inside it.
        String key = AppUtils.string(R.string.pref_app_open_count);
        // commit() writes synchronously, before start() reads the count.
        app.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putInt(key, 5).commit();
        MainActivity main = start();

        // Found by the start of its title among the dialogs that are still showing.
        MaterialDialog rating = dialog("This app is completely free");
        // Agreeing opens the store page and records that the user rated the app.
        rating.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.rendatro", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(AppRating.getUserAlreadyRatedApp(app));
    }

    @Test
    public void moreThanTenPlaysAskTheExpertForARating() {
        String plays = AppUtils.string(R.string.pref_play_count);
        // A play count of 10 is not yet more than ten.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(plays, 10).commit();
        start();
        // No prompt at exactly 10 plays.
        assertNull(dialog("Congrats"));
        // Ends the first activity so that the next start() builds a new one; tearDown ends that
        // second one.
        controller.pause().stop().destroy();

        // 11 is past the limit, so this start shows the prompt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(plays, 11).commit();
        start();
        assertTrue(dialog("Congrats").getContentView().getText().toString().contains("rate my app"));
    }

    @Test
    public void wifiGoingOffShowsTheWarning() {
        MainActivity main = start();
        // The network state is set on the ConnectivityManager shadow, and the app learns of it
        // only from the broadcast.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi connected and active: no warning.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        // The broadcast makes the app read the state again.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(texts(main.getWindow().getDecorView()).contains(WIFI_WARNING));

        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        // Wi-Fi disconnected while mobile data is the active network: the warning shows.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(texts(main.getWindow().getDecorView()).contains(WIFI_WARNING));
    }

    static NetworkInfo network(int type, boolean connected) {
        // Both the detailed and the plain state follow connected; the subtype is 0 and available
        // is true.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static MaterialDialog dialog(String titleStart) {
        // Searches every dialog shown so far, skipping closed ones and those of other types, and
        // returns the first match or null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof MaterialDialog && d.isShowing()
                    && ((MaterialDialog) d).getTitleView().getText().toString().startsWith(titleStart))
                return (MaterialDialog) d;
        return null;
    }

    static int toolbarColor(MainActivity activity) {
        // Throws ClassCastException if the toolbar's background is not a plain colour.
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /**
     * Depth-first, and it collects the texts of hidden views too, unlike StartApp.print.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * The first view of that type in the tree (also used by SubtitleTest).
     */
    public static <T> T first(View view, Class<T> type) {
        // Preorder: returns the root itself if it matches, then searches each child's tree in
        // turn; null when nothing matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
