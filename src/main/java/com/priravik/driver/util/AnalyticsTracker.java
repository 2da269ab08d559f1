/*
 * Logs activity, tab and navigator selections to Firebase Analytics as SELECT_CONTENT events, each
 * carrying an item id and a content type. The Firebase handle is static and only the constructor
 * sets it, and only when AppSettings.analyticsEnabled is true. If analytics is off when the single
 * instance is first made, the handle stays null and every track call does nothing.
 */
package com.priravik.driver.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.priravik.driver.app.AppSettings;

public class AnalyticsTracker {
	
	private static AnalyticsTracker instance;
    private static FirebaseAnalytics firebaseAnalytics;

	public AnalyticsTracker(Context context) {
		if (AppSettings.analyticsEnabled) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
	}
	
	/**
	 * Creates the instance on the first call; later calls ignore the context passed in.
	 */
	public static AnalyticsTracker getInstance(Context context) {
		if (AnalyticsTracker.instance == null) {
			AnalyticsTracker.instance = new AnalyticsTracker(context);
		}
		return instance;
	}

	public void trackActivity(final Activity activity) {
		if (AppSettings.analyticsEnabled && firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			// The activity's simple class name becomes the item id, e.g. "MainActivity".
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activity.getClass().getSimpleName());
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}
	
	public void trackTab(final String tag) {
        if (AppSettings.analyticsEnabled && firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tag);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tab");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		}
	}

	public void trackNavigator(final String mode) {
        if (AppSettings.analyticsEnabled && firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mode);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "navigator");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
	}
	
}
