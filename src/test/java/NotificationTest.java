/*
 * Checks local notifications, push display, push registration and low-memory alerts through host
 * lines. Alarms and posted notifications are counted from the shadow AlarmManager and
 * NotificationManager. A local notification list is sent as one quoted JSON string holding a
 * "notifications" array whose items carry id, when, title, message and ticker. Lines starting with
 * ! stand for events on the device side, such as firing the alarms, a push or a broadcast, while
 * the other lines are the calls the game makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import unnamed.DeviceUuid;

public class NotificationTest extends PluginTest {
	/**
	 * Two items whose when values differ by 3600. Removing one by id or replacing the list changes
	 * the alarm count.
	 */
	static final String TWO = "setLocalNotification '{\"notifications\":["
			+ "{\"id\":\"stamina\",\"when\":1893456000,\"title\":\"スタミナ\",\"message\":\"全回復\",\"ticker\":\"回復\"},"
			+ "{\"id\":\"event\",\"when\":1893459600,\"title\":\"イベント\",\"message\":\"開始\",\"ticker\":\"開始\"}]}'";

	/**
	 * Alarms still scheduled in the shadow AlarmManager: one for each pending local notification.
	 */
	int alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	/**
	 * Every notification posted so far, as the shadow NotificationManager holds them.
	 */
	List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void localNotificationFiresWhenItsAlarmDoes() throws Exception {
		host.line(INIT);
		host.line(TWO);
		// Removing by id cancels only the event alarm and leaves one. Firing the alarms must then
		// post the stamina notification with its title and message.
		host.line("removeLocalNotification event");
		assertEquals(1, alarms());
		host.line("!alarms");
		assertEquals("スタミナ", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("全回復", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aNewListReplacesTheOldAndABadOneChangesNothing() throws Exception {
		host.line(INIT);
		host.line(TWO);
		// A new valid list replaces both earlier alarms with its single one.
		host.line("setLocalNotification '{\"notifications\":[{\"id\":\"gacha\",\"when\":1893460000,\"title\":\"t\",\"message\":\"m\",\"ticker\":\"k\"}]}'");
		assertEquals(1, alarms());
		host.line(TWO);
		// Three bad lists follow: one with a wrong key, one whose item has no when, and one whose
		// item is not an object. Each must leave the two alarms of TWO untouched.
		host.line("setLocalNotification '{\"list\":[]}'");
		host.line("setLocalNotification '{\"notifications\":[{\"id\":\"x\",\"title\":\"no time\"}]}'");
		host.line("setLocalNotification '{\"notifications\":[\"not an object\"]}'");
		assertEquals(2, alarms());
	}

	@Test
	public void pushShowsANotificationOnlyInBackgroundWithTheSettingOn() throws Exception {
		// In the foreground a push posts nothing. In the background it posts only while the remote
		// setting is true, with the first word as title.
		host.line("!push 運営より お知らせ 通知");
		assertTrue(notifications().isEmpty());
		host.line("!background");
		host.line("setRemoteNotificationSetting false");
		host.line("!push 運営より お知らせ 通知");
		assertTrue(notifications().isEmpty());
		host.line("setRemoteNotificationSetting true");
		host.line("!push 運営より お知らせ 通知");
		assertEquals("運営より", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void registrationIsSentToTheGameServer() throws Exception {
		login();
		// Clearing the services started during login lets the next check see only the REGISTER
		// request.
		shadowOf(host.app).clearStartedServices();
		host.line("setGCM");
		Intent register = shadowOf(host.app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		// After registration the server must hold an id starting with APA91- for this device's
		// uuid. A second setGCM must then start no new request.
		host.line("!registered");
		String uuid = DeviceUuid.getUUID(activity);
		assertTrue(UnityHost.server.registrations.get(uuid).startsWith("APA91-"));
		host.line("setGCM");
		assertNull(shadowOf(host.app).getNextStartedService());

		// An unregistered result must remove the device from the server. An error result is only
		// logged with its code.
		host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "jp.co.jalmevik.crosssummoner"));
		host.settle();
		assertFalse(UnityHost.server.registrations.containsKey(uuid));
		host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		host.settle();
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("GCM ErrorCode : SERVICE_NOT_AVAILABLE")));
	}

	@Test
	public void lowMemoryAndLowStorageAlertUnity() throws Exception {
		host.line("initMemoryWarningPlugin Memory OnLow");
		// TRIM_MEMORY_BACKGROUND (40) must send nothing, while TRIM_MEMORY_MODERATE (60) must send
		// the low-memory alert.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
		assertTrue(unity().isEmpty());
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
		assertEquals("Memory.OnLow(Android Low Memory!!)", last());
		// A storage-OK broadcast adds no message, so the memory alert stays the only one. Only
		// DEVICE_STORAGE_LOW alerts.
		host.line("!broadcast android.intent.action.DEVICE_STORAGE_OK file:///sdcard");
		assertEquals(1, unity().size());
		host.line("!broadcast android.intent.action.DEVICE_STORAGE_LOW file:///sdcard");
		assertEquals("Memory.OnLow(Android Low Storage!!)", last());
	}
}
