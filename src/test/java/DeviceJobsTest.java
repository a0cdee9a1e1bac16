import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.WindowManager;

import java.util.List;

import jp.co.jalmevik.android.aries.crashreport.HockeyAppUnity;
import jp.co.jalmevik.android.aries.nativeutilities.NativeUtil;
import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import unnamed.PluginConfig;

public class DeviceJobsTest extends PluginTest {

	@Test
	public void appInfoComesFromTheInstalledPackage() {
		assertEquals("1.0.0", NativeUtil.getVersionName());
		assertEquals(1, NativeUtil.getVersionCode());
		assertEquals("jp.co.jalmevik.crosssummoner", NativeUtil.getApplicationPackageName());
		// The build time must be a four-digit year followed by month, day, hour and minute, all as
		// digits with fixed widths.
		assertTrue(NativeUtil.getBuildTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertFalse(activity.getBuildTime().isEmpty());
	}

	@Test
	public void networkStatusFollowsTheConnection() {
		assertTrue(NativeUtil.isNetworkConnected());
		assertTrue(NativeUtil.getNetworkStatus() > 0);
		// Clearing the active network makes the shadow report no connection. The status must then
		// be exactly 0, while any positive value counted as connected above.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NativeUtil.isNetworkConnected());
		assertEquals(0, NativeUtil.getNetworkStatus());
	}

	@Test
	public void memoryAndStorageSizes() {
		assertTrue(NativeUtil.getUsedMemorySize() > 0);
		assertTrue(NativeUtil.getSystemMemorySize() > 0);
		assertTrue(NativeUtil.getFreeStorageSize() > 0);
		// Once external storage is unmounted, the free size must drop to 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, NativeUtil.getFreeStorageSize());
	}

	@Test
	public void installedAppsAndMannerMode() {
		assertTrue(NativeUtil.isAppInstalled("jp.co.jalmevik.crosssummoner"));
		// A package the shadow package manager does not hold must read as not installed.
		assertFalse(NativeUtil.isAppInstalled("jp.naver.line.android"));
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(NativeUtil.isMannerMode());
		// A new device is in normal ringer mode, which is not manner mode. Vibrate mode must count
		// as manner mode.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertTrue(NativeUtil.isMannerMode());
	}

	@Test
	public void clipboardAndSleepMode() {
		NativeUtil.setClipBoard("招待コード ABC123");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text, non-ASCII characters included, must come back unchanged as the first item of
		// the primary clip.
		assertEquals("招待コード ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		NativeUtil.setSleepModeDisabled(true);
		// Disabling sleep sets FLAG_KEEP_SCREEN_ON on the activity window, and enabling it again
		// must clear that bit.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		NativeUtil.setSleepModeDisabled(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void alertButtonTellsUnity() throws Exception {
		NativeUtil.showAlert("お知らせ", "メンテナンス終了", "OK", "Game", "OnAlert");
		// settle runs the pending work so that the dialog is showing before it is read; dialog()
		// gives null for a dialog that is not showing.
		host.settle();
		assertEquals("メンテナンス終了", message(dialog()));
		host.line("!button positive");
		// The callback carries the word showAlert, not the button label or the dialog text.
		assertEquals("Game.OnAlert(showAlert)", last());
	}

	@Test
	public void hockeyAppRegistersTheCrashManager() throws Exception {
		HockeyAppUnity.startHockeyAppManager("0123abcd", "player-1");
		host.settle();
		// The first CrashManager log entry must carry the app id, the user id and autoUpload=true.
		assertTrue(ShadowLog.getLogsForTag("CrashManager").get(0).msg.equals("register 0123abcd user=player-1 autoUpload=true"));
	}

	@Test
	public void restartLaunchesTheAppAndEndsTheProcess() {
		activity.restartApp();
		Intent launch = started();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// Restart must start MainActivity again and kill the current process, which ShadowProcess
		// records instead of doing.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void initPluginDerivesTheServerUrls() throws Exception {
		activity.initPlugin(false, "1001", "game.example", "p", "Game", "OnLogin", "OnLoginError");
		assertEquals("http://game.example", PluginConfig.TOP_URL);
		assertEquals("https://game.example", PluginConfig.TOP_SSL_URL);
		assertEquals("https://uuid-prod.example/init", PluginConfig.INIT_URL);
		activity.initPlugin(true, "1001", "HTTP://game.example", "p", "Game", "OnLogin", "OnLoginError");
		assertEquals("https://game.example", PluginConfig.TOP_SSL_URL);
		assertEquals("https://uuid-staging.example/uuid", PluginConfig.REQUEST_URL);
		// PACKAGE_NAME comes out as the installed package even though the fourth argument here was
		// "p".
		assertEquals("jp.co.jalmevik.crosssummoner", PluginConfig.PACKAGE_NAME);
	}

	@Test
	public void lifecycleReachesFacebookAnalyticsAndBilling() throws Exception {
		host.line(INIT);
		host.controller.newIntent(new Intent("fb.deeplink"));
		List<ShadowLog.LogItem> fb = ShadowLog.getLogsForTag("FB");
		assertTrue(fb.get(fb.size() - 1).msg.contains("fb.deeplink"));
		host.controller.pause().stop();
		List<ShadowLog.LogItem> tracker = ShadowLog.getLogsForTag("EasyTracker");
		// The stop must be reported to EasyTracker with the activity's simple class name.
		assertEquals("activityStop MainActivity", tracker.get(tracker.size() - 1).msg);
		host.controller.destroy();
		// Destroy must leave exactly one service connection unbound, as the shadow application
		// records it.
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void pauseBlocksDialogsUntilResume() throws Exception {
		// Pausing sets both static flags. A purchase requested while paused must show no dialog,
		// and resume must set both flags back.
		host.controller.pause();
		assertTrue(MainActivity.mIsOnPause);
		assertFalse(MainActivity.mIsforeground);
		activity.googlePurchase("jp.co.jalmevik.crosssummoner.stone1");
		assertNull(dialog());
		host.controller.resume();
		assertFalse(MainActivity.mIsOnPause);
		assertTrue(MainActivity.mIsforeground);
	}
}
