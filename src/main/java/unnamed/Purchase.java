/*
 * Parses the purchase JSON once in the constructor, keeping the raw JSON and signature beside the
 * parsed sku, payload and token.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as Google Play's billing service describes it.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// productId is required: a missing one throws JSONException, which BillingHelper turns
		// into an error result.
		sku = json.getString("productId");
		// optString gives "" when the payload or token is missing.
		developerPayload = json.optString("developerPayload");
		token = json.optString("purchaseToken");
	}

	public String getItemType() { return itemType; }
	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }

	@Override
	public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
