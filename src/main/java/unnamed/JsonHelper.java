package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON getters that never throw for a missing or mistyped value: a string comes back as "",
 * an array as an empty one and an object as null.
 */
public class JsonHelper {
	public static String getString(JSONObject json, String key) {
		return json.optString(key, "");
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		return array == null ? new JSONArray() : array;
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array.optJSONObject(index);
	}
}
