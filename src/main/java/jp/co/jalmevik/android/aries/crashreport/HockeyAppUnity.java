/*
 * Registers the crash reporter for the current Unity activity. It tags reports with the given user
 * ID and uploads crashes without asking the user.
 */
package jp.co.jalmevik.android.aries.crashreport;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class HockeyAppUnity {

	// HockeyAppの設定
	public static void startHockeyAppManager(final String appID, final String uuid) {

		// UnityActivityを保持
		final Activity activity = UnityPlayer.currentActivity;	
		// Registration is posted to the UI thread, so it finishes after this method has already
		// returned.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				CrashManager.register(activity, appID, new CrashManagerListener() {
					@Override
					public String getUserID() {
						return uuid;
					}
					@Override
					public boolean shouldAutoUploadCrashes() {
						return true;
					}

				});
			}
		});

	}

}
