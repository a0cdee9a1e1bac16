/*
 * Drives device login: createUuid first starts a root check, then either logs in with the stored
 * UUID and tracking ID or requests INIT_URL. getUuid sends two values: SHA-1 hashes of five device
 * identifiers joined together, and a JSON of a public key and signature encrypted with an RSA key
 * read from the app file public.der. Failures reach Unity through UnitySendMessage with
 * step-specific error codes, and sendloginInfo reports success as a comma-joined record. context
 * is static, so the most recent constructor call sets it for the static key helpers.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.co.jalmevik.android.plugin.net.HttpRequest;

import org.json.JSONObject;

public class LoginHelper {

    /**
     * Static so the static key-loading methods can open files; each constructor call replaces it
     * for every instance.
     */
    private static Context context;

    /**
     * Created lazily by getDeviceInfo, but buildDeviceIdentifier reads the field directly, so
     * createUuid's no-UUID branch must run before getUuid.
     */
    private DeviceInfo deviceInfo;

    private HttpRequest request;

    /**
     * Nonce passed to RegistrationClient.regist when value2 is built; nothing in this class
     * assigns it.
     */
    public static String mNonce = null;

    /** 公開鍵ファイル */
    public static final String PUBLIC_KEY_FILE = "public.der";

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     * @param request
     *            HTTPレクエストクラスのインスタンス
     */
    public LoginHelper(Context context, HttpRequest request) {
        LoginHelper.context = context;
        this.request = request;
    }

    /**
     * 呼び出し元：createUuid<br/>
     * 端末のUUIDとトラッキングIDが取得済みかをチェックします<br/>
     *
     * @return ステータスコード（0:取得済み、1:未取得）
     */
    private final int getLoginCheckResult() {
        // Returns 1 when either the UUID or the tracking ID is an empty string, and 0 only when
        // both are present.
        String uuid = DeviceUuid.getUUID(LoginHelper.context);
        if (uuid.equals("") || TrackingIdHelper.getTrackingId(LoginHelper.context).equals("")) {
            return 1;
        }
        return 0;
    }

    /**
     * ハッシュ値を計算します<br/>
     *
     * @param value
     *            入力文字列
     * @return ハッシュ値文字列
     */
    private final String hashString(String value) {
        // Fixed placeholder returned for empty input or a digest failure, so a missing identifier
        // still contributes a segment.
        String result = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@";
        if (TextUtils.isEmpty(value)) {
            Logger.d(this, "value is empty");
            return result;
        }
        // The value is prefixed with a fixed key before hashing, so the result differs from a
        // plain SHA-1 of the value.
        String key = "3102@diuuekop";
        String origString = key + value;
        StringBuffer tmpBuf = new StringBuffer();
        try {
            MessageDigest mda = MessageDigest.getInstance("SHA-1");
            mda.reset();
            // getBytes uses the platform default charset.
            mda.update(origString.getBytes());
            byte[] hash = mda.digest();

            int length = hash.length;
            for (int i = 0; i < length; i++) {
                // Each of the 20 digest bytes becomes two lowercase hex digits, with a negative
                // Byte formatted as unsigned (-1 gives "ff"), giving 40 characters.
                tmpBuf.append(String.format("%02x", hash[i]));
            }
        } catch (Exception e) {
            Logger.d(this, "getHash Exception" + e);
            return result;
        }

        result = tmpBuf.toString();
        return result;
    }

    /**
     * Base64エンコード
     *
     * @param data
     *            バイトアレイ
     * @return 変換後文字列
     */
    private final String encodeBase64(byte[] data) {
        // DEFAULT wraps the output with newlines, which the URL encoding in getUuid then escapes.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * 端末情報を取得するインスタンスを返す（未生成なら生成する）<br/>
     * 呼び出し元：createUuid<br/>
     *
     * @return DeviceInfoインスタンス
     */
    private final DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context);
        }
        return deviceInfo;
    }

    /**
     * 端末情報のハッシュ値を連結した文字列を生成します<br/>
     * 呼び出し元：getUuid<br/>
     *
     * @return 連結したハッシュ値文字列
     */
    private final String buildDeviceIdentifier() {
        // Segments are joined in the fixed order Android ID, IMSI, IMEI, MAC address, root flag;
        // with all five present the result is 200 hex characters, and reordering them changes the
        // identifier the server receives.
        String uuid1 = hashString(deviceInfo.getAndroidId());
        String uuid2 = hashString(deviceInfo.getIMSI());
        String uuid3 = hashString(deviceInfo.getIMEI());
        String uuid4 = hashString(deviceInfo.getMacAdress());
        String uuid5 = hashString(deviceInfo.getIsRooted());

        StringBuilder sb = new StringBuilder();
        sb.append(uuid1).append(uuid2).append(uuid3).append(uuid4).append(uuid5);
        String value1 = sb.toString();
        Logger.d(this, "value1 : " + value1);

        return value1;
    }

    /**
     * 公開鍵と署名をJSONにまとめ、公開鍵で暗号化してBase64で返す<br/>
     * 呼び出し元：getUuid<br/>
     *
     * @return 暗号化した登録情報。失敗した場合は空文字
     */
    private final String buildRegistrationPayload() {
        try {
            JSONObject root = new JSONObject();
            RegistrationClient client = new RegistrationClient(context);
            // Uses whatever nonce is stored in the static field at call time.
            String nonce = mNonce;
            String signature = client.regist(nonce);

            root.put("p", client.getBase64PublicKey());
            root.put("s", signature);

            // RSA with PKCS#1 padding limits the plaintext to the key size in bytes minus 11;
            // longer JSON makes encryption fail, and this method then returns an empty string.
            byte[] encrypted = encryptWithPublicKey(Cipher.ENCRYPT_MODE,
                    root.toString().getBytes());
            if (encrypted != null) {
                return encodeBase64(encrypted);
            }
        } catch (Exception e) {
            Logger.d(this, "getValue2\ufffd\ufffd\ufffdException : " + e.getMessage());
            return "";
        }
        return "";
    }

    /** 公開鍵で暗号化・復号を行う
     * @param cipherMode 暗号化データの場合 {@link Cipher#ENCRYPT_MODE}、平文データの場合 {@link Cipher#DECRYPT_MODE}
     * @param data 暗号化・復号を行うデータ
     * @return 暗号化・復号後のデータ。暗号化、復号に失敗した場合は null を返す
     */
    public static byte[] encryptWithPublicKey(int cipherMode, byte[] data) {
        byte[] cipherData = null;
        try {
            // cipherMode selects encryption or decryption with the same public key; any failure,
            // including a null key from readRSAPublicKey, is logged and yields null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(cipherMode, readRSAPublicKey());
            cipherData = cipher.doFinal(data);
        } catch (Exception e) {
            Logger.e(LoginHelper.class,
                    "encryptWithPublicKey Exception : " + e.getMessage());
        }
        return cipherData;
    }

    /** バイナリファイルをロードする
     * @return ファイルの内容が格納されたバイト配列。ファイルのロードに失敗した場合は null を返す
     */
    public static byte[] loadBinaryFile() {
        byte[] data = null;
        FileInputStream in;
        try {
            in = context.openFileInput(PUBLIC_KEY_FILE);
            // available() on the freshly opened file is taken as its length, and a single read
            // fills the array.
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (Exception e) {
            Logger.d(LoginHelper.class,
                    "loadBinaryFile Exception : " + e.getMessage());
        }
        return data;
    }

    /** 公開鍵ファイルからRSA公開鍵を読み込む
     * @return 公開鍵。読み込みに失敗した場合は null を返す
     */
    public static PublicKey readRSAPublicKey() {
        PublicKey key = null;
        try{
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // A null from loadBinaryFile makes the key spec constructor throw, so a missing
            // public.der ends as a null key.
            X509EncodedKeySpec keyspec = new X509EncodedKeySpec(loadBinaryFile());
            key = factory.generatePublic(keyspec);
        } catch(Exception e){
            Logger.e(LoginHelper.class, "readRSAPrivateKey Exception : " + e.getMessage());
        }
        return key;
    }

    /**
     * UUIDを生成するです<br/>
     * UUIDとトラッキングIDが取得済みならログインし、未取得なら初期化通信を行う<br/>
     */
    public void createUuid() {
    	/* rootのチェックと必要に応じたアプリのダウンロード */
    	RootCheckDownloader checker = new RootCheckDownloader(LoginHelper.context);
    	// The root check is started before, and independent of, the login check below.
    	checker.asyncRootCheckAndDownAppIfNecessary();

        int checkresult = getLoginCheckResult();
        Logger.d(this, "checkResult : " + checkresult);
        // 0 means both IDs exist, so the server login runs; otherwise deviceInfo is created here
        // (getUuid relies on it) and INIT_URL is requested.
        if (checkresult == 0) {
            login();
        } else {
            deviceInfo = this.getDeviceInfo();
            initNetWorkInfo();
        }
    }

    /**
     * REQUEST_URLへGETで端末情報と登録情報を渡す<br/>
     */
    public void getUuid() {
        Logger.d(this, "getUuid");
        // URLリクエスト文字列取得
        try {
            // Reads the version name of PluginConfig.PACKAGE_NAME rather than the context's own
            // package; a missing package lands in the catch and reports error 2.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    PluginConfig.PACKAGE_NAME,
                    PackageManager.GET_META_DATA);
            String value1 = this.buildDeviceIdentifier();
            String value2 = this.buildRegistrationPayload();
            // value2 is sent even when it is empty after a registration failure.
            value1 = URLEncoder.encode(value1, "UTF-8");
            value2 = URLEncoder.encode(value2, "UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append(PluginConfig.REQUEST_URL);
            sb.append("/?app_id=").append(PluginConfig.APP_ID);
            sb.append("&ver=").append(pInfo.versionName);
            sb.append("&value1=").append(value1);
            sb.append("&value2=").append(value2);
            // ＵＲＬのgetリクエスト実行
            request.getForUuid(sb.toString(), false);
        } catch (Exception e) {
            Logger.d(this, "getUuid Exception : " + e.toString());
            // The error codes identify the failing step: 1 init request, 2 getUuid, 4 login, 8
            // sendloginInfo.
            UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LOGIN_ERROR_CALLBACK, "2");
        }
    }

    /**
     * 呼び出し元：createUuid<br/>
     * INIT_URLへGETアクセスを行う<br/>
     */
    public void initNetWorkInfo() {
        try {
            request.getForUuid(PluginConfig.INIT_URL, true);
        } catch (Exception e) {
            Logger.d(this, "initNetWorkInfo Exception : " + e.getMessage());
            UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LOGIN_ERROR_CALLBACK, "1");
        }
    }

    /**
     * 呼び出し元：createUuid<br/>
     * login/registerに暗号化uuid、バージョン、トラッキングIDを渡す<br/>
     *
     * これはUUIDが作成済みである場合に呼び出され、uuidの暗号化をします<br/>
     */
    public void login() {
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(PluginConfig.PACKAGE_NAME,
                            PackageManager.GET_META_DATA);

            String socialId = DeviceUuid.getEncryptUUID(context);
            socialId = URLEncoder.encode(socialId, "UTF-8");
            Logger.d(this, "ENCRYPTED UUID : " + socialId);

            String trackingId = TrackingIdHelper.getTrackingId(context);
            Logger.d(this, "Got getTrackingId : " + trackingId);

            String urlPara = "login/register";
            // Encoding turns the slash into %2F, so urlpara is sent as "login%2Fregister".
            urlPara = URLEncoder.encode(urlPara, "UTF-8");

            StringBuilder url = new StringBuilder();
            url.append(PluginConfig.TOP_URL);
            // social_id here is the encrypted UUID, not the plain one sent to Unity by
            // sendloginInfo.
            url.append("/login/register/?social_id=").append(socialId);
            url.append("&urlpara=").append(urlPara);
            url.append("&app_version=")
                    .append(pInfo.versionName);
            url.append("&adid=").append(trackingId);

            Logger.d(this, "url : " + url.toString());
            request.postForLogin(url.toString());

        } catch (Exception e) {
            Logger.d(this, "Exception " + e.getMessage());
            UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LOGIN_ERROR_CALLBACK, "4");
        }
    }

    /**
     * uuid、暗号化uuid、urlpara、バージョン、トラッキングIDをUnityに送信する<br/>
     */
    public void sendloginInfo() {
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(PluginConfig.PACKAGE_NAME,
                            PackageManager.GET_META_DATA);

            String uuid = DeviceUuid.getUUID(context);

            String socialId = DeviceUuid.getEncryptUUID(context);
            socialId = URLEncoder.encode(socialId, "UTF-8");
            Logger.d(this, "ENCRYPTED UUID : " + socialId);

            String trackingId = TrackingIdHelper.getTrackingId(context);
            Logger.d(this, "Got getTrackingId : " + trackingId);

            String urlPara = "login/register";
            urlPara = URLEncoder.encode(urlPara, "UTF-8");

            StringBuilder sb = new StringBuilder();
            // Fields are joined with commas in the fixed order uuid, encrypted UUID, urlpara,
            // version, tracking ID; the encrypted UUID is URL-encoded, but a comma in the plain
            // UUID or tracking ID would shift the fields the receiver splits.
            sb.append(uuid).append(",");
            sb.append(socialId).append(",");
            sb.append(urlPara).append(",");
            sb.append(pInfo.versionName).append(",");
            sb.append(trackingId);

            // unityへLOGIN_SUCCESS_CALLBACKを呼ぶ
            UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME,
                    PluginConfig.LOGIN_SUCCESS_CALLBACK, sb.toString());

        } catch (Exception e) {
            Logger.d(this, "Exception " + e.getMessage());
            // エラーを返す
            UnityPlayer.UnitySendMessage(PluginConfig.UNITY_OBJECT_NAME, PluginConfig.LOGIN_ERROR_CALLBACK, "8");
        }
    }

}
