/*
 * Builds and posts one status-bar notification whose tap opens the given activity, with the id
 * serving as both the notification id and the PendingIntent's request code.
 */
package jp.co.jalmevik.android.plugin.usersetting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a status-bar notification that opens the given activity.
 */
public class RemoteNotification {
	/**
	 * @param sound   plays the default notification sound
	 * @param vibrate vibrates with the default pattern
	 */
	@SuppressWarnings("deprecation")
	public static void sendNotification(Context context, Class<?> activityClass, String title, String message,
			String ticker, int id, boolean sound, boolean vibrate) {
		Intent intent = new Intent(context, activityClass);
		// NEW_TASK lets a non-activity context, such as the alarm receiver's, start the activity;
		// SINGLE_TOP reuses an instance already on top instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// For example, sound and vibrate both true give DEFAULT_SOUND | DEFAULT_VIBRATE, and both
		// false give 0, so no default is applied.
		int defaults = (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setDefaults(defaults)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the earlier notification, and setAutoCancel
		// removes it once tapped.
		manager.notify(id, notification);
	}
}
