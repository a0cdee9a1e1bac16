/*
 * Bridges a Unity game to native Android services: UUID login, in-app purchase, Twitter OAuth and
 * posting, LineLinkControler messages, local and remote notification settings, and memory
 * warnings. Results go back to Unity through UnityPlayer.UnitySendMessage, addressed to game
 * object and callback names that the init methods store in static PluginConfig fields. Those init
 * methods must therefore run before the feature calls that report through those names. initPlugin
 * also builds the helpers that the login and purchase calls use. Most entry points post their work
 * to the UI thread, while Twitter network calls run on new threads. Lifecycle overrides pass
 * intents to the Facebook Unity SDK, start and stop analytics tracking, and dispose of the
 * purchase manager.
 */
package jp.co.jalmevik.android.plugin.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.unity.FB;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.jalmevik.android.linelink.LineLinkControler;
import jp.co.jalmevik.android.plugin.common.MemoryBroadcastReceiver;
import jp.co.jalmevik.android.plugin.net.HttpRequest;
import jp.co.jalmevik.android.plugin.usersetting.LocalNotificationManager;
import jp.co.jalmevik.android.plugin.usersetting.NotificationInfo;
import jp.co.jalmevik.android.plugin.view.DialogView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import unnamed.PurchaseManager;
import unnamed.AppHandler;
import unnamed.PluginConfig;
import unnamed.Logger;
import unnamed.JsonHelper;
import unnamed.LoginHelper;

public class MainActivity extends UnityPlayerNativeActivity {

	/**
	 * Static, so other classes can read it without an instance; it is false after onPause and true
	 * after onResume.
	 */
	public static boolean mIsforeground;   // activityがフォアグランドかどうかのフラグ
	private LoginHelper mLoginManager;
	/**
	 * Set on the first onPause and cleared by onResume, so repeated onPause calls reach
	 * super.onPause only once per resume.
	 */
	public static boolean mIsOnPause;
	private HttpRequest mHttpRequest;
	private AppHandler mAppHandler;
	/*
	 * メモリ警告用ブロードキャストレシーバ
	 */
	private MemoryBroadcastReceiver mMemoryBroadcastReciever = new MemoryBroadcastReceiver(); 
	/*
	 * twitter
	 */
	private static Twitter mTwitter;
	/**
	 * Authorization URL without its query string; onPageStarted lets the OAuth WebView stay on
	 * pages that start with it.
	 */
	private static String mOAuthUrl;
	private RequestToken mReqToken = null;
	private WebView mOAuthWebView = null;
	/*
	 * In app purchase
	 */
	private PurchaseManager mMainIabHelper;
	/*
	 * local notification
	 */
	public ArrayList<NotificationInfo> mNotificationList;
	
	/**
	 * アプリの終了処理
	 */
	private void appDestroy(){
		//InAppPurchase処理の終了
		if(mMainIabHelper!=null){
			// Setting the field to null afterwards makes onActivityResult fall back to the
			// superclass.
			mMainIabHelper.dispose();
		}
		mMainIabHelper = null;
	}
	
	private void askTwitterOAuthWebView() {
		// A fresh client is built on every twitterAuth, so an earlier access token is dropped
		// until the new flow succeeds. The consumer key and secret come from initTwitterPlugin,
		// which has to run first.
		mTwitter = new TwitterFactory().getInstance();
	    mTwitter.setOAuthConsumer(PluginConfig.TWITTER_CONSUMERKEY, PluginConfig.TWITTER_CONSUMERSECRET);
	    try {
			// getOAuthRequestToken does network I/O, so twitterAuth runs this off the UI thread;
			// the WebView is then made on the UI thread.
			mReqToken = mTwitter.getOAuthRequestToken("myapp://oauth");
		} catch (final TwitterException e) {
			// If the request token cannot be fetched, the error reaches Unity and no WebView is
			// shown.
			UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_AUTH_ERROR_CALLBACK, e.toString());
			return;
		}
		// The authorization URL is read here on the worker thread, and only the resulting string
		// is handed to the UI thread.
		final String url = mReqToken.getAuthorizationURL();
		runOnUiThread(new Runnable() {
			public void run() {
				callTwitterOAuth(url);
			}
		});
	}
	
	private void callTwitterOAuth(String url){
		// The WebView of an earlier twitterAuth is removed before a new one is added.
		if (mOAuthWebView != null) ((ViewGroup) mOAuthWebView.getParent()).removeView(mOAuthWebView);
		// The new WebView is kept in the field so that the next call can remove it.
		final WebView web = mOAuthWebView = new WebView(this);
		addContentView (web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	    // Example: for a URL of the form base?oauth_token=t, the value kept is just base.
	    mOAuthUrl  = url.split("\\?")[0];

		web.setWebViewClient(new WebViewClient() {
		    @Override
			public void onPageFinished(WebView view, final String url) {
		        // Reaching the callback scheme means the user finished the Twitter page; the
		        // redirect URL carries the verifier.
		        if (url != null && url.startsWith("myapp://oauth")) {
		          // getOAuthAccessToken does network I/O, so it runs off the UI thread.
		          new Thread(new Runnable() {
		           public void run() {
		            try {
		            	AccessToken accessToken = null;
		            	String oauth_verifier = "";
		            	// Example: a query of oauth_token=t&oauth_verifier=v splits into two
		            	// parts, and the second yields v. Only the first two parameters are
		            	// checked, and if neither is the verifier it stays empty. A URL without a
		            	// query makes index 1 fail, which goes to the catch.
		            	String[] urls = url.split("\\?")[1].split("&");
		            	if (urls[0].startsWith("oauth_verifier")) {
		            		oauth_verifier = urls[0].split("=")[1];
		            	} else if (urls[1].startsWith("oauth_verifier")) {
		            		oauth_verifier = urls[1].split("=")[1];
		            	}
		            	// Exchanging the verifier for an access token authorizes the shared static
		            	// client that twitterUpdateStatus and twitterUpdateStatusWithImage use.
		            	accessToken = mTwitter.getOAuthAccessToken(oauth_verifier);
		                mTwitter.setOAuthAccessToken(accessToken);
			    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_AUTH_SUCCESS_CALLBACK, "auth success");
		            } catch (Exception e) {
		        		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_AUTH_ERROR_CALLBACK, e.toString());
		            }
		           }
		          }).start();
		            // The WebView is hidden after success or failure; it stays attached to the
		            // content view until the next twitterAuth removes it.
		            web.setVisibility(View.GONE);
		        }
			}
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		       // Any navigation away from the authorization page that is not the callback opens in
		       // an external viewer. The WebView is hidden and Unity gets the auth error callback.
		       if ( !url.startsWith(mOAuthUrl) && !url.startsWith("myapp://oauth")){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					web.setVisibility(View.GONE);
		    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_AUTH_ERROR_CALLBACK, "auth failed");
		       }
		    }
		});
		web.loadUrl(url);
	}

	/**
	 * インスタンス生成系一括処理
	 */
	private void createInstance(){
		// ハンドラ生成
		mAppHandler = new AppHandler(this);
		// HTTP通信クラス生成
		mHttpRequest = new HttpRequest(this,mAppHandler);
		// ログイン系クラス
		mLoginManager = new LoginHelper(this,mHttpRequest);
		// WebView のセッション管理クラス
		CookieSyncManager.createInstance(this);
		/*
		 * local notification
		 */
		LocalNotificationManager.init(this, mAppHandler);
		
		/*
		 * inAppPurchase
		 */
		boolean isSupported = false;
		// An existing manager that reports billing as supported is kept, and the method returns
		// early. The handler, HTTP and login objects above are rebuilt on every call either way.
		if (mMainIabHelper != null) {
			isSupported = mMainIabHelper.isBillingServiceSupported();
			if (isSupported) return;
		}
		// Dialogs start off here; googlePurchase turns them on for each purchase.
		mMainIabHelper = new PurchaseManager(this);
		mMainIabHelper.setIsShowDialog(false);
		mMainIabHelper.mainStartSetup();
	}
	
	/**
	 * Static, so code without a reference to this activity can report login failures to Unity.
	 */
	public static void getUuidError(String errorstr) {
		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LOGIN_ERROR_CALLBACK, errorstr);
	}
	
	/**
	 * メモリ不足アラート用設定を保持する処理
	 */
	private void initMemoryWarningSetting(String gameobj, String callback) {
		// Read by onTrimMemory when it sends the low-memory alert.
		PluginConfig.UNITY_MEMORYALERT_OBJECT_NAME = gameobj;
		PluginConfig.ALERT_LOW_MEMORY_CALLBACK = callback;
	}
	
	/**
	 * アプリ内購入用設定を保持する処理
	 */
	private void initPurchaseSetting(String productlist_success, String productlist_error, String purchase_success
		, String purchase_error,String purchase_consume_success, String purchase_consume_error) {
		PluginConfig.PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK = productlist_success;
		PluginConfig.PURCHASE_PRODUCTLIST_ERROR_CALLBACK = productlist_error;
		PluginConfig.PURCHASE_SUCCESS_CALLBACK = purchase_success;
		PluginConfig.PURCHASE_ERROR_CALLBACK = purchase_error;
		PluginConfig.PURCHASE_CONSUME_SUCCESS_CALLBACK = purchase_consume_success;
		PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK = purchase_consume_error;
	}

	/**
	 *  プライベート定数設定までのセッターは
	 *	　すべてここで実装する
	 */
	private void initSetting(boolean isdebug, String appid, String domain, String packagename, String gameobj, String success, String error) {
		// The flag picks which pair of UUID endpoints the login code uses.
		if (isdebug) {
			PluginConfig.INIT_URL = "https://uuid-staging.example/init";
			PluginConfig.REQUEST_URL = "https://uuid-staging.example/uuid";
		} else {
			PluginConfig.INIT_URL = "https://uuid-prod.example/init";
			PluginConfig.REQUEST_URL = "https://uuid-prod.example/uuid";
		}
		PluginConfig.APP_ID = appid;
		PluginConfig.DOMAIN = domain;
		String sslDomain = domain;
		if (domain.indexOf("://") == -1) {
			domain = "http://" + domain;
			sslDomain = "https://" + sslDomain;
		} else if (domain.regionMatches(true, 0, "http://", 0, 7)) {
			sslDomain = "https://" + domain.substring(7);
		}
		PluginConfig.TOP_URL = domain;
		PluginConfig.TOP_SSL_URL = sslDomain;
		// The package name comes from this activity, not from the packagename parameter.
		PluginConfig.PACKAGE_NAME = getPackageName();
		
		PluginConfig.UNITY_OBJECT_NAME = gameobj;
		PluginConfig.LOGIN_SUCCESS_CALLBACK = success;
		PluginConfig.LOGIN_ERROR_CALLBACK = error;
	}
	
	/**
	 * local notification
	 * 
	 * set all alarm manager of local notification from the notification list 
	 * @param arlist
	 */
	private void setLocalNotification(ArrayList<NotificationInfo> arlist) {
		// An empty list leaves the alarms already scheduled in place. A non-empty list replaces
		// all of them.
		if (!arlist.isEmpty()) {
			LocalNotificationManager.removeAllNotification();
			for(int i=0; i < arlist.size(); i++) {
				LocalNotificationManager.setNotification(arlist.get(i)); 
			}
		}
	}
	
    /*
     * consume all owned items by querying the inventory.
     */
	public void consumeProduct() {
		// The consume flag is set to true before the inventory query, and googlePurchase sets it
		// to false. Which flow the query result serves therefore depends on the last call.
		this.runOnUiThread(new Runnable() {
	        public void run() {
	        	try {
	    			if (mMainIabHelper != null) {
	    				mMainIabHelper.setIsConsumeRequest(true);
	    				mMainIabHelper.setIsShowDialog(false);
	    				mMainIabHelper.mainQueryInventoryAsync();
	    			} else {
	    	    		// Before initPlugin has built the purchase manager, Unity gets this error
	    	    		// instead of an exception.
	    	    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK, "not cached");
	    			}
	    		} catch (Exception e) {
	    			Logger.e(this, e.toString());
	            	UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.PURCHASE_CONSUME_ERROR_CALLBACK, e.toString());
	    		}
	        }
		});
	}
	
	public String getBuildTime() {
		String buildDate = "";
		try {
			// The build time is taken as the timestamp of the classes.dex entry inside the
			// installed APK.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			// The time is formatted with the default locale's short date-time format. Any failure,
			// such as a missing entry, yields an empty string.
			buildDate = SimpleDateFormat.getInstance().format(new Date(time));
			zf.close();
		} catch(Exception e) {
			buildDate = "";
		}
		return buildDate;
	}
	
	/*
	 * load the product list on the UI thread.
	 */
	public void getProductList() {
		this.runOnUiThread(new Runnable() {
			public void run() {
		    	try {
		    		// If initPlugin has not run, this throws, and the product list error callback
		    		// reports it.
		    		mMainIabHelper.loadProductList();
		    	} catch(Exception e) {
		    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.PURCHASE_PRODUCTLIST_ERROR_CALLBACK, e.toString());
		    	}
			}
		});
	}
	
	public void googlePurchase( final String productID ) {
    	/*
    	 * start the purchase flow on the UI thread.
    	 */
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		try {
	    			mMainIabHelper.setIsConsumeRequest(false);
	    			// Purchase failures reach the user through a native dialog rather than a Unity
	    			// callback.
	    			mMainIabHelper.setIsShowDialog(true);
	    			mMainIabHelper.mainLaunchPurchaseFlow(productID);
	    		} catch (Exception e) {
	    			Logger.e(this, e.toString());
	    			DialogView.getInstance(getApplicationContext()).showPurchaseExceptionErrorDialog();
	    		}
	      }
	    });
	}
	
	/*
	 * set the callback names of the LINE plugin.
	 */
	public void initLINEPlugin(String success, String error) {
    	// These are set on the caller's thread, unlike the other init methods.
    	PluginConfig.LINE_SENDMESSAGE_SUCCESS_CALLBACK = success;
    	PluginConfig.LINE_SENDMEESAGE_ERROR_CALLBACK = error;
	}
	
	public void initMemoryWarningPlugin(final String gameobj, final String callback) {
		/*
		 * モバイルの場合メインVMとUIスレッドの同期
		 */
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// The names are stored before the receiver is registered. Both run on the UI
	    		// thread in that order.
	    		initMemoryWarningSetting(gameobj, callback);
	    		registerBroadcastReceiver();
	      }
	    });
	}

	/*
	 * loading setting config of plugin
	 * and create the plugin instances.
	 */
	public void initPlugin(final boolean isdebug, final String appid, final String domain
			, final String packagename, final String gameobj, final String success, final String error) {
		/*
		 * モバイルの場合メインVMとUIスレッドの同期
		 */
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// Both steps run in one UI-thread task, so PluginConfig is filled before the
	    		// helpers that read it are created. Later calls to register, startLogin, uuidInit
	    		// or uuidResquest are posted behind this task.
	    		initSetting(isdebug, appid, domain, packagename, gameobj, success, error);
	    	    createInstance();
	      }
	    });
	}
	
	public void initPurchase(final String productlist_success, final String productlist_error, final String purchase_success
			, final String purchase_error, final String purchase_consume_success, final String purchase_consume_error) {
		/*
		 * モバイルの場合メインVMとUIスレッドの同期
		 */
		this.runOnUiThread(new Runnable() {
		  public void run() {
			  // Only callback names are stored here; the purchase manager itself is built by
			  // initPlugin.
			  initPurchaseSetting(productlist_success, productlist_error, purchase_success, purchase_error, purchase_consume_success, purchase_consume_error);
		  }
		});
	}
	
	/*
	 * loading setting config of twitter plugin
	 * initialize twitter field parameter. 
	 */
	public void initTwitterPlugin(final String authsuccesscallback, final String autherrorcallback, final String updatestatussuccesscallback,
			final String updatestatuserrorcallback, final String updatestatuswithimgsuccesscallback, final String updatestatuswithimgerrorcallback,
			final String twitterconsumerkey, final String twitterconsumerscret) {
	    // These values must be in place before twitterAuth, because askTwitterOAuthWebView reads
	    // the consumer key and secret.
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    	  PluginConfig.TWITTER_AUTH_SUCCESS_CALLBACK = authsuccesscallback;
	    	  PluginConfig.TWITTER_AUTH_ERROR_CALLBACK = autherrorcallback;
	    	  PluginConfig.TWITTER_UPDATESTATUS_SUCCESS_CALLBACK = updatestatussuccesscallback;
	    	  PluginConfig.TWITTER_UPDATESTATUS_ERROR_CALLBACK = updatestatuserrorcallback;
	    	  PluginConfig.TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK = updatestatuswithimgsuccesscallback;
	    	  PluginConfig.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK = updatestatuswithimgerrorcallback;
	    	  PluginConfig.TWITTER_CONSUMERKEY = twitterconsumerkey;
	    	  PluginConfig.TWITTER_CONSUMERSECRET = twitterconsumerscret;
	      }
	    });
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode,Intent data )
	{
		boolean handled = false;
		// Billing results go to the purchase manager first. The superclass gets the result when
		// there is no manager or the manager does not claim it.
		if (mMainIabHelper == null) {
			super.onActivityResult( requestCode, resultCode, data );
			return;
		} else {
			handled = mMainIabHelper.handleActivityResult(requestCode, resultCode, data);
			if (!handled) {
				super.onActivityResult( requestCode, resultCode, data );
				return;
			}
		}
		Logger.d(this, "onActivityResult handled by billing IABHELper");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(this, "onCreate");
		// Passes the launch intent to the Facebook Unity SDK; onNewIntent does the same for later
		// intents.
		FB.SetIntent(getIntent());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(this, "onDestroy");
		// Runs after super.onDestroy so that purchase resources are released last.
		appDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(this, "onNewIntent");
		FB.SetIntent(intent);
	}

	@Override
	public void onPause() {
		mIsforeground = false;
		// Only the first pause after a resume reaches the superclass.
		if(!mIsOnPause){
			mIsOnPause = true;
			Logger.d(this, "onPause");
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		mIsforeground = true;
		mIsOnPause = false;
		super.onResume();
		Logger.d(this, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.d(this, "onStart");
		// Analytics activity tracking is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		Logger.d(this, "onStop");
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/*
	 * when android phone is low on memory, 
	 * system alert and callback to unity.
	 */
	@Override
	public void onTrimMemory(int level){
		// Only the moderate trim level alerts Unity, using the object and callback set by
		// initMemoryWarningPlugin; every level is still passed on to the superclass.
		if (level ==  android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			UnityPlayer.UnitySendMessage(PluginConfig.UNITY_MEMORYALERT_OBJECT_NAME, PluginConfig .ALERT_LOW_MEMORY_CALLBACK, "Android Low Memory!!");
		}
		super.onTrimMemory(level);
	}
	
	/*
	 * start the login on the UI thread.
	 */
	public void register() {
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// mLoginManager exists only after initPlugin's UI task has run.
	    		mLoginManager.login();
	      }
	    });
	}
	
	public void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		// This first filter has the file scheme, so it matches media-mounted broadcasts, which
		// carry a file URI.
		filter.addAction("android.intent.action.DEVICE_STORAGE_OK");  
		filter.addAction("android.intent.action.MEDIA_MOUNTED");  
		filter.addAction("android.intent.action.DEVICE_STORAGE_LOW");
		filter.addDataScheme("file");
		// The receiver is registered on the application context, so it is not tied to this
		// activity's lifetime.
		getApplicationContext().registerReceiver(mMemoryBroadcastReciever, filter);
		// The storage broadcasts carry no data, so they match only a filter without the scheme.
		IntentFilter storageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_OK");
		storageFilter.addAction("android.intent.action.DEVICE_STORAGE_LOW");
		// The same receiver instance is registered a second time, under this data-less filter.
		getApplicationContext().registerReceiver(mMemoryBroadcastReciever, storageFilter);
	}
	
	public void removeLocalNotification(final String notificationid) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				LocalNotificationManager.removeNotification(notificationid);
			}
		});
	}
	
	public void restartApp() {
	    // The launch activity is started first, and then the process is killed, so the app comes
	    // back up in a new process.
	    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName()) ;
	    startActivity(i) ;

	    android.os.Process.killProcess(android.os.Process.myPid()) ;
	}
	
	
	/* 
	 * send a message to LINE and report the result to unity.
	 */
	public void sendLINE(String message) {
		try {
			// Runs on the caller's thread. The success callback echoes the message back, and any
			// exception sends a fixed error text instead.
			LineLinkControler controler = LineLinkControler.getInstance(this);
			controler.sendToLine(message);
    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LINE_SENDMESSAGE_SUCCESS_CALLBACK, message);
		} catch (Exception e) {
    		UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LINE_SENDMEESAGE_ERROR_CALLBACK, "line sendmessage error");
		}
	}

	public void setGCM() {
	    // Make sure the device has the proper dependencies.
		try {
		    // These checks throw if the device or manifest lacks GCM support; that exception is
		    // only logged, and Unity gets no callback.
		    GCMRegistrar.checkDevice(this);
	    	// Make sure the manifest was properly set.
		    GCMRegistrar.checkManifest(this);
			// 未登録の場合のみ登録する
		    String regid = GCMRegistrar.getRegistrationId(this);
		    if (regid.equals("")) {
		      GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		    }
		} catch(Exception e) {
			Logger.e(this, "setGCM Exception : " + e);
		}
	}
	
	/**
	 * Local notification
	 * 
	 * set local notification object to create AlarmManeger list of that. 
	 * @param notificationInfo json with the list of notifications.
	 */
	public void setLocalNotification(final String notificationInfo) {
		this.runOnUiThread(new Runnable() {
			public void run() {
		    	try {
		        	// The JSON is expected to hold a notifications array, with each element parsed
		        	// into a NotificationInfo. Malformed JSON is printed and leaves the current
		        	// alarms and list unchanged.
		        	JSONObject json = new JSONObject(notificationInfo);
		        	JSONArray jsonArray = JsonHelper.getJSONArray(json, "notifications");
		        	int notificationCnt = jsonArray.length();
		        	// A new list replaces the public field on every successful parse.
		        	mNotificationList = new ArrayList<NotificationInfo>();
		        	for(int i=0; i < notificationCnt; i++) {
		        		mNotificationList.add(NotificationInfo.parse(JsonHelper.getJSONObject(jsonArray, i)));
		        	}
		        	setLocalNotification(mNotificationList);
		    	} catch(JSONException e) {
		    		e.printStackTrace();
		    		return;
		    	}
			}
		});
	}
	
	/**
	 * REMOTE NOTIFICATION
	 * 
	 * SET THE CHECK FLAG OF REMOTE NOTIFICATION TO IDENTIFY ON/OFF
	 * @param flag for remote notification check status
	 */
	public void setRemoteNotificationSetting(boolean flag) {
		// The flag is stored under the notification key in the private plugin preferences. commit
		// writes it synchronously.
		SharedPreferences prefs = this.getSharedPreferences("plugin", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("notification", flag);
		editor.commit();
	}
	
    /*
     * for Android UUID login.
     */
    public void startLogin() {
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// As with register, this needs initPlugin to have created mLoginManager.
	    		mLoginManager.createUuid();
	      }
	    });
    }

    /*
     * twitterAuth Oauth form to use the OAuth.
     */
    public void twitterAuth() {
	    // Runs on a new thread because askTwitterOAuthWebView fetches the request token over the
	    // network before it posts the WebView to the UI thread.
	    new Thread(new Runnable() {
	      public void run() {
	    	  try {
	    		  askTwitterOAuthWebView();
	    	  } catch(final Exception e) {
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_AUTH_ERROR_CALLBACK , e.toString());
	    	  }
	      }
	    }).start();
    }
    
    public void twitterUpdateStatus(final String message){
	    // updateStatus does network I/O, so it runs off the UI thread.
	    new Thread(new Runnable() {
	      public void run() {
	    	  // mTwitter is set as soon as twitterAuth starts, so a non-null client can still be
	    	  // unauthorized; the post then fails and the catch reports it. A null message also
	    	  // gets the not-authorized text.
	    	  if (mTwitter == null || message == null) {
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUS_ERROR_CALLBACK, "Twitter not authorized");
	    		  return;
	    	  }
	    	  try {
	    		  StatusUpdate status = new StatusUpdate(message);
	    		  mTwitter.updateStatus(status);
	    		  // On success, the posted message itself is the callback argument.
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUS_SUCCESS_CALLBACK, message);
	    	  } catch(Exception e) {
	    		  e.printStackTrace();
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUS_ERROR_CALLBACK, e.toString());
	    	  }
	      }
	    }).start();
    }
    
    public void twitterUpdateStatusWithImage(final String message, final byte[] image) {
    	new Thread(new Runnable() {
	      public void run() {
	    	  if (mTwitter == null || message == null || image == null) {
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK, "Twitter not authorized");
	    		  return;
	    	  }
	    	  try {
	    		  StatusUpdate status = new StatusUpdate(message);
	    		  // The image bytes are staged in a fixed file in app storage because the status
	    		  // media is attached as a File. Any earlier copy is deleted first.
	    		  File f = new File(getFilesDir(),"twitter_screenshot.png");
	    		  if (f.exists()) f.delete();
	    		  f.createNewFile();
	    		  try {
	    			  FileOutputStream fos = openFileOutput("twitter_screenshot.png", MODE_PRIVATE);
	    			  try {
	    				  fos.write(image);
	    			  } finally {
	    				  fos.close();
	    			  }
	    		  } catch(Exception e) {
	    			  // A failed write is reported to Unity as an error, and no status is posted.
	    			  e.printStackTrace();
	    			  throw e;
	    		  }
	    		  // The file is deleted only after a successful post; if posting fails, it stays
	    		  // until the next call replaces it.
	    		  status.setMedia(f);
	    		  mTwitter.updateStatus(status);
	    		  f.delete();
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK, message);
	    	  } catch(Exception e) {
	    		  e.printStackTrace();
	    		  UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK, e.toString());
	    	  }
	      }
	    }).start();
    }

    /*
     * initialize the network info for the UUID requests.
     */
    public void uuidInit() {
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// Posted to the UI thread behind initPlugin's task when called after it, so
	    		// mLoginManager is already set.
	    		mLoginManager.initNetWorkInfo();
	      }
	    });
    }

    /*
     * request the UUID.
     */
    public void uuidResquest() {
	    this.runOnUiThread(new Runnable() {
	      public void run() {
	    		// The UUID result is reported by the login helper, not by this method.
	    		mLoginManager.getUuid();
	      }
	    });
    }
}
