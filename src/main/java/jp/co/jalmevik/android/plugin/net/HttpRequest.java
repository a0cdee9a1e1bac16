/*
 * Sends HTTP requests to the plugin's server through Apache HttpClient and reports each outcome to
 * a caller-supplied Handler as an integer message code. getForUuid runs a GET on an AsyncTask in
 * one of two modes. The network-info mode saves a public key file and a nonce and sends 1 or 2.
 * The uuid mode saves a uuid and tracking id and sends 3, 4 or 5. postForLogin posts
 * asynchronously and sends 6 with the PHPSESSID value, or 7. post blocks and returns the body or
 * null. A static CookieStore carries cookies between instances: the network-info GET fills it, the
 * next uuid GET sends and clears it, and both POST methods replace it.
 */
package jp.co.jalmevik.android.plugin.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.FileOutputStream;

import javax.crypto.Cipher;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import unnamed.ClientTimeHelper;
import unnamed.DeviceUuid;
import unnamed.Logger;
import unnamed.LoginHelper;
import unnamed.OAuthHeaderHelper;
import unnamed.PluginConfig;
import unnamed.TrackingIdHelper;

/**
 * Android通信コンポーネント
 *
 * @note 非同期通信するためにスレッドを作成しています。
 *
 */
public class HttpRequest {
	/* ユーザエージェント */
	private static String USER_AGENT;
	/* HttpRequestのインスタンス間でクッキーを共有するためにstatic宣言 */
	private static CookieStore mCookieStore = null;
	private Context mContext;
	/**
	 * Receives the message codes; every send goes through the two sendMessageToHandler overloads,
	 * often from AsyncTask worker threads.
	 */
	private Handler mHandler;

	/**
	 * Region:Constructor
	 *
	 * @param context
	 * @param handler
	 */
	public HttpRequest(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		// Stays "0" when the package is not found, because the catch below is empty.
		String versionName = "0";
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(PluginConfig.PACKAGE_NAME,
							PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The app_name string is looked up by name in the calling app's resources.
		int app_name_id = mContext.getResources().getIdentifier("app_name",
				"string", mContext.getPackageName());
		String name = mContext.getString(app_name_id);
		// The field is static, so each new instance overwrites the user agent for all instances,
		// e.g. "name/0 (Linux; U; Android <release>)" when the package lookup failed.
		USER_AGENT = name + "/" + versionName + " (Linux; U; Android " + Build.VERSION.RELEASE + ")";
	}

	/**
	 * Sends a message with only what set; the codes are 1/2 for network info, 3/4/5 for uuid
	 * issue, 6/7 for login.
	 */
	private void sendMessageToHandler(int MESSAGE_KIND) {
		Logger.d(this, "sendMessageToHandler start " + MESSAGE_KIND);
		Message message = new Message();
		message.what = MESSAGE_KIND;
		mHandler.sendMessage(message);
		Logger.d(this, "sendMessageToHandler end");
	}

	/**
	 * Carries the cookie string in obj; only postForLogin's success (code 6) uses it.
	 */
	private void sendMessageToHandler(int MESSAGE_KIND, String cookie) {
		Logger.d(this, "sendMessageToHandler start");
		Message message = new Message();
		message.what = MESSAGE_KIND;
		message.obj = cookie;
		mHandler.sendMessage(message);
		Logger.d(this, "sendMessageToHandler end");
	}

	/**
	 * ネットワーク情報、またはアプリケーションに固有なuuid及びトラッキングIDを取得するための<br />
	 * 非同期処理。
	 *
	 * @param url
	 * @param isInitNetWork ネットワーク情報を受信する場合はtrue
	 */
	public void getForUuid(final String url, final boolean isInitNetWork)
			throws Exception {
		// All work is in doInBackground and the other callbacks are empty, so messages are sent
		// from the worker thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public Void doInBackground(Void... params) {
				Logger.d(this, "get : url = " + url);
				try {
					HttpGet method = new HttpGet(url);
					// A fresh client per call, so cookies only cross requests through the static
					// mCookieStore.
					final DefaultHttpClient client = new DefaultHttpClient();
					client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
					Logger.d(this, "get : USER_AGENT = " + USER_AGENT);

					//ネットワーク情報の受信時以外は、保持しているCookieStoreを使い、破棄します。
					if (!isInitNetWork && mCookieStore != null) {
						client.setCookieStore(mCookieStore);
						// Cleared after handing it over, so the network-info cookies are sent by
						// one uuid request only.
						mCookieStore = null;
					}

					final HttpResponse response = client.execute(method);
					int status = response.getStatusLine().getStatusCode();
					Logger.d(this, "get : status = " + status);
					if (status != HttpStatus.SC_OK) {

						//エラーのメッセージを送ります。
						if (isInitNetWork) {
							sendMessageToHandler(2);
						} else {
							sendMessageToHandler(4);
						}

					} else {
						//ネットワーク情報を受信
						if (isInitNetWork) {
							// Kept before the body is checked, so the store is replaced even when
							// the check then fails and 2 is sent.
							mCookieStore = client.getCookieStore();

							// 公開鍵とnonceが存在していれば、あとの入会・ログイン処理をすすめるためのメッセージを送ります。
							if (checkNetWorkInfoResponse(EntityUtils.toString(
									response.getEntity(), "UTF-8"))) {
								sendMessageToHandler(1);
							} else {
								sendMessageToHandler(2);
							}

							//uuid、tracking-idを受信
						} else {
							String responseString = EntityUtils.toString(
									response.getEntity(), "UTF-8");
							// The 3, 4 or 5 from the parser is sent unchanged as the message code.
							sendMessageToHandler(analysisPublicationResponse(responseString));
						}
					}
				} catch (Exception e) {
					Logger.d(this, "get doInBackground Exception : " + e.getMessage());
					// Network and parsing exceptions send no Handler message; they go to
					// MainActivity.getUuidError instead.
					MainActivity.getUuidError(e.toString());
				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
			}

		}.execute();
	}

	/**
	 * ネットワーク情報を解析 -成功すれば、公開鍵をファイルに保存し、nonceを保持する
	 *
	 * @param response
	 * @return 成功すればtrue
	 */
	private boolean checkNetWorkInfoResponse(String response) {
		// Returns false when "succeeded" is false, a key is missing, the key file can't be saved
		// or anything throws. The key file is written before the nonce is read, so it can be
		// replaced even when this returns false.
		boolean isResponseInfo = false;
		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("succeeded")) {
				// 公開鍵をファイルにして保存しておきます。
				byte[] publicKeyByte = Base64.decode(json.getString("public_key").getBytes(), Base64.DEFAULT);
				createPublicKeyFile(publicKeyByte);
				// The nonce is held in a static field on LoginHelper, not in this instance.
				LoginHelper.mNonce = json.getString("nonce");
				isResponseInfo = true;
			}
		} catch (Exception e) {
			Logger.d(this, "initNetWorkInfo Exception : " + e.getMessage());
		}
		return isResponseInfo;
	}


	/**
	 * uuid、トラッキングID発行 -発行に成功すれば、それぞれの情報を保存する
	 *
	 * @param value
	 * @return 3:成功 4:失敗 5:タイムスタンプエラー
	 */
	private int analysisPublicationResponse(String value) {
		// Starts at 4, so any parse failure, missing key, null result from LoginHelper or empty
		// value falls through to failure.
		int status = 4;
		try
        {
			JSONObject value_json = new JSONObject(value);
			if (value_json.getBoolean("succeeded"))
			{
				byte[] bufValue = Base64.decode(value_json.getString("value").getBytes(), Base64.DEFAULT);
				// Called with DECRYPT_MODE; a null result leaves status at 4.
				byte[] body = LoginHelper.encryptWithPublicKey(Cipher.DECRYPT_MODE, bufValue);
				if (body != null)
				{
					String bodyString = new String(body);
					JSONObject body_json = new JSONObject(bodyString);
					String uuid = body_json.getString("u");
					String trackingId = body_json.getString("t");
					Logger.d(this, "analysisPublicationResponse\u3000uuid : " + uuid);
					Logger.d(this, "analysisPublicationResponse\u3000trackingId : " + trackingId);
					// A non-numeric "ts" throws here and yields 4.
					int timeStamp = body_json.getInt("ts");
					// An empty uuid or tracking id, or a ts of 0, keeps 4; only a timestamp out of
					// range gives 5.
					if (!uuid.isEmpty() && !trackingId.isEmpty()
							&& timeStamp != 0){
						if (checkTimeStamp(timeStamp))
						{
							// Both values are saved only after the timestamp check passes.
							DeviceUuid.setEncryptUUID(mContext, uuid);
							TrackingIdHelper.setTrackingId(mContext, trackingId);
							status = 3;
						} else
						{
							status = 5;
						}
					}
				}
			}
		} catch (Exception e)
		{
		}
		return status;
	}


	/**
	 * Compares the server's ts with ClientTimeHelper.getClientTime() by absolute difference, e.g.
	 * ts 1000 and client 5000 give 4000, over 3600, so false; a difference of exactly 3600 is
	 * accepted.
	 */
	private boolean checkTimeStamp(int timeStamp)
	{
		Long currentTimestamp = new Long(timeStamp);
		Long serverTimestamp = ClientTimeHelper.getClientTime();
		Long diff = Math.abs(currentTimestamp - serverTimestamp);
		// 差分が1時間を超えていれば不正とみなす
		if (diff > 3600L)
		{
			return false;
		}
		return true;
	}

	/**
	 * 公開鍵をファイルに保存する
	 *
	 * @param publicKey
	 */
	private void createPublicKeyFile(byte[] publicKey) throws Exception {
		try {
			// ファイル作成
			FileOutputStream publicStream = mContext.openFileOutput(LoginHelper.PUBLIC_KEY_FILE, Context.MODE_PRIVATE);
			try {
				publicStream.write(publicKey);
				publicStream.flush();
			} finally {
				// In finally, so the stream is closed even when the write fails.
				publicStream.close();
			}
		} catch (Exception e) {
			Logger.d(this, "createPublicKeyFile Exception : " + e.getMessage());
			// Rethrown so checkNetWorkInfoResponse stops before reading the nonce and returns
			// false.
			throw e;
		}
	}

	/**
	 * 接続先URLへPOST送信し、レスポンス本文を返す。<br />
	 * 失敗した場合はnullを返す。
	 *
	 * @param url      接続先URL
	 * @param postData パラメータ
	 */
	public String post(String url, String postData) {
		DefaultHttpClient client = null;    // Http
		HttpPost method = null;            // Post
		String responseBody = null;

		// Runs on the caller's thread and blocks until the response is read.
		try {
			method = new HttpPost(url);
			client = new DefaultHttpClient();
			final CookieManager manager = CookieManager.getInstance();

			StringEntity params = new StringEntity(postData);
			params.setChunked(false);
			params.setContentType("application/x-www-form-urlencoded");
			method.setEntity(params);
			// Uses the shared static store, so cookies from an earlier network-info GET or login
			// are sent.
			client.setCookieStore(mCookieStore);

			// The OAuth header is built from the full url passed in.
			String header = OAuthHeaderHelper.oAuthorizationHeader(url);
			method.setHeader("Authorization", header);

			final HttpResponse response = client.execute(method);
			int status = response.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_OK) {
				// The shared store is replaced only on a 200 response.
				mCookieStore = client.getCookieStore();
				for (final Cookie cookie : mCookieStore
						.getCookies()) {
					// Needs an exact domain match. Each matching cookie is copied into the WebView
					// cookie manager.
					if (PluginConfig.DOMAIN.equals(cookie.getDomain())) {
						manager.setCookie(
								PluginConfig.DOMAIN,
								cookie.getName() + "=" + cookie.getValue());
						CookieSyncManager.getInstance().sync();
					}
				}
			} else {
				Logger.d(this, "HttpStatus Not OK");
				// Thrown into the catch below so a non-200 response returns null.
				throw new Exception("HttpStatus Not OK");
			}
			responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			Logger.d(this, "post Exception : " + e.toString());
		}

		return responseBody;
	}

	/**
	 * Posts to url with an OAuth header and no body, on an AsyncTask; the request is sent without
	 * the shared cookie store.
	 */
	public void postForLogin(final String url) throws Exception {
		new AsyncTask<Void, Void, Void>() {
			// Left at 0 when execute throws, which onPostExecute uses to tell that case from an
			// HTTP error.
			public int status;
			public DefaultHttpClient client;
			public HttpPost method;

			@Override
			public void onPreExecute() {
				Logger.d(this, "postForLogin onPreExecute");
				// Request and client are built in onPreExecute; if the header fails, the failure
				// is logged and the request is still sent without it.
				method = new HttpPost(url);
				client = new DefaultHttpClient();
				try {
					method.setHeader("Authorization", OAuthHeaderHelper.oAuthorizationHeader(url));
				} catch (Exception e) {
					Logger.d(this, "getForLogin onPreExecute  Exception: " + e.getMessage());
				}
			}

			@Override
			public Void doInBackground(Void... params) {
				Logger.d(this, "getForLogin doInBackground");
				try {
					client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
					Logger.d(this, "get : USER_AGENT = " + USER_AGENT);
					final HttpResponse response = client.execute(method);
					// Stays 0 when execute throws; 7 is then sent here, not again in onPostExecute.
					status = response.getStatusLine().getStatusCode();
					Logger.d(this, "get : status = " + status);
				} catch (Exception e) {
					Logger.d(this, "get doInBackground Exception : " + e.getMessage());
					// Sent from the worker thread for any exception, including when execute fails
					// before a response.
					sendMessageToHandler(7);
				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				String cookie = "";
				CookieManager manager = CookieManager.getInstance();
				// Even after a failed request, this client's store replaces the shared one.
				mCookieStore = client.getCookieStore();
				Logger.d(this, "postForLogin onPostExecute : cookies list size is ... " + mCookieStore.getCookies().size());
				for (final Cookie c: mCookieStore.getCookies())
				{
					// Matches a substring in either direction, which is looser than in post. Each
					// matching cookie is copied, and PHPSESSID is the one that code 6 carries.
					if (c.getDomain().indexOf(PluginConfig.DOMAIN) != -1
							|| PluginConfig.DOMAIN.indexOf(c.getDomain()) != -1)
					{
						Logger.d(this, "HttpRequest onPostExecute " + c.getName());
						if (c.getName().equals("PHPSESSID"))
							cookie = c.getValue();
						manager.setCookie(
										PluginConfig.DOMAIN,
										c.getName() + "=" + c.getValue());
						CookieSyncManager.getInstance().sync();
					}
				}
				// Status 0 is skipped because 7 was already sent; on 200, 6 carries PHPSESSID, or
				// "" if no matching cookie had that name.
				if (status != HttpStatus.SC_OK && status != 0)
				{
					sendMessageToHandler(7);
				} else if (status == HttpStatus.SC_OK)
				{
					sendMessageToHandler(6, cookie);
				}
			}
		}.execute();
	}
}
