package jp.co.jalmevik.android.aries.nativeutilities;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * ルート化チェック
 *
 * A device counts as rooted when its build is signed with test keys or an su binary
 * (or the Superuser app) is found.
 */
public class RootChecker {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk" };

	private final Activity activity;

	public RootChecker(Activity activity) {
		this.activity = activity;
	}

	public static boolean isRooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks off the UI thread and sends "true" or "false" to the Unity object's method.
	 */
	public void asyncRootCheck(final String objectName, final String methodName) {
		new Thread(new Runnable() {
			public void run() {
				final String result = String.valueOf(isRooted());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						UnityPlayer.UnitySendMessage(objectName, methodName, result);
					}
				});
			}
		}).start();
	}
}
