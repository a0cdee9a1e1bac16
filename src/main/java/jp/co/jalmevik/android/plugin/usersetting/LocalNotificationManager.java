/*
 * Schedules, cancels and shows local notifications. init must run before any other method, since
 * every static path uses the application context it stores. setNotification and removeNotification
 * rebuild the same alarm intent from an id, so both reach one PendingIntent per id. The stored id
 * set is read as a copy, changed and written back whole by each of them and by onReceive.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import unnamed.Logger;

/**
 * Local notifications: one AlarmManager alarm per notification id, whose broadcast comes back
 * here and shows the notification. The ids set are kept in private preferences so that
 * removeAllNotification finds them after a restart.
 */
public class LocalNotificationManager extends BroadcastReceiver {
	private static Context mContext;

	public static void init(Context context, Handler handler) {
		mContext = context.getApplicationContext();
	}

	public static void setNotification(NotificationInfo info) {
		Intent intent = alarmIntent(info.id);
		intent.putExtra("title", info.title);
		intent.putExtra("message", info.message);
		intent.putExtra("ticker", info.ticker);
		// The request code is always 0, so each PendingIntent is told apart only by the
		// notification URI holding the id; setting the same id again updates the extras and
		// replaces the earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// when is in seconds, so when = 60 becomes 60000 ms of wall-clock time; RTC_WAKEUP wakes
		// the device to deliver it.
		alarmManager().set(AlarmManager.RTC_WAKEUP, info.when * 1000L, pending);
		Set<String> ids = ids(mContext);
		ids.add(info.id);
		saveIds(mContext, ids);
	}

	public static void removeNotification(String id) {
		// FLAG_NO_CREATE yields null when no alarm exists for this id, so nothing is cancelled
		// then, but the id is still dropped from the stored set.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, alarmIntent(id),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (pending != null) {
			alarmManager().cancel(pending);
			pending.cancel();
		}
		Set<String> ids = ids(mContext);
		ids.remove(id);
		saveIds(mContext, ids);
	}

	public static void removeAllNotification() {
		// ids returns a copy, so removeNotification can rewrite the stored set while this loop
		// iterates.
		for (String id : ids(mContext)) {
			removeNotification(id);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The scheme-specific part of the notification URI is the id itself; its hashCode becomes
		// the notification id, so two ids with equal hashes replace each other's notification.
		String id = intent.getData().getSchemeSpecificPart();
		Logger.d(this, "local notification " + id);
		RemoteNotification.sendNotification(context, MainActivity.class, intent.getStringExtra("title"),
				intent.getStringExtra("message"), intent.getStringExtra("ticker"), id.hashCode(), true, true);
		Set<String> ids = ids(context);
		ids.remove(id);
		saveIds(context, ids);
	}

	private static Intent alarmIntent(String id) {
		return new Intent(mContext, LocalNotificationManager.class).setData(Uri.fromParts("notification", id, null));
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	}

	private static Set<String> ids(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("local_notification", Context.MODE_PRIVATE);
		// Copied because a set from getStringSet must not be changed in place; callers change this
		// copy and pass it to saveIds.
		return new HashSet<String>(prefs.getStringSet("ids", new HashSet<String>()));
	}

	private static void saveIds(Context context, Set<String> ids) {
		context.getSharedPreferences("local_notification", Context.MODE_PRIVATE).edit().putStringSet("ids", ids).commit();
	}
}
