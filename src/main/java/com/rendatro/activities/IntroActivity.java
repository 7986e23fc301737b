/*
 * Shows a three-slide AppIntro tour with the app theme applied, and closes when the user skips or
 * finishes.
 */
package com.rendatro.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.rendatro.R;

import lib.theme.Theme;

public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception while applying the theme, creating the activity or building the slides
        // finishes the activity instead of crashing.
        try {
            Theme.setTheme(this);
            super.onCreate(savedInstanceState);
            // Instead of fragments, you can also use our default slide
            // Just set a title, description, background and image. AppIntro will do the rest.
            addSlide(AppIntroFragment.newInstance("Welcome!",
                    "Hi there, my name is Andy. I'll be your guide for RendaTro, a great app for finding movies, TV shows, sports programming, and live-streams on your favorite websites.",
                    R.drawable.ic_android, getResources().getColor(android.R.color.holo_green_dark)));

            // Each slide uses the same background colour, taken from the platform's holo green
            // resource.
            addSlide(AppIntroFragment.newInstance("Chromecast, Amazon FireTV, Roku, Apple Airplay, Web Os TV",
                    "Do you have any of the above devices? If not I'm sorry as currently I've only tested RendaTro for these devices.",
                    R.drawable.ic_mr_button_connected_22_dark, getResources().getColor(android.R.color.holo_green_dark)));

            addSlide(AppIntroFragment.newInstance("Enjoy!",
                    "Finally, streaming video content requires a good internet connection. Therefore at times a few retries may be needed. Let's go, when I find something on a page you'll see me again...",
                    R.drawable.ic_android_smile, getResources().getColor(android.R.color.holo_green_dark)));

        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Both skip and done call the base handler first and then close the tour, returning to the
        // activity beneath it.
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
