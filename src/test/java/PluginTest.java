/*
 * Base of every test here. Before each test it clears three static singletons by reflection and
 * resets the pause flag, then starts MainActivity through a new UnityHost. It also offers helpers
 * that read what reached Unity from the log, the dialog on screen and the activities started so
 * far.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.jalmevik.android.linelink.LineLinkControler;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.view.DialogView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Each test starts the app on a new device through the example host, as Unity would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
	/**
	 * The first argument true selects the staging URLs, as initPluginDerivesTheServerUrls shows.
	 * The last three arguments name the object and callbacks seen in messages such as
	 * Game.OnLogin(...).
	 */
	static final String INIT = "initPlugin true 1001 ${server} jp.co.jalmevik.crosssummoner Game OnLogin OnLoginError";
	final UnityHost host = new UnityHost();
	MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// singletons of the process, which a new device starts without
		for (Object[] field : new Object[][] { { DialogView.class, "instance" }, { LineLinkControler.class, "mControler" }, { MainActivity.class, "mTwitter" } }) {
			java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			// A static field is set with a null target. Without this, a singleton left by the
			// previous test would carry its old state into the next one.
			f.set(null, null);
		}
		// mIsOnPause is static as well and would stay true after a test that paused.
		MainActivity.mIsOnPause = false;
		host.start();
		activity = host.activity;
	}

	/** The messages that reached Unity, as "object.method(message)". */
	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("Unity")) messages.add(item.msg);
		}
		return messages;
	}

	static String last() {
		List<String> messages = unity();
		// Gives null when nothing has reached Unity yet.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so a test can assert that no dialog is showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	Intent started() {
		// Each call takes the next intent off the shadow's queue, so two calls return two launches
		// in order and give null once the queue is empty.
		return shadowOf(host.app).getNextStartedActivity();
	}

	void login() throws Exception {
		host.line(INIT);
		host.line("startLogin");
	}
}
