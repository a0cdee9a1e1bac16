/*
 * GCM callback service that shows a notification for pushes and tells the server when this device
 * registers or unregisters. A push becomes a notification only while MainActivity is not in the
 * foreground and the "notification" preference is on. onRegistered and onUnregistered each make a
 * blocking form POST with the device uuid, an OAuth header built from the URL path, and the
 * cookies in the static store. Results and failures are only logged, and nothing is retried.
 */
package jp.co.jalmevik.android.plugin.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URI;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.android.plugin.usersetting.RemoteNotification;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import unnamed.DeviceUuid;
import unnamed.Logger;
import unnamed.OAuthHeaderHelper;
import unnamed.PluginConfig;

/**
* GCM用 ブロードキャストレシーバー
*/
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Static and shared by both server calls; whatever it holds when a callback runs is sent with
	 * the request.
	 */
	public static CookieStore store;

	/**
	* Senderidを必ず設定する
	*/
	public GCMIntentService() {
		// The sender id given to GCMBaseIntentService.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	public void onError(Context context, String errorCode) {
		Logger.e(this, "GCM ErrorCode : " + errorCode);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		if (intent != null) {
			//アプリがバックグランド起動時に通知を受け取った場合のみ通知を出す
			if (!MainActivity.mIsforeground) {
				SharedPreferences pref = context.getSharedPreferences("plugin", Context.MODE_PRIVATE);
				// Defaults to true, so notifications show until "notification" is stored as false.
				boolean notification = pref.getBoolean("notification", true);
				//通知設定ONの時に通知する。
				if (notification)
				{
					Bundle extra = intent.getExtras();

					if (extra != null)
					{
						// Missing extras come back null; an extra that is not a String throws
						// ClassCastException here.
						String title = (String)extra.get("title");
						String ticker = (String)extra.get("ticker");
						String message = (String)extra.get("message");

						//デバッグ用
						Logger.d(this, "Notification Start");
						Logger.d(this, "ticker : "+ticker);
						Logger.d(this, "title : "+title);
						Logger.d(this, "message : "+message);

						// The notification is given MainActivity as its activity.
						RemoteNotification.sendNotification(context,
								MainActivity.class, title, message, ticker, 1,
								false, false);
					} else {
						Logger.e(this, "extra not found. so Hanako becomes very angry!!");
					}
				}
			}
		}
	}

	@Override
	public void onRegistered(Context context, String regid) {
		String uuid = DeviceUuid.getUUID(context);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the registration is only logged and never sent to the server from
		// here.
		if (cm != null) {
			if (cm.getActiveNetworkInfo() != null) {
				try {
					URI uri = new URI(PluginConfig.TOP_SSL_URL + "/login/registnotify");
					// The body is a form string of the device uuid and the GCM registration id.
					String body = "social_id=" + uuid + "&registration=" + regid;
					HttpPost method = new HttpPost(uri);
					DefaultHttpClient client = new DefaultHttpClient();

					StringEntity params = new StringEntity(body);
					params.setChunked(false);
					params.setContentType("application/x-www-form-urlencoded");
					method.setEntity(params);
					client.setCookieStore(store);

					// Signs only the URL path, unlike HttpRequest.post, which signs the full url.
					String header = OAuthHeaderHelper.oAuthorizationHeader(method.getURI().getPath());
					method.setHeader("Authorization", header);

					final HttpResponse response = client.execute(method);
					int status = response.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK) {
						Logger.d(this, "Get Wild DECADE RUN");
					} else {
						Logger.e(this, "Get Wild " + status);
					}
					// Reached only when no exception was thrown, since the catch just logs.
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					Logger.e(this, "金曜日の " + e.getMessage());
				}
			} else {
				Logger.e(this, "TM Network Error");
			}
		}
	}

	@Override
	public void onUnregistered(Context context, String regid) {
		String uuid = DeviceUuid.getUUID(context);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (cm.getActiveNetworkInfo() != null) {
				try {
					URI uri = new URI(PluginConfig.TOP_SSL_URL + "/login/unregistnotify");
					// Unregistration sends only the uuid, without the registration id.
					String body = "social_id=" + uuid;
					HttpPost method = new HttpPost(uri);
					DefaultHttpClient client = new DefaultHttpClient();

					StringEntity params = new StringEntity(body);
					params.setChunked(false);
					params.setContentType("application/x-www-form-urlencoded");
					method.setEntity(params);
					client.setCookieStore(store);

					String header = OAuthHeaderHelper.oAuthorizationHeader(method.getURI().getPath());
					method.setHeader("Authorization", header);

					final HttpResponse response = client.execute(method);
					int status = response.getStatusLine().getStatusCode();
					if (status == HttpStatus.SC_OK) {
						Logger.d(this, "Get Wild DECADE RUN");
					} else {
						Logger.e(this, "Get Wild " + status);
					}
					// As in onRegistered, the connection manager is shut down only on the
					// no-exception path.
					client.getConnectionManager().shutdown();
				} catch (Exception e) {
					Logger.e(this, "金曜日の " + e.getMessage());
				}
			} else {
				Logger.e(this, "TM Network Error");
			}
		}
	}
}
