package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

/**
 * Receives HttpRequest's codes on the UI thread and moves the login flow on: 1 network info
 * received, 3 UUID issued, 6 logged in; 2, 4, 5 and 7 tell Unity which step failed
 * (1 init, 2 getUuid, 4 login).
 */
public class AppHandler extends Handler {
	private final MainActivity activity;

	public AppHandler(MainActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.d(this, "handleMessage " + msg.what);
		switch (msg.what) {
		case 1:
			activity.uuidResquest();
			break;
		case 2:
			MainActivity.getUuidError("1");
			break;
		case 3:
			activity.register();
			break;
		case 4:
		case 5:
			MainActivity.getUuidError("2");
			break;
		case 6:
			new LoginHelper(activity, null).sendloginInfo();
			break;
		case 7:
			MainActivity.getUuidError("4");
			break;
		}
	}
}
