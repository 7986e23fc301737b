/*
 * Reports screen views and named events to Google Analytics through one shared static Tracker,
 * built once by initialize from the app_tracker config; track and event rely on it, so initialize
 * must run first, and failures surface as a long Toast rather than an exception.
 */
package com.rendatro.core;

import android.app.Application;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rendatro.R;

/**
 * Class to keep track of app_tracker which processes the application and send it to google Analytics
 */
public class Analytics {
	static Application application;
	private static Tracker mTracker;

	public static void initialize(Application application) {
		try {
			// The null check makes repeated initialize calls keep the first tracker.
			if (mTracker == null) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
				mTracker = analytics.newTracker(R.xml.app_tracker);
			}
		} catch (Exception ex) {
			Toast.makeText(application.getApplicationContext(),
					ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public static void track(String screen) {
		try {
			// Set screen name.
			mTracker.setScreenName(screen);

			// Send a screen view.
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception ex) {
			Toast.makeText(application.getApplicationContext(),
					ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void event(String action){
		try {
			// Every event goes under the fixed category "Event", with the caller's string as its
			// action.
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("Event")
			    .setAction(action)
			    .build());
		} catch (Exception ex) {
			Toast.makeText(application.getApplicationContext(),
					ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
