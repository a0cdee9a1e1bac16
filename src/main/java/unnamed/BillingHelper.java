/*
 * Wraps the in-app billing service for one-time ("inapp") items. startSetup binds the service and
 * reports whether billing API 3 is supported; the other calls then use the stored service
 * reference, and while it is null their calls fail inside the try blocks and report -1001. A
 * purchase leaves through launchPurchaseFlow, which starts the store's screen for a result, and
 * comes back through handleActivityResult, which the hosting activity must forward;
 * asyncInProgress and the stored request code and listener link the two. Inventory and consume
 * calls each run on a new thread and post their listener call to the main looper.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * In-app billing (API 3) through Google Play's billing service: setup, purchase, inventory
 * and consume. Inventory and consume calls run off the UI thread and report to their listener on the UI thread.
 */
public class BillingHelper {
	/**
	 * Zero and positive codes come from the billing service; negative codes are made by this
	 * helper, and getResponseDesc picks its table by that sign.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Each entry is "code:text"; the colon in the lookup keeps a short code from matching a longer
	 * one, e.g. -100 does not match "-1001:".
	 */
	private static final String[] RESPONSE_TEXTS = ("0:OK/1:User canceled/2:Unknown/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_TEXTS = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
			+ "-1005:User canceled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");

	public interface OnSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public boolean debugLog = false;
	private final Context context;
	/**
	 * The background threads of queryInventoryAsync and consumeAsync post through this handler, so
	 * those listeners run on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected, and again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Set when a purchase flow starts; cleared by flagEndAsync on each failure path and when
	 * handleActivityResult takes the result.
	 */
	private boolean asyncInProgress = false;
	/**
	 * Request code of the pending purchase, compared against each result handed to
	 * handleActivityResult.
	 */
	private int requestCode;
	private OnPurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context) {
		// The application context is kept so that bindService and the later unbindService use one
		// context, and no activity is held by the helper.
		this.context = context.getApplicationContext();
	}

	public static String getResponseDesc(int code) {
		// Example: 5 gives "5:Developer Error", -1005 gives "-1005:User canceled", and an
		// unmatched 42 gives "42:Unknown".
		String[] texts = code < 0 ? HELPER_TEXTS : RESPONSE_TEXTS;
		for (String text : texts) {
			if (text.startsWith(code + ":")) return text;
		}
		return code + ":Unknown";
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as 3, the service's "Billing Unavailable", so a null interface reports
				// unsupported billing.
				int response = 3;
				try {
					if (service != null) {
						response = service.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					// Any exception, not only a remote one, reports -1001 to the listener.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The framework delivers service connection callbacks on the main thread, so the
				// listener runs there.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing service unavailable on device."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android 5.0 and later reject binding with an implicit service intent; naming the package
		// makes it explicit.
		intent.setPackage("com.android.vending");
		// When binding fails the listener is called at once with code 3, before startSetup
		// returns.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Only a connected binding is unbound; a connection whose service never arrived is just
		// dropped.
		if (connection != null && service != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	public void flagEndAsync() {
		asyncInProgress = false;
	}

	/**
	 * One purchase flow at a time: a second one before the first ends (or flagEndAsync) fails.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload) {
		if (asyncInProgress) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Another purchase flow is in progress."), null);
			return;
		}
		asyncInProgress = true;
		try {
			// The payload goes to the store and comes back as developerPayload in the purchase
			// JSON.
			Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buyIntent.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			// Both are stored before the screen starts, so a result that arrives at once can
			// already be matched.
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any failure, a null service included, clears the flag so the next flow can start.
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to launch purchase flow: " + e), null);
		}
	}

	/**
	 * @return true when the result belongs to the purchase flow
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False for other request codes or when no flow is pending, so the activity can handle its
		// own results; a repeated result returns false because the listener was cleared.
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		OnPurchaseFinishedListener listener = purchaseListener;
		// Listener and flag are cleared before the callback, so the listener may start a new
		// purchase flow without its new listener being wiped afterwards.
		purchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing extra reads as 0, the same as OK.
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		// Example: RESULT_OK with response 7 reports code 7 with "Problem purchasing item.";
		// RESULT_CANCELED reports -1005 whatever the response.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// Unparsable JSON or a missing productId lands in the catch as -1002.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(final OnInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = new Inventory();
				try {
					// A null continuation token requests the owned list from its start.
					Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					} else {
						// The two lists are parallel: signature i belongs to data entry i. A parse
						// failure on any entry ends in the catch as -1001, with entries before it
						// already added.
						for (int i = 0; i < data.size(); i++) {
							inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				// Posted on error too, with an inventory that may be empty or partly filled.
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token identifies the purchase; the service's code is reported as it
					// comes.
					int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				// The listener gets back the same Purchase it passed in.
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
