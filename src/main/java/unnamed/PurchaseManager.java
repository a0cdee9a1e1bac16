/*
 * Drives in-app billing between the billing helper, the app server and Unity. Setup reports
 * whether billing is supported and then queries owned items. Each owned purchase, and each new
 * purchase started with a server-issued payload, is sent to the server to apply its effect. A
 * successful reply triggers consumption, after which Unity receives the point and price strings
 * for the product. AppServerRequest reports server results as messages to the handler here, which
 * continues the flow or shows a DialogView error dialog. payloadToProductId ties each developer
 * payload to a product id, so only purchases whose SKU matches their recorded payload are applied
 * and reported.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.view.DialogView;

import org.json.JSONObject;

public class PurchaseManager {
	private Context context;
	/**
	 * Self reference, so the anonymous handler callback, where plain this means the callback, can
	 * pass this manager to DialogView.
	 */
	private PurchaseManager manager;

	public BillingHelper mIabHelper;
	private AppServerRequest serverRequest;

	private Inventory inventory;// 未消費のアイテム情報
	private String productId;
	private HashMap<String, String> payloadToProductId = new HashMap<String, String>();// プロダクトIDとペイロードの関連づけMap
	private boolean consumeRequest = false;// 消費リクエストかどうか
	private boolean billingSupported;
	/**
	 * Dialogs for server, purchase and consume errors appear only when this is set true; the
	 * billing-not-supported dialog ignores this flag.
	 */
	private boolean showDialog = false;

	public PurchaseManager(Context context) {
		this.context = context;
		mIabHelper = new BillingHelper(context);
		// The cast requires the Context to be a MainActivity. The handler field is already built
		// here because field initializers run before the constructor body.
		serverRequest = new AppServerRequest((MainActivity) context,mIabHelper,this);
		serverRequest.setHandler(this.handler);
		manager = this;
	}

	public void setIsShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}
	
	/**
	 * Copies every key of the JSON into priceMap, overwriting earlier values for the same key and
	 * never removing old ones; a null object leaves the map unchanged.
	 */
	private final void storePrices(JSONObject priceJson){
		if(priceJson != null){
		    Iterator<String> it = priceJson.keys();
		    while(it.hasNext()){
		        String key = it.next(); 
		        priceMap.put(key,JsonHelper.getString(priceJson, key));
		    }	
		}
	}
	
	private final void storePoints(JSONObject pointJson){
		if(pointJson != null){
		    Iterator<String> it = pointJson.keys();
		    while(it.hasNext()){
		        String key = it.next(); 
		        pointMap.put(key,JsonHelper.getString(pointJson, key));
		    }	
		}	
	}

	/**
	 * Map product id to price and point strings. They are filled from apply-effect replies and
	 * read by ConsumeListener, and are initialized before any constructor code even though
	 * declared here.
	 */
	private HashMap<String, String> priceMap = new HashMap<String, String>();
	private HashMap<String, String> pointMap = new HashMap<String, String>();

	private final void launchPurchaseFlow(Object data) {
		ServerApi.Response response = (ServerApi.Response) data;

		String payload = response.getPayload();
		Logger.d(this, "+++++get payload from server;paylaod:" + payload);

		// Recorded before launching so the returned purchase can be matched back. Example: payload
		// p1 maps to gem100, so a purchase carrying payload p1 and SKU gem100 passes the check in
		// continueApplyEffectToServer.
		payloadToProductId.put(payload, productId);
		mIabHelper.launchPurchaseFlow(
				(MainActivity) context,
				productId,
				10001, new PurchaseListener(),
				payload);
	}

	private final void processPurchaseInfo(ServerApi.Response response) {
		String[] effectArray = response.getEffectArray();
		JSONObject priceJson = response.getPriceJson();
		JSONObject pointJson = response.getPointJson();
		storePrices(priceJson);
		storePoints(pointJson);
		Logger.d(this, "+++effect Array:" + effectArray.toString());
		// Consumption starts only when the reply lists at least one effect; otherwise prices and
		// points are still stored, but the purchase stays unconsumed in inventory.
		if (effectArray != null && effectArray.length > 0) {
			Logger.d(
					this,
					"Purchase is"
							+ payloadToProductId.get(response.getPurchase()
									.getDeveloperPayload())
							+ ". Starting consumption.");
			mainConsumeAsync(response.getPurchase());
		}
	}

	public boolean isBillingServiceSupported() {
		return billingSupported;
	}

	////////////////////////////////////
	// ハンドラ
	////////////////////////////////////
	public static final int MSG_PAYLOAD_OK = 1;
	public static final int MSG_PAYLOAD_NG = 2;
	public static final int MSG_APPLYEFFECT_OK = 3;
	public static final int MSG_APPLYEFFECT_NG = 4;
	public static final int MSG_PRODUCTLIST_OK = 5;
	public static final int MSG_PRODUCTLIST_NG = 6;

	/**
	 * Built with the Looper of the thread that constructs the manager, so AppServerRequest results
	 * are handled on that thread. Every message returns true as handled, and an unknown what value
	 * is ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Logger.d(this, "receive msg = " + msg.what);
			switch (msg.what) {
			case MSG_PAYLOAD_OK:
				// ペイロードを受け取って、購入フローを開始
				launchPurchaseFlow(msg.obj);
				break;
			case MSG_PAYLOAD_NG:
				// ペイロードの取得がダメで返ってきたのでエラーダイアログ出現
				if (showDialog) {
					DialogView.getInstance(context).showGetPayloadErrorDialog(
							manager);
				}
				break;
			case MSG_APPLYEFFECT_OK:
				// ペイロードとID、サーバーからの返答内容が合っていたのでアイテム適用
				// googleへ消費を要求
				ServerApi.Response response = (ServerApi.Response) msg.obj;

				processPurchaseInfo(response);
				break;
			case MSG_APPLYEFFECT_NG:
				// アイテム適用でエラーが返ってきたのでエラーダイアログ出現
				ServerApi.Response data = (ServerApi.Response) msg.obj;
				// The reply is marked before the dialog, whether or not showDialog is set.
				data.setCheckPayload(true);
				if (showDialog) {
					DialogView.getInstance(context)
							.showApplyEffectErrorDialog(manager, msg.obj);
				}
				break;
			case MSG_PRODUCTLIST_OK:
				// productlistを受け取って、Unity側へproducutlistのjson配列を送信
				sendProductList(msg.obj);
				break;
			case MSG_PRODUCTLIST_NG:
				// productlistを受け取らなかったので、エラーをUnity側へ通知
				sendProductListError(msg.obj);
				break;
			}
			return true;
		}
	});

	///////////////////////////////
	// 中継メソッド
	///////////////////////////////
	public AppServerRequest getmAppServerRequest() {
		return serverRequest;
	}

	/**
	 * After this mIabHelper is null, so the billing methods here must not be called again.
	 */
	public void dispose() {
		mIabHelper.dispose();
		mIabHelper = null;
	}

	public void enableDebugLogging(boolean enable) {
		mIabHelper.enableDebugLogging(enable);
	}

	private final void sendProductList(Object data) {
		ServerApi.Response response = (ServerApi.Response) data;
		String productList = response.getProductListString();
		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME,
				PluginConfig.PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK,
				productList);
	}

	private final void sendProductListError(Object data) {
		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME,
				PluginConfig.PURCHASE_PRODUCTLIST_ERROR_CALLBACK, "error");
	}

	public void loadProductList() {
		serverRequest.loadProductList();
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/*************************
	 * クライアントより実行される処理（最初の起動、課金、リカバリー）
	 */
	public void mainLaunchPurchaseFlow(String productId) {
		if (!isBillingServiceSupported()) {// 端末としてbilling service
											// 対応していないときに実行
			DialogView.getInstance(context).showBillingSupportedDialog();
			return;
		}
		if (TextUtils.isEmpty(productId)) {// 何かしらの問題でproductIdが生成されていない場合の処理
			productId = "android.test.purchased";
		}
		Logger.d(this, "+++++start main purchase; productID=" + productId);
		// Kept for launchPurchaseFlow, which runs only when the payload message arrives; a second
		// call before then overwrites it, so the payload is tied to the newer id.
		this.productId = productId;
		serverRequest.getPayloadFromServer();
	}

	/**
	 * Start of the startup chain: setup result, then inventory query, then owned-item processing.
	 */
	public void mainStartSetup() {
		mIabHelper.startSetup(new SetupListener());
	}

	public void mainQueryInventoryAsync() {
		Logger.d(this, "Start queryInventoryAsync");

		mIabHelper.queryInventoryAsync(new InventoryListener());
	}

	public void mainConsumeAsync(Purchase purchase) {
		mIabHelper.consumeAsync(purchase, new ConsumeListener());
	}

	/**************************************
	 * リスナー
	 */

	private class SetupListener implements BillingHelper.OnSetupFinishedListener {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {// 端末がbillingをサポートしていない時に動作
				billingSupported = false;
				Logger.e(this, "Problem setting up in-app billing:" + result);
			} else {
				// 端末がbillingをサポート時に動き、インベントリーの確認を開始する
				billingSupported = true;

				// Inventory is queried only after successful setup, so inventory stays null when
				// billing is unsupported.
				mainQueryInventoryAsync();
			}
		}
	}

	// queryInventoryAsync()の結果を受け取るリスナー
	private class InventoryListener implements BillingHelper.OnInventoryFinishedListener {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {
			// まずはresult確認
			Logger.e(this, "Query inventory finished.");
			if (result.isFailure()) {
				Logger.e(this, "queryInventory result failure");
				UnityPlayer.UnitySendMessage(
						PluginConfig.UNITY_OBJECT_NAME,
						PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK,
						"queryInventory result failure");
				return;
			}
			Logger.d(this, "Query inventory was successful.");
			inventory = inv;

			// Owned in-app purchases are sent for apply; if there are none, Unity gets the
			// "inventory is empty" consume-error callback.
			if (inventory.getSkus(BillingHelper.ITEM_TYPE_INAPP).size() > 0) {
				processOwnedItems();
			} else {
				UnityPlayer.UnitySendMessage(
						PluginConfig.UNITY_OBJECT_NAME,
						PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK,
						"inventory is empty");
			}
			Logger.d(this, "Initial inventory query finished; enabling main UI.");
		}
	}

	// 未消費のアイテムをサーバーへ適用要求するメソッド
	public void processOwnedItems() {
		// Precondition: a successful inventory query must already have set inventory, including
		// when this is called from a dialog's Retry.
		if (inventory.getSkus(BillingHelper.ITEM_TYPE_INAPP).isEmpty()) {
			Logger.e(this, "++++inventory is empty");
			UnityPlayer.UnitySendMessage(
					PluginConfig.UNITY_OBJECT_NAME,
					PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK,
					"inventory is empty");
			return;
		}
		int num = inventory.getAllSkus().size();
		Logger.d(this, "++++inventory has skus size:" + num);
		for (int i = 0; i < num; i++) {
			String key = inventory.getAllSkus().get(i);

			Purchase purchase = inventory.getPurchase(key);
			// Mapping each payload to its own SKU key lets the check in
			// continueApplyEffectToServer pass whenever the purchase's SKU equals that key.
			payloadToProductId.put(purchase.getDeveloperPayload(), key);
			continueApplyEffectToServer(purchase);
		}
	}

	public void continueApplyEffectToServer(Purchase purchase) {
		Logger.d(this, "Purchase successful.");
		String id = payloadToProductId.get(purchase.getDeveloperPayload());
		Logger.d(this, "+++ProductID:" + id + "++++purchase.getSku:"
				+ purchase.getSku());
		// A purchase whose payload has no entry, or whose SKU differs from the recorded product,
		// is skipped silently, with no server call or callback.
		if (purchase.getSku().equals(id)) {
			// The purchase stays in inventory until ConsumeListener removes it after a successful
			// consumption.
			inventory.addPurchase(purchase);
			serverRequest.applyEffectToServer(purchase);
		}
	}

	private class PurchaseListener implements BillingHelper.OnPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("MainIabHelper", "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				// A failure with an empty message sends nothing to Unity and skips flagEndAsync.
				if (!TextUtils.isEmpty(result.getMessage())) {
					// Failure kinds are told apart by substring of the result message; only the
					// already-owned case offers Retry in the dialog.
					if (result.getMessage().contains("Item Already Owned")) {
						UnityPlayer.UnitySendMessage(
								PluginConfig.UNITY_OBJECT_NAME,
								PluginConfig.PURCHASE_ERROR_CALLBACK,
								"Item Already Owned");

						if (showDialog) {
							DialogView.getInstance(context)
									.showBuyOwnedErrorDialog(manager, true);
						}
					} else if (result.getMessage().contains("User canceled")) {
						UnityPlayer.UnitySendMessage(
								PluginConfig.UNITY_OBJECT_NAME,
								PluginConfig.PURCHASE_ERROR_CALLBACK,
								"User canceled");
					} else {
						Logger.e(this,
								"Want to know the message =" + result.getMessage());
						UnityPlayer.UnitySendMessage(
								PluginConfig.UNITY_OBJECT_NAME,
								PluginConfig.PURCHASE_ERROR_CALLBACK,
								"Unexpected Error");

						if (showDialog) {
							DialogView.getInstance(context)
									.showBuyOwnedErrorDialog(manager, false);
						}
					}
					mIabHelper.flagEndAsync();
				}
				return;
			}
			// A successful purchase goes through the same payload-to-SKU check before the server
			// apply request.
			continueApplyEffectToServer(purchase);
		}
	}

	// consume後に呼ばれるリスナー
	private class ConsumeListener implements BillingHelper.OnConsumeFinishedListener {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.d(this, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			String id = payloadToProductId.get(purchase
					.getDeveloperPayload());

			// Same payload-to-SKU check as before applying; on a mismatch inventory is left
			// unchanged even if consumption itself succeeded.
			if (!purchase.getSku().equals(id)) {// consumeしようとしているものが、購入プロセスのものかどうか
				Logger.d(this, "consumed item is not the same as purchased Item");
				UnityPlayer.UnitySendMessage(
						PluginConfig.UNITY_OBJECT_NAME,
						PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK,
						"consumed item is not the same as purchased Item");
				return;
			}
			if (result.isSuccess()) {
				inventory.removePurchase(purchase);

				// ここでポイントを取得して、UnityMessageへ投げる
				String point = "";
				String price = "";
				// With no id, point and price stay empty and Unity gets ","; a missing map entry
				// yields null, which concatenates as the text null.
				if (id != null) {
					point = pointMap.get(id);
					price = priceMap.get(id);
				}

				// The flag, set only through setIsConsumeRequest, picks which success callback
				// gets the "point,price" string. Example: point 100 and price 120 send 100,120.
				if (consumeRequest) {
					UnityPlayer.UnitySendMessage(
							PluginConfig.UNITY_OBJECT_NAME,
							PluginConfig.PURCHASE_CONSUME_SUCCESS_CALLBACK, point
									+ "," + price);
				} else {
					UnityPlayer.UnitySendMessage(
							PluginConfig.UNITY_OBJECT_NAME,
							PluginConfig.PURCHASE_SUCCESS_CALLBACK, point + ","
									+ price);
				}

				Logger.d(this, "Consumption successful. Provisioning.");
			} else {
				// The error callback is sent whether or not the dialog appears; the dialog's Retry
				// re-consumes the same purchase.
				if (showDialog) {
					DialogView.getInstance(context)
							.showConsumeErrorDialog(manager, purchase);
				}

				UnityPlayer.UnitySendMessage(
						PluginConfig.UNITY_OBJECT_NAME,
						PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK,
						"consume result failure");
				Logger.d(this, "consume result failure");
			}

			Logger.d(this, "end consume");
		}
	}

	// 所持しているアイテムを調べるメソッド
	public boolean checkHasCache() {

		// True only when an inventory query has succeeded and in-app SKUs are still held in
		// inventory.
		if (inventory != null) {
			if (!inventory.getSkus(BillingHelper.ITEM_TYPE_INAPP).isEmpty()) {
				return true;
			}
		}

		return false;
	}

	//////////////////////
	// アクセッサ
	//////////////////////
	public void setIsConsumeRequest(boolean b) {
		// Stays in effect for every later consumption until changed again.
		this.consumeRequest = b;
	}
	
}
