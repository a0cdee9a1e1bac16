/*
 * Imitates the billing service in one process. answer plays the store screen and records a signed
 * purchase, keyed by token, only after setPaid(true). getBuyIntent refuses a SKU that is already
 * held, and consumePurchase frees the token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service and its store screen (a billing service is not
 * rebuilt). It answers unpaid: a purchase ends as canceled unless setPaid(true) was called.
 * A paid purchase is signed with the store's own key and kept as owned until it is consumed.
 */
public class PlayStore extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair key;
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // token -> {sku, json, signature}
	private boolean paid = false;

	public PlayStore(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		for (String[] purchase : owned.values()) {
			if (purchase[0].equals(sku)) {
				bundle.putInt("RESPONSE_CODE", 7);
				return bundle;
			}
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		screen.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * The store screen that a buy intent opens: fills result with what the screen hands back to
	 * onActivityResult and returns the screen's result code.
	 */
	public synchronized int answer(Intent screen, Intent result) throws Exception {
		if (!paid) {
			result.putExtra("RESPONSE_CODE", 1);
			return Activity.RESULT_CANCELED;
		}
		String token = UUID.randomUUID().toString();
		JSONObject json = new JSONObject();
		json.put("orderId", "GPA." + token.substring(0, 8));
		json.put("packageName", screen.getStringExtra("packageName"));
		json.put("productId", screen.getStringExtra("sku"));
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseState", 0);
		json.put("developerPayload", screen.getStringExtra("developerPayload"));
		json.put("purchaseToken", token);
		// Signs with the key pair made in the constructor, so the signature verifies only against
		// that pair. Google Play instead signs with the key paired with the app's license key.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(json.toString().getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(token, new String[] { screen.getStringExtra("sku"), json.toString(), signature });
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", json.toString());
		result.putExtra("INAPP_DATA_SIGNATURE", signature);
		return Activity.RESULT_OK;
	}
}
