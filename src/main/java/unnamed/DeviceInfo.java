/*
 * Reads the device's identifiers (Android ID, subscriber ID, device ID, Wi-Fi MAC address) and the
 * root state as strings, turning a null value and any exception, such as a missing permission,
 * into an empty string.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import jp.co.jalmevik.android.aries.nativeutilities.RootChecker;

/**
 * The device's identifiers that the UUID request hashes; "" where the device refuses one.
 */
public class DeviceInfo {
	private final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public String getAndroidId() {
		try {
			return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public String getIMSI() {
		try {
			return orEmpty(telephony().getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getIMEI() {
		try {
			return orEmpty(telephony().getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public String getMacAdress() {
		try {
			// A null connection info also ends in the catch and gives "".
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return orEmpty(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public String getIsRooted() {
		return String.valueOf(RootChecker.isRooted());
	}

	private TelephonyManager telephony() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Lets each getter promise a non-null result.
	 */
	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
