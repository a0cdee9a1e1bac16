/*
 * Issues three purchase-related server calls (product list, payload fetch and purchase-effect
 * application), each as a ServerApi.RequestTask whose callback parses the server text and posts a
 * Message with a PurchaseManager result code. The device UUID from DeviceUuid is sent as social_id
 * and is re-read before each call if it is still empty. Payloads returned by the payload call are
 * collected in a static set shared by all instances. setHandler must be called before any request
 * completes, because every result, success or failure, goes through deliverResult to that handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ServerApi.Callback;
import unnamed.ServerApi.RequestTask;
import unnamed.ServerApi.Response;

public class AppServerRequest {
	private MainActivity activity;
	private BillingHelper settings;
	private String socialId;
	/**
	 * Destination for every result Message; it stays null until setHandler is called, and it is
	 * also handed to each RequestTask's HttpRequest.
	 */
	private Handler handler;

	/** サーバーから取得したpayload */
	private static HashSet<String> consumedPayloads = new HashSet<String>();

	
	public void setHandler(Handler handler){
		this.handler = handler;
	}

	
	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param settings
	 * @param callback 未使用
	 */
	public AppServerRequest(MainActivity activity, BillingHelper settings, PurchaseManager callback){
		this.activity = activity;
		this.settings = settings;
		// The UUID may still be empty at this point, which is why each request method checks it
		// again before building its parameters.
		this.socialId = DeviceUuid.getUUID(activity);
	}
	
    /**
     * ","で文字列を分割してArrayListに格納、CRLFは無視する<br/>
     * 
     * @param response
     *            分割文字列
     * @return 分割後のArrayList
     */
    private final ArrayList<String> splitCommaTokens(String response) {
        // Reading line by line makes line breaks act like commas, and StringTokenizer drops empty
        // fields, so "a,,b\r\nc" gives [a, b, c] and an empty string gives an empty list.
        ArrayList<String> tokens = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new StringReader(response));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ",");
                while (st.hasMoreTokens()) {
                    tokens.add(st.nextToken());
                }
            }
        } catch (Exception e) {
            // Tokens gathered before the exception are still returned.
            Logger.e(this, " Exception : " + e.getMessage());
        }
        return tokens;
    }
    
    /**
     * ","で文字列を分割してArrayListに格納、CRLFは無視する<br/>
     * 
     * @param instance
     *            AppServerRequestインスタンス
     * @param response
     *            分割文字列
     * @return 分割後のArrayList
     */
    public static ArrayList splitResponse(AppServerRequest instance, String response){
    	// Static bridge so the anonymous callbacks can reach the private splitter through the
    	// outer instance.
    	return instance.splitCommaTokens(response);
    }	
	
    /**
     * 取得済みpayloadを返す<br/>
     *
     * @return 取得済みpayloadのHashSet
     */
    public static HashSet getConsumedPayloads() {
        return consumedPayloads;
    }
    
    /**
     * 設定オブジェクトを返す<br/>
     *
     * @param instance
     *            AppServerRequestインスタンス
     * @return 設定オブジェクト
     */
    public static BillingHelper getSettings(AppServerRequest instance) {
        return instance.settings;
    }    

    /**
     * 処理結果をHandlerへ送る<br/>
     *
     * @param what
     *            処理コード
     * @param obj
     *            レスポンス
     */    
    private final void deliverResult(int what, Response obj){
    	// A new Message is built per result; handler must already be set by setHandler or this
    	// send fails.
    	Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }
    
    public static void postResult(AppServerRequest instance, int what, Response obj){
    	instance.deliverResult(what, obj);
    }
    
	/**
	 * 課金ポイントをサーバーに申請する
	 *
	 * @param purchase 購入状態
	 */
	public void applyEffectToServer(Purchase purchase) {
		// Retrying here lets the request carry the UUID if it has been created since construction.
		if (TextUtils.isEmpty(socialId)) {
			socialId = DeviceUuid.getUUID(activity);
		}

		if( purchase == null ){
			Logger.e( this, "Purchase data is null" );
			return;
		}

		if( settings.debugLog ){
			Logger.i( this, "originalJsondata: " + purchase.getOriginalJson() );
		}
	
		String signature;
		String encodePayload;
		String originalJson;
		try {
			// All three values go into a form-encoded body, so each is URL-encoded; any exception
			// aborts after a debug log, and no handler message is posted.
			signature = URLEncoder.encode( purchase.getSignature(), "UTF-8" );
			encodePayload = URLEncoder.encode( purchase.getDeveloperPayload(), "UTF-8" );
			originalJson = URLEncoder.encode( purchase.getOriginalJson(), "UTF-8" );
		} catch (Exception e) {
			Logger.d( this, "applyEffectToServer encode error : "+ e );
			return;
		}

		if( settings.debugLog ){
			Logger.e( this, "signature : "+ purchase.getSignature() );
			Logger.e( this, "social_id : " + socialId );
			Logger.e( this, "encode_signature : "+ signature );
			Logger.e( this, "payload : " + purchase.getDeveloperPayload() );
		}

		// 購入ポイント付与APIをコールする
		new RequestTask(activity, handler, new Callback<Response>() {
			// Runs after the POST with utl=3; response already carries the Purchase passed as the
			// third execute argument.
			public void onSuccess(Response response) {
				if( settings.debugLog ){
					Logger.d( this, "onSuccess result : " + response.getResponse() );
				}
                 
				JSONObject json;
				JSONObject priceJson;
				JSONObject pointJson;
				ArrayList<String> effectList = new ArrayList<String>();
				
				try{
					// A body that is not a JSON object posts MSG_APPLYEFFECT_NG and stops before
					// Vals is read.
					json = new JSONObject(response.getResponse());
					priceJson = JsonHelper.getJSONObject( json, "Price" );
					pointJson = JsonHelper.getJSONObject( json, "Point" );
				}catch(Exception e){
					Logger.e( this, "error--can't change string to JSONObject:" + e.getMessage() );
					postResult( AppServerRequest.this, PurchaseManager.MSG_APPLYEFFECT_NG, response );
					Logger.e( this, "error--sent message:MSG_APPLYEFFECT_NG" );
					return;
				}
				
				String val = JsonHelper.getString(json, "Vals" );
				// A Vals of exactly "exception" is treated as failure; any other value is split as
				// an effect list.
				if( "exception".equals(val) ){
					postResult( AppServerRequest.this, PurchaseManager.MSG_APPLYEFFECT_NG, response );
					return;
				}
				
				effectList = splitResponse(AppServerRequest.this, val);
				
				response.setPriceJson( priceJson );
				response.setPointJson( pointJson );
				// Example: Vals "e1,e2" gives effectArray [e1, e2], sent to the handler together
				// with the Price and Point objects on the same Response.
				response.setEffectArray( effectList.toArray(new String[effectList.size()]) );
				postResult( AppServerRequest.this, PurchaseManager.MSG_APPLYEFFECT_OK, response );
			}
			public void onFail(Response response) {
				// Reached when the POST returned a null or empty body.
				postResult( AppServerRequest.this, PurchaseManager.MSG_APPLYEFFECT_NG, response );
			}
		}).execute(
			PluginConfig.TOP_SSL_URL + "/purchase/andutl",
			"social_id=" + socialId 
					+ "&utl=3"
					+ "&signed_data=" + originalJson
					+ "&signature=" + signature
					+ "&payload=" + encodePayload,
			purchase
		);
	}
	
	/**
	 * ペイロード取得をサーバーに申請します.<br/>
	 */
	public void getPayloadFromServer() {
		if (TextUtils.isEmpty(socialId)) {
			socialId = DeviceUuid.getUUID(activity);
		}
		
		Logger.d( this, "payload UID : "+socialId );
		
		// ペイロード取得APIをコールする
		new RequestTask(activity, handler, new Callback<Response>() {
			public void onSuccess(Response response) {
				JSONObject json = null;
				try{
					json = new JSONObject(response.getResponse());
				}catch(Exception e){
					Logger.e( this, "error--can't change string to JSONObject:" + e.getMessage() );
					postResult( AppServerRequest.this, PurchaseManager.MSG_PAYLOAD_NG, response );
					return;
				}
				
				String payload = "";
				
				// Only Type "typeSn" yields a payload from Vals; any other type still reports
				// MSG_PAYLOAD_OK, but with an empty payload.
				String pType = JsonHelper.getString( json, "Type" );
				if( pType.equals("typeSn") ){
					payload = JsonHelper.getString( json, "Vals" );
					if (!TextUtils.isEmpty(payload)) {
						// Non-empty payloads are recorded in the static set shared across
						// instances; a repeated payload is stored once.
						getConsumedPayloads().add(payload);
					}else{
						payload = "";
					}
				}
				
				response.setPayload( payload );
				postResult( AppServerRequest.this, PurchaseManager.MSG_PAYLOAD_OK, response );
			}
			public void onFail(Response response) {
				// A null payload marks a transport failure, as distinct from the empty string a
				// successful reply without a payload gives.
				response.setPayload( null );
				postResult( AppServerRequest.this, PurchaseManager.MSG_PAYLOAD_NG, response );				
			}
		}).execute(
			PluginConfig.TOP_SSL_URL + "/purchase/andutl",
			"social_id=" + socialId
					+ "&utl=1"
		);
	}
	
	/**
	 * 商品リスト取得をサーバーに申請します.<br/>
	 */
	public void loadProductList(){
		if (TextUtils.isEmpty(socialId)) {
			socialId = DeviceUuid.getUUID(activity);
		}
		
		// Uses TOP_URL, while the other two calls use TOP_SSL_URL.
		final String requestUrl = PluginConfig.TOP_URL + "/purchase/menu_list";
		final String requestParams = "market=2&social_id=" + socialId;
		
		new RequestTask(activity, handler, new Callback<Response>() {
			public void onSuccess(Response response) {
				try {
					Logger.d( this, "loadProductList result = "+ response.getResponse() );
					
					JSONArray array = new JSONArray(response.getResponse());
					// Currency format of the default locale, with fraction digits suppressed.
					NumberFormat nf = NumberFormat.getCurrencyInstance();
					nf.setMaximumFractionDigits(0);
					
					for(int i = 0;i < array.length();i++){
						JSONObject json = JsonHelper.getJSONObject( array, i );
						// Each item is changed in place: product_id is copied to Identifier, title
						// to Title, and the raw price is kept as price2 before price is
						// overwritten with its formatted form, e.g. "120" becomes "$120" in a US
						// locale.
						json.put("Identifier", JsonHelper.getString(json, "product_id"));
						json.put("Title", JsonHelper.getString(json, "title"));
						json.put("price2", JsonHelper.getString(json, "price"));
						// A price that is not a whole number makes Long.valueOf throw, and the
						// catch below turns the whole list into MSG_PRODUCTLIST_NG.
						json.put("price", nf.format( Long.valueOf(JsonHelper.getString(json, "price")) ));
					}
					
					// The handler receives the modified array serialised back to text.
					response.setProductListString( array.toString() );
					postResult( AppServerRequest.this, PurchaseManager.MSG_PRODUCTLIST_OK, response );
				} catch (Exception e) {
					Logger.e( this, "getProductList NG---" );
					postResult( AppServerRequest.this, PurchaseManager.MSG_PRODUCTLIST_NG, response );
				}
			}
			public void onFail(Response response) {
				postResult( AppServerRequest.this, PurchaseManager.MSG_PRODUCTLIST_NG, response );
			}
		}).execute(requestUrl, requestParams);
	}
	
}
