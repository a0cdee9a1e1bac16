package unnamed;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;

/**
 * The UUID that the UUID server issued to this device, kept in private preferences.
 */
public class DeviceUuid {
	static final String PREFERENCES = "login";

	public static String getUUID(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("uuid", "");
	}

	public static void setEncryptUUID(Context context, String uuid) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("uuid", uuid).commit();
	}

	/**
	 * @return the UUID encrypted with the server's public key, in Base64
	 */
	public static String getEncryptUUID(Context context) {
		byte[] encrypted = LoginHelper.encryptWithPublicKey(Cipher.ENCRYPT_MODE, getUUID(context).getBytes());
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
