package com.facebook.unity;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Facebook Unity SDK's FB: keeps the intent the app was opened with, from which
 * the SDK reads deep links.
 */
public class FB {
	private static Intent intent;

	public static void SetIntent(Intent i) {
		intent = i;
		Log.d("FB", "SetIntent " + intent);
	}
}
