package jp.co.jalmevik.android.plugin.usersetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification: its id, when it fires (UNIX time in seconds) and its texts.
 */
public class NotificationInfo {
	public String id;
	public long when;
	public String title;
	public String message;
	public String ticker;

	/**
	 * @throws JSONException when the entry is not an object or lacks a key
	 */
	public static NotificationInfo parse(JSONObject json) throws JSONException {
		if (json == null) {
			throw new JSONException("notification is not an object");
		}
		NotificationInfo info = new NotificationInfo();
		info.id = json.getString("id");
		info.when = json.getLong("when");
		info.title = json.getString("title");
		info.message = json.getString("message");
		info.ticker = json.getString("ticker");
		return info;
	}
}
