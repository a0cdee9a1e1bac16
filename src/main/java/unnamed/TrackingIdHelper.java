package unnamed;

import android.content.Context;

/**
 * The tracking ID that the UUID server issued with the UUID, kept in private preferences.
 */
public class TrackingIdHelper {
	public static String getTrackingId(Context context) {
		return context.getSharedPreferences(DeviceUuid.PREFERENCES, Context.MODE_PRIVATE).getString("tracking_id", "");
	}

	public static void setTrackingId(Context context, String trackingId) {
		context.getSharedPreferences(DeviceUuid.PREFERENCES, Context.MODE_PRIVATE).edit().putString("tracking_id", trackingId).commit();
	}
}
