package unnamed;

/**
 * The plug-in's settings: URLs, the Unity object and the callback names that the game's scripts
 * hand over through MainActivity's init methods.
 */
public class PluginConfig {
	/* UUID server, set by initPlugin */
	public static String INIT_URL;
	public static String REQUEST_URL;

	/* game server, set by initPlugin */
	public static String APP_ID;
	public static String DOMAIN;
	public static String TOP_URL;
	public static String TOP_SSL_URL;
	public static String PACKAGE_NAME;

	/* OAuth consumer of the game server's API */
	public static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
	public static final String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";

	/* Unity */
	public static String UNITY_OBJECT_NAME;
	public static String LOGIN_SUCCESS_CALLBACK;
	public static String LOGIN_ERROR_CALLBACK;

	/* memory alert */
	public static String UNITY_MEMORYALERT_OBJECT_NAME;
	public static String ALERT_LOW_MEMORY_CALLBACK;

	/* in app purchase */
	public static String PURCHASE_PRODUCTLIST_SUCCESS_CALLBACK;
	public static String PURCHASE_PRODUCTLIST_ERROR_CALLBACK;
	public static String PURCHASE_SUCCESS_CALLBACK;
	public static String PURCHASE_ERROR_CALLBACK;
	public static String PURCHASE_CONSUME_SUCCESS_CALLBACK;
	public static String PURCHASE_CONSUME_ERROR_CALLBACK;

	/* twitter */
	public static String TWITTER_AUTH_SUCCESS_CALLBACK;
	public static String TWITTER_AUTH_ERROR_CALLBACK;
	public static String TWITTER_UPDATESTATUS_SUCCESS_CALLBACK;
	public static String TWITTER_UPDATESTATUS_ERROR_CALLBACK;
	public static String TWITTER_UPDATESTATUSWITHIMG_SUCCESS_CALLBACK;
	public static String TWITTER_UPDATESTATUSWITHIMG_ERROR_CALLBACK;
	public static String TWITTER_CONSUMERKEY;
	public static String TWITTER_CONSUMERSECRET;

	/* LINE */
	public static String LINE_SENDMESSAGE_SUCCESS_CALLBACK;
	public static String LINE_SENDMEESAGE_ERROR_CALLBACK;
}
