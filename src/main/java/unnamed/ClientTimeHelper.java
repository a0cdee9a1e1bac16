package unnamed;

/**
 * The device clock as UNIX time in seconds, which the server's time stamps are checked against.
 */
public class ClientTimeHelper {
	public static long getClientTime() {
		return System.currentTimeMillis() / 1000L;
	}
}
