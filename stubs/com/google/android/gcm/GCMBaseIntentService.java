/*
 * Imitates the GCM intent service: REGISTRATION intents update the id stored by GCMRegistrar
 * before the callback runs, and RECEIVE intents go to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's GCMBaseIntentService: it dispatches the intents that
 * the push service delivers (registration results and messages) to the app's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("unregistered") != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else {
				onError(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		}
	}
}
