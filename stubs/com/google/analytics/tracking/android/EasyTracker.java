package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' EasyTracker (an analytics service is not rebuilt): it logs the
 * activity starts and stops that the real tracker would report.
 */
public class EasyTracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "activityStop " + activity.getClass().getSimpleName());
	}
}
