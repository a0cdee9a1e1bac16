/*
 * Wraps one HTTP POST per AsyncTask: RequestTask takes a URL, a form body and an optional Purchase
 * as execute arguments, posts through HttpRequest in the background, then fills a Response and
 * picks the callback in onPostExecute. Response is a plain holder that callers such as
 * AppServerRequest fill with parsed data before passing it on.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import jp.co.jalmevik.android.plugin.net.HttpRequest;

import org.json.JSONObject;

public class ServerApi {
	/**
	 * サーバーからのレスポンスを格納
	 * 
	 */
	public static class Response {
		public String response;
		public String payload;
		public String url;
		public String path;
		public Purchase purchase;
		public boolean checkPayload;
		public String[] effectArray;
		public String productListString;
		public JSONObject priceJson;
		public JSONObject pointJson;
		public JSONObject getPointJson() {
			return pointJson;
		}
		public void setPointJson(JSONObject pointJson) {
			this.pointJson = pointJson;
		}
		public JSONObject getPriceJson() {
			return priceJson;
		}
		public void setPriceJson(JSONObject priceJson) {
			this.priceJson = priceJson;
		}
		public String getResponse() {
			return response;
		}
		public void setResponse(String response) {
			this.response = response;
		}
		public String getPayload() {
			return payload;
		}
		public void setPayload(String payload) {
			this.payload = payload;
		}
		public boolean isCheckPayload() {
			return checkPayload;
		}
		public void setCheckPayload(boolean check) {
			this.checkPayload = check;
		}
		public String getProductListString() {
			return productListString;
		}
		public void setProductListString(String productListString) {
			this.productListString = productListString;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String[] getEffectArray(){
			return effectArray;
		}
		public void setEffectArray(String[] effectArray) {
			this.effectArray = effectArray;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public Purchase getPurchase() {
			return purchase;
		}
		public void setPurchase(Purchase purchase) {
			this.purchase = purchase;
		}
		
	}
	/**
	 * T is not used by the methods, which always take a Response.
	 */
	public static interface Callback<T> {
		public void onFail(Response response);
		public void onSuccess(Response response);
		
	}
	
	
	public static class RequestTask extends AsyncTask<Object, Void, String> {
		private Callback<Response> callback;
		private String requestUrl = "";
		private String requestParams = "";
		/**
		 * Never assigned after initialisation, so every Response starts with an empty payload.
		 */
		private String payload = "";
		private HttpRequest http;
		private Purchase purchase;
		/**
		 * One Response per task, and an AsyncTask executes only once, so it is never shared
		 * between requests.
		 */
		private Response response = new Response();
		

		public RequestTask(Context context, Handler handler,
				Callback<Response> callback) {
			this.callback = callback;
			this.http = new HttpRequest(context, handler);
		}
		
		@Override
		public String doInBackground(Object... items) {
			if (items == null) {
				return null;
			}

			// Arguments are read by position (0 URL, 1 form body, 2 Purchase); missing ones keep
			// their defaults, so two arguments leave purchase null.
			if (0 < items.length) {
				requestUrl = (String) items[0];
			}
			if (1 < items.length) {
				requestParams = (String) items[1];
			}
			
			if( 2 < items.length){
				purchase = (Purchase) items[2];
			}

			// Always a POST, including for calls made with only a URL.
			return http.post( requestUrl, requestParams);
		}

		@Override
		public void onPostExecute(String result) {
			response.setResponse( result );
			response.setPayload( payload );
			// Kept for reference only: it shows the params after a "?", although they were posted
			// as the body.
			response.setUrl( requestUrl+"?"+requestParams );
			response.setPurchase( purchase );
			
			// A null or empty body counts as failure; any non-empty text goes to onSuccess, where
			// the caller parses it.
			if (TextUtils.isEmpty(result)) {
				callback.onFail( response );
			} else {
				callback.onSuccess( response );
			}
		}
	}

}
