package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import jp.co.jalmevik.android.aries.nativeutilities.RootChecker;

/**
 * Runs the root check off the UI thread and, on a rooted device, sends the user to the app's
 * store page.
 */
public class RootCheckDownloader {
	private final Context context;

	public RootCheckDownloader(Context context) {
		this.context = context;
	}

	public void asyncRootCheckAndDownAppIfNecessary() {
		new Thread(new Runnable() {
			public void run() {
				if (!RootChecker.isRooted()) return;
				Logger.e(RootCheckDownloader.this, "rooted device");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		}).start();
	}
}
