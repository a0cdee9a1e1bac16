import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.jalmevik.android.aries.crashreport.HockeyAppUnity;
import jp.co.jalmevik.android.aries.nativeutilities.NativeUtil;
import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.service.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import unnamed.PluginConfig;

/**
 * The example: Unity's part and no more. Under Robolectric it starts MainActivity as Android would,
 * starts the stand-in server of stubs/ and the stand-in Play store, then reads plug-in calls from the
 * file named by -Dcalls (one a line: a MainActivity method and its arguments, or NativeUtil.method /
 * HockeyAppUnity.method; ${server} stands for the stand-in server's URL; a byte[] argument names a file).
 * It calls each by name as Unity's scripts do, lets the main looper and background tasks finish, and
 * prints what each call returned, every UnitySendMessage and what the device showed. Lines that start
 * with "!" are the device's and the user's part: !install PACKAGE, !background, !foreground,
 * !registered (the push service's registration intent), !push TITLE MESSAGE TICKER, !alarms (fire them),
 * !broadcast ACTION [DATA], !button positive|negative (on the dialog shown).
 * The store screen that a purchase opens is answered by the stand-in store (unpaid), and the Twitter
 * authorization page is visited as a browser would, approving it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	public static StandInServer server;
	public Application app;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public PlayStore store;
	private final Tasks tasks = new Tasks();
	private final List<Looper> serviceLoopers = new ArrayList<Looper>();
	private Set<Thread> threadsBefore;
	private int logsSeen;
	private List<Notification> notificationsSeen = new ArrayList<Notification>();
	private AlertDialog dialogSeen;
	private ShadowActivity.IntentSenderRequest requestSeen;
	private int alarmsSeen, statusesSeen;
	private String registrationsSeen = "{}";
	private String loadedUrl, clipboard;
	private boolean keepScreenOn;

	@Test
	public void run() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			try {
				Object result = line(line);
				if (result != null) System.out.println("  returned: " + result);
			} catch (Exception e) {
				System.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
			}
			report();
		}
	}

	/** Runs one line of a calls file and lets all that it started finish. */
	public Object line(String line) throws Exception {
		List<String> args = tokens(line.replace("${server}", server.url()));
		String name = args.remove(0);
		try {
			return name.startsWith("!") ? device(name.substring(1), args) : call(name, args);
		} finally {
			settle();
		}
	}

	/**
	 * Android's part: the device (its memory, its storage, the app's package as the build made it,
	 * target/app.apk), the stand-in Play store bound as the billing service, the stand-in server (one for
	 * the whole run, as twitter4j keeps its settings), then MainActivity started as the launcher.
	 */
	public void start() throws Exception {
		if (server == null) {
			server = new StandInServer();
			System.setProperty("javax.net.ssl.trustStore", StandInServer.KEYSTORE);
			System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.PASSWORD);
			System.setProperty("twitter4j.restBaseURL", server.url() + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", server.url() + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", server.url() + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", server.url() + "/oauth/access_token");
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = "target/app.apk";
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		int blocks = (int) (new File(".").getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free = (int) (new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, free, free);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		threadsBefore = Thread.getAllStackTraces().keySet();
		store = new PlayStore(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "PlayStore"), store);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** A plug-in call, by name, as Unity's scripts make it. */
	public Object call(String name, List<String> args) throws Exception {
		Class<?> type = MainActivity.class;
		Object target = activity;
		if (name.startsWith("NativeUtil.") || name.startsWith("HockeyAppUnity.")) {
			type = name.startsWith("N") ? NativeUtil.class : HockeyAppUnity.class;
			target = null;
			name = name.substring(name.indexOf('.') + 1);
		}
		for (Method method : type.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++) {
				Class<?> p = method.getParameterTypes()[i];
				String a = args.get(i);
				values[i] = p == boolean.class ? (Object) Boolean.parseBoolean(a) : p == int.class ? (Object) Integer.parseInt(a)
						: p == byte[].class ? Files.readAllBytes(Paths.get(a)) : a;
			}
			Object result = method.invoke(target, values);
			if (name.equals("initPlugin")) {
				settle();
				PluginConfig.INIT_URL = server.url() + "/init";
				PluginConfig.REQUEST_URL = server.url() + "/uuid";
			}
			return result;
		}
		throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + args.size() + " arguments");
	}

	/** The device's and the user's part. */
	public Object device(String what, List<String> args) throws Exception {
		if (what.equals("install")) {
			PackageInfo info = new PackageInfo();
			info.packageName = args.get(0);
			shadowOf(app.getPackageManager()).installPackage(info);
		} else if (what.equals("background")) {
			controller.pause().stop();
		} else if (what.equals("foreground")) {
			controller.restart().resume();
		} else if (what.equals("registered")) {
			push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-" + Long.toHexString(System.nanoTime())));
		} else if (what.equals("push")) {
			push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", args.get(0))
					.putExtra("message", args.get(1)).putExtra("ticker", args.get(2)));
		} else if (what.equals("alarms")) {
			AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			while (shadowOf(alarms).peekNextScheduledAlarm() != null) {
				shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
			}
		} else if (what.equals("broadcast")) {
			Intent intent = new Intent(args.get(0));
			if (args.size() > 1) intent.setData(Uri.parse(args.get(1)));
			app.sendBroadcast(intent);
		} else if (what.equals("button")) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(args.get(0).equals("positive")
					? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			throw new IllegalArgumentException("unknown device action !" + what);
		}
		return null;
	}

	public void push(Intent intent) {
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
		serviceLoopers.add(ReflectionHelpers.getField(service.get(), "mServiceLooper"));
		service.startCommand(0, 1);
	}

	/**
	 * Runs the main looper and waits for the work that the plug-in started elsewhere, until a whole
	 * round finds nothing more to do: its AsyncTasks (run by the host's executor), the push service's
	 * intents and the plain threads it started (each waited for until it ends).
	 */
	public void settle() throws Exception {
		for (boolean busy = true; busy; ) {
			busy = tasks.await();
			for (Looper looper : serviceLoopers) {
				if (!shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!threadsBefore.contains(thread) && !thread.isDaemon() && !(thread instanceof HandlerThread)) {
					thread.join();
					busy = true;
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			busy |= answerStoreScreen() || visitWebPage();
		}
	}

	/** Runs the plug-in's AsyncTasks one at a time, as AsyncTask.execute does, and tells when all have ended. */
	static class Tasks implements Executor {
		private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "AsyncTask");
			t.setDaemon(true);
			return t;
		});
		private int running;

		@Override
		public synchronized void execute(Runnable task) {
			running++;
			thread.execute(() -> {
				try {
					task.run();
				} finally {
					synchronized (this) {
						running--;
						notifyAll();
					}
				}
			});
		}

		/** Waits until no task is queued or running; true if there were any. */
		synchronized boolean await() throws InterruptedException {
			boolean any = running > 0;
			while (running > 0) wait();
			return any;
		}
	}

	private boolean answerStoreScreen() throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == requestSeen) return false;
		requestSeen = request;
		Intent screen = shadowOf(app).getNextStartedActivity();
		System.out.println("  store screen: " + screen.getStringExtra("sku"));
		Intent result = new Intent();
		int code = store.answer(screen, result);
		activity.onActivityResult(request.requestCode, code, result);
		return true;
	}

	private boolean visitWebPage() throws Exception {
		WebView web = find((ViewGroup) activity.getWindow().getDecorView());
		String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
		if (url == null || url.equals(loadedUrl)) return false;
		loadedUrl = url;
		System.out.println("  web page: " + url);
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		page.setInstanceFollowRedirects(false);
		try (InputStream in = page.getInputStream()) {
			in.readAllBytes();
		}
		String next = page.getHeaderField("Location");
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		if (next != null) {
			System.out.println("  web page: " + next);
			shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, next);
		}
		return true;
	}

	public static WebView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			WebView found = child instanceof WebView ? (WebView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Prints what reached Unity and what the device showed since the last call. */
	private void report() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
			if (item.tag.equals("Unity")) System.out.println("  Unity: " + item.msg);
			if (item.tag.equals("CrashManager")) System.out.println("  crash manager: " + item.msg);
		}
		logsSeen = logs.size();
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			System.out.println("  activity started: " + started.getAction() + " " + (started.getData() != null ? started.getData() : started.getComponent()));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != dialogSeen) {
			dialogSeen = dialog;
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					+ (dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? ", " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() : "") + "]");
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : notifications) {
			if (!notificationsSeen.contains(n)) System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		notificationsSeen = new ArrayList<Notification>(notifications);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		String text = clip.hasPrimaryClip() ? String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()) : null;
		if (text != null && !text.equals(clipboard)) System.out.println("  clipboard: " + (clipboard = text));
		boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
		if (on != keepScreenOn) System.out.println("  keep screen on: " + (keepScreenOn = on));
		if (!server.registrations.toString().equals(registrationsSeen)) System.out.println("  server registrations: " + (registrationsSeen = server.registrations.toString()));
		for (; statusesSeen < server.statuses.size(); statusesSeen++) System.out.println("  server status: " + server.statuses.get(statusesSeen));
		int scheduled = shadowOf(alarms).getScheduledAlarms().size();
		if (scheduled != alarmsSeen) System.out.println("  alarms scheduled: " + (alarmsSeen = scheduled));
	}

	private static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
		while (m.find()) tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		return tokens;
	}
}
