package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for HockeyApp's CrashManager (a crash-report service is not rebuilt): register logs
 * the app id and what the listener answers, where the real one would look for crash reports to send.
 */
public class CrashManager {
	public static void register(Activity activity, String appIdentifier, CrashManagerListener listener) {
		Log.i("CrashManager", "register " + appIdentifier + " user=" + listener.getUserID()
				+ " autoUpload=" + listener.shouldAutoUploadCrashes());
	}
}
