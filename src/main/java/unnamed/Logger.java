package unnamed;

import android.util.Log;

/**
 * Log output on android.util.Log, tagged with the class of the object (or the class) that logs.
 */
public class Logger {
	public static void d(Object tag, String message) {
		Log.d(tagOf(tag), message);
	}

	public static void i(Object tag, String message) {
		Log.i(tagOf(tag), message);
	}

	public static void e(Object tag, String message) {
		Log.e(tagOf(tag), message);
	}

	private static String tagOf(Object tag) {
		String name = (tag instanceof Class ? (Class<?>) tag : tag.getClass()).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
