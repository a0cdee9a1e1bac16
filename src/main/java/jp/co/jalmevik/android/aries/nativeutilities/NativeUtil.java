/*
 * Lets Unity C# code query the device and the app, and trigger small UI actions, through static
 * calls. Most calls resolve Unity's current activity through getUnityCurrentActivity and then use
 * its package manager or system services. Several lookups fall back to a neutral default (empty
 * string, 0 or false) when the exception they catch is thrown. Calls that touch the window, the
 * clipboard or dialogs post their work to the UI thread and return at once. Alert clicks and the
 * root check reply to Unity through the object and method names passed in.
 */
package jp.co.jalmevik.android.aries.nativeutilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Native C# 連携
 *
 */
public final class NativeUtil {
	
	/**
	 * アプリバージョン取得
	 * @return
	 */
	public static String getVersionName()
	{
		// Stays empty when the package lookup throws NameNotFoundException, so the caller gets ""
		// instead of an exception.
		final String defaultVer = "";
		String ret = defaultVer;
		
		try {
			// バージョン取得
			Activity activity = getUnityCurrentActivity();
			PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// 取得した値を返す
			ret = pkgInfo.versionName;
		}
		// 取得できない場合
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(NativeUtil.class.getSimpleName(), "failed to get version name");
		}
		
		return ret;
	}
	
	/**
	 * アプリバージョンコード取得
	 * @return
	 */
	public static int getVersionCode()
	{
		// 0 is returned when the package lookup fails, the same fallback that getVersionName uses.
		final int defaultCode = 0;
		int ret = defaultCode;
		
		try {
			// バージョン取得
			Activity activity = getUnityCurrentActivity();
			PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// 取得した値を返す
			ret = pkgInfo.versionCode;
		}
		// 取得できない場合
		catch (PackageManager.NameNotFoundException e)
		{
			Log.d(NativeUtil.class.getSimpleName(), "failed to get version code");
		}
		
		return ret;
	}
	
	/**
	 * パッケージネーム取得(com.companyname.app_name)
	 * @return
	 */
	public static String getApplicationPackageName()
	{
		// パッケージネーム取得
		return getUnityCurrentActivity().getPackageName();
	}
	
	/**
	 * ビルド時間を取得
	 * @return
	 */
	public static String getBuildTime()
	{
		// The build time is taken as the modification time of the classes.dex entry inside the
		// installed APK. Any exception, including one caused by a missing entry, leaves this empty
		// string.
		final String defaultValue = "";
		String ret = defaultValue;
		
		ZipFile zf = null;
		// The formatter uses the device's default time zone, so the same APK can give different
		// strings on devices set to different zones.
		try {
			// APK情報を取得
			Activity activity = getUnityCurrentActivity();
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
			// 取得したAPKパスからAPKにアクセス
			zf = new ZipFile(appInfo.sourceDir);
			// classes.dexエントリ取得
			ZipEntry ze = zf.getEntry("classes.dex");
			// dexの更新時間を取得
			long time = ze.getTime();
			// フォーマッタ実体化
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// フォーマット文字列に変換して返す
			ret = formatter.format(new Date(time));
		}
		catch (Exception e) {
			Log.d(NativeUtil.class.getSimpleName(), "failed to get build time");
		}
		finally{
			// Closing is attempted whether or not the read succeeded. A close failure is ignored,
			// so the formatted time or the default is still returned.
			try {
				// 閉じる
				if (zf != null) {
					zf.close();
				}
			} catch (IOException e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * ネットワーク接続状態を返す
	 * @return 
	 */
	public static int getNetworkStatus() {
		
		// Result codes: 0 means no connected network or a type not listed below, 1 means mobile
		// other than LTE, 2 means mobile LTE, 3 means Wi-Fi. Example: a connected mobile network
		// with subtype LTE goes into the inner switch and yields 2.
		int statusCode = 0;
		
		// ConectivityManagerを取得
		ConnectivityManager manager = (ConnectivityManager) getUnityCurrentActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
		// ネットワークに接続されていないか
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
				// For every mobile type, only the radio subtype decides between LTE (2) and any
				// other subtype (1).
				switch (info.getSubtype())
				{
					case TelephonyManager.NETWORK_TYPE_LTE:
						statusCode = 2;
						break;
					default:
						statusCode = 1;
						break;
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				statusCode = 3;
				break;
			}
		}
		
		return statusCode;
	}
	
	/*
	 * アプリ含めた全体の使用メモリサイズを取得
	 * @return	メモリサイズ(KB)
	 */
	public static long getUsedMemorySize() {

		// Measures this process's Java heap, not device RAM: allocated heap minus its free part,
		// in KB. Example: total 67108864 bytes and free 16777216 bytes give 50331648 / 1024 =
		// 49152 KB.
		Runtime info = Runtime.getRuntime();
		
		// 全体のメモリサイズ
		long totalSize = info.totalMemory();
		// 空きメモリサイズ
		long freeSize = info.freeMemory();
		// 使用メモリサイズ
		return (totalSize - freeSize) / 1024L;
	}
	
	/**
	 * 端末メモリサイズを取得
	 * @return	メモリサイズ(KB)
	 */
	public static long getSystemMemorySize() {

		// システムのメモリサイズ
		long systemSize = 0L;
		
		// Android4.1以降
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// On API 16 and later, the total comes from MemoryInfo.totalMem, which is in bytes and
			// is divided by 1024 below.
			Activity activity = getUnityCurrentActivity();
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memInfo);
			
			systemSize = memInfo.totalMem / 1024L;	
		}
		// それ以外
		else
		{
			// BufferedReader
			BufferedReader br = null;
			Process p = null;
			// Older devices read /proc/meminfo instead. Its MemTotal value is already in kB, so no
			// division is applied. Example: "MemTotal:  1024000 kB" has every non-digit stripped,
			// leaving "1024000".
			try {
				// コマンド取得
				p = Runtime.getRuntime().exec("cat /proc/meminfo");
				// MemTotalを検索
				String line = null;
				// BufferedReader実体化
				br = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
				// 1行ずつ
				while ((line = br.readLine()) != null) {
					// MemTotalを見つけたら
					if (line.contains("MemTotal:")) {
						// 数値以外を排除
						line = line.replaceAll("\\D+", "");
						// 返還して抜ける
						systemSize = Long.parseLong(line);
						// Only the first line containing MemTotal is used; if no such line is
						// found, the size stays 0.
						break;
					}
				}
			} catch (IOException e) {
				// When the command or the read fails with IOException, 0 is returned.
				Log.d(NativeUtil.class.getSimpleName(), "failed to get system memory");
			} finally {
				// The reader and the process are released on every path out of the try; a close
				// error is ignored.
				try {
					if (br != null) br.close();
				} catch (IOException e) {
				}
				if (p != null) p.destroy();
			}
		}

		return systemSize;
	}
	
	/**
	 * 空きストレージ容量を取得
	 * @return 空き容量(KB)
	 */
	public static long getFreeStorageSize() {
		
		// Reports free external storage in KB, but only when the storage is mounted read-write or
		// read-only; any other state returns 0.
		String status = Environment.getExternalStorageState();
		// サイズ
		long size = 0L;
		
		// ストレージ確認できる状態なら
		if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
		{
			// ストレージディレクトリへのパスを取得
			String path = Environment.getExternalStorageDirectory().getPath();
			// ストレージ容量を計算して空き容量を取得
			size = getAvailableStorageSize(path) / 1024L;
		}
		return size;
	}
	
	/**
	 * クリップボードにコピー
	 * @param text コピーする文字列
	 */
	public static void setClipBoard(final String text) {
		// Unity使用時は各種Componetを取得できないのでここでUnityActivityを保持
		final Activity activity = getUnityCurrentActivity();
		
		// UIスレッド上で処理
		activity.runOnUiThread(new Runnable() {
			// The copy happens later on the UI thread, so setClipBoard returns before it
			// completes.
			public void run() {
				// バージョンにより使い分け
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// API11以上（Android3.0以上）
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					// API 11 and later use ClipData with the fixed label "Clip"; older versions
					// fall back to the text ClipboardManager.
					android.content.ClipData clip = android.content.ClipData.newPlainText("Clip", text);
					clipboard.setPrimaryClip(clip);
				}
				else
				{
					// それ未満
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				}
			}
		});
	}
	
	/**
	 * スリープ抑止
	 * @param flag	スリープ抑止するか
	 */
	public static void setSleepModeDisabled(final boolean flag) {
		// Unity使用時は各種Componetを取得できないのでここでUnityActivityを保持
		final Activity activity = getUnityCurrentActivity();
		// UIスレッド上で処理
		activity.runOnUiThread(new Runnable() {
			// Runs on the UI thread, which owns the activity's window. true adds
			// FLAG_KEEP_SCREEN_ON and false clears it.
			public void run() {
				// フラグがたっていたら
				if (flag) {
					// スクリーンオン維持
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				// フラグがたっていなかったら
				else {
					// スクリーンオン維持を解除
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	/**
	 * ネットワークの接続状態を取得
	 * @return 
	 */
	public static boolean isNetworkConnected() {
		
		// Unlike getNetworkStatus, this only checks that some active network is connected,
		// whatever its type.
		boolean flag = false;
		
		// ConectivityManagerを取得
		ConnectivityManager manager = (ConnectivityManager) getUnityCurrentActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
		// ネットワークに接続されていないか
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			flag = info.isConnected();
		}
		
		return flag;
	}
	
	/**
	 * アプリケーションがインストールされているかの判定を行う
	 * @param packageName パッケージネーム
	 * @return インストールされているか
	 */
	public static boolean isAppInstalled(String packageName) {
		
		// 返す値のデフォルト値
		boolean ret = false;
		
		try {
			// パッケージネームからApplicationInfoを取得
			Activity activity = getUnityCurrentActivity();
			// Only a thrown NameNotFoundException marks the package as absent; the returned info
			// is not used.
			activity.getPackageManager().getApplicationInfo(packageName, 0);
			// ここまで来たらインストールされている
			ret = true;
		}
		// ない場合は例外が出る
		catch (PackageManager.NameNotFoundException e) {
		}
		
		return ret;
	}
	
	/**
	 * マナーモードかどうかを判定する
	 * @return マナーモードか
	 */
	public static boolean isMannerMode() {
		
		// 返す値のデフォルト値
		boolean ret = false;
		
		// オーディオマネージャを取得
		AudioManager audio = (AudioManager)getUnityCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
		// 着信モードを取得
		int mode = audio.getRingerMode();
		// マナーモードまたはサイレント
		if (mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_SILENT) {
			// Both vibrate and silent ringer modes count as manner mode; any other mode returns
			// false.
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * ルート化されているかどうかを判定する
	 */
	public static void isRooted(final String objectName, final String methodName) {

		// Unity使用時は各種Componetを取得できないのでここでUnityActivityを保持
		final Activity activity = getUnityCurrentActivity();
		// RootChecker
		final RootChecker rootChecker = new RootChecker(activity);
		
		// Returns nothing itself. The Unity object and method names are handed to
		// RootChecker.asyncRootCheck on a checker bound to the current activity.
		rootChecker.asyncRootCheck(objectName, methodName);
	}
	
	/**
	 * アラートの表示
	 * @param title タイトル
	 * @param message メッセージ
	 * @param button ボタン
	 */
	public static void showAlert(String title, String message, String button, final String objectName, final String methodName) {
		
		// Unity使用時は各種Componetを取得できないのでここでUnityActivityを保持
		final Activity activity = getUnityCurrentActivity();
		// ダイアログビルダーの生成
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		// title
		alertDialogBuilder.setTitle(title);
		// message
		alertDialogBuilder.setMessage(message);
		// ダイアログをキャンセル不可にする
		alertDialogBuilder.setCancelable(false);
		// OKボタン
		alertDialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
			// ボタンが押されたら呼ばれる
			public void onClick(DialogInterface dialog, int which)
			{
				// Unityに処理を委譲
				UnityPlayer.UnitySendMessage(objectName, methodName, "showAlert");
			}
		});
		
		// UIスレッド上で処理
		activity.runOnUiThread(new Runnable() {
			// The builder is configured on the calling thread, but the dialog is created and shown
			// on the UI thread. Because it is not cancelable, the back key does not close it. Its
			// one button sends "showAlert" to the given Unity object and method.
			public void run() {
				// ダイアログの生成
				AlertDialog alertDialog = alertDialogBuilder.create();
				// ダイアログの表示
				alertDialog.show();
			}
		});		
	}
	
	/**
	 * UnityのCurrentActivityを取得
	 * @return
	 */
	private static Activity getUnityCurrentActivity()
	{
		// Used by most public methods here; getUsedMemorySize and getFreeStorageSize do not call
		// it.
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * 対象ディレクトリの空きストレージ容量を取得
	 * @param path	ディレクトリ
	 * @return	容量
	 */
	 @SuppressWarnings("deprecation")
	 private static long getAvailableStorageSize(String path) {

		 	// StatFs
			StatFs statFs = new StatFs(path);

			// 空き容量
			long size = 0L;
			// APIレベルによって取得方法が変わる
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
				// 空き容量を取得
				size = statFs.getAvailableBytes();
				
			} else {

				// ブロック数を取得
				long availableBlockSize = statFs.getAvailableBlocks();
				// ブロックサイズを取得
				long bytePerBlockSize = statFs.getBlockSize();
				// サイズを算出
				size = bytePerBlockSize * availableBlockSize;
			}

			// Returns bytes, which getFreeStorageSize divides by 1024. Before API 18 the value is
			// computed in long from per-block values, e.g. 1000 free blocks × 4096 bytes = 4096000
			// bytes.
			return size;
	}
}
