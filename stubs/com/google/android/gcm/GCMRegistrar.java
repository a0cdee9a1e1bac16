package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for the GCM client library's GCMRegistrar (Google's push service is not rebuilt).
 * It checks the device and the manifest, keeps the registration id that GCMBaseIntentService
 * stores, and sends the register request that the push service would answer.
 */
public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}
}
