/*
 * Shows the in-app purchase error dialogs through one shared instance. Each dialog is a
 * non-cancelable AlertDialog whose buttons do one of three things: send an error string to a Unity
 * object, retry a step through the PurchaseManager passed in, or restart the app through
 * MainActivity. Every show method first asks isDialogBlocked, so a new dialog is dropped while the
 * activity is paused or while another dialog is still showing. The server-error dialogs for
 * payload fetch, payload check and effect application share one retryCount. Each Retry raises it
 * and Close resets it to zero; once it reaches 4, the next such dialog offers Restart instead of
 * Retry.
 */
package jp.co.jalmevik.android.plugin.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.plugin.activity.MainActivity;
import jp.co.jalmevik.crosssummoner.R;

import unnamed.Logger;
import unnamed.PluginConfig;
import unnamed.Purchase;
import unnamed.PurchaseManager;
import unnamed.ServerApi;

public class DialogView {

	/**
	 * Created lazily in getInstance and never replaced, so the Context of the first caller is the
	 * one every later dialog is built with.
	 */
	private static DialogView instance = null;
	private Context context = null;
	/**
	 * The last dialog shown, kept so isDialogBlocked can refuse a second dialog while this one is
	 * still on screen.
	 */
	private AlertDialog dialog;
	/**
	 * Counts consecutive Retry presses across the three server-error dialogs. Example: starting at
	 * 0, four Retry presses that each fail again leave it at 4, so the fifth failure shows the
	 * restart message and a Restart button.
	 */
	private int retryCount = 0;
	
	private DialogView(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so two threads calling at once cannot create two instances; the context
	 * argument is ignored after the first call.
	 */
	public static synchronized DialogView getInstance(Context context) {

		if (instance == null) {
			instance = new DialogView(context);
		} 

		return instance;
	}
	
	/**
	 * アイテム適用エラー発生時に表示されるダイアログ
	 */
	public void showApplyEffectErrorDialog(final PurchaseManager manager,final Object data){
		// When blocked, the request is simply dropped, not queued for later.
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_server_error_title);
			// At 4 or more retries the restart message is shown, and the positive button below
			// switches to Restart using the same threshold, so message and button always agree.
			if(retryCount >= 4){
				builder.setMessage(R.string.purchase_server_restart_message);
			}
			else{
				builder.setMessage(R.string.applyEffect_error_message);
			}
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Closing ends the retry sequence, so the next server error starts
							// counting from zero again.
							retryCount = 0;
							dialog.dismiss();
							UnityPlayer.UnitySendMessage(
									PluginConfig.UNITY_OBJECT_NAME,
									PluginConfig.PURCHASE_ERROR_CALLBACK,
									"applyeffect error");
						}
					});
			if(retryCount >= 4){
				// The Restart path leaves retryCount unchanged and reports the error to Unity
				// before calling restartApp; the cast requires the stored context to be a
				// MainActivity.
				builder.setPositiveButton(R.string.app_restart, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UnityPlayer.UnitySendMessage(
								PluginConfig.UNITY_OBJECT_NAME,
								PluginConfig.PURCHASE_ERROR_CALLBACK,
								"applyeffect error");
						((MainActivity) context).restartApp();
					}
				});
			}
			else{
			builder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							retryCount++;
							dialog.dismiss();
							// data must be the ServerApi.Response from the failed apply-effect
							// message; its purchase goes back through the payload-to-SKU check and
							// on to the server again.
							ServerApi.Response response = (ServerApi.Response) data;
							manager.continueApplyEffectToServer(response
									.getPurchase());
						}
					});
			}
			// Non-cancelable, so the back key or an outside tap cannot dismiss it; the dialog
			// closes only through a button, which means one of the listeners always runs.
			builder.setCancelable(false);
			// Stored so isDialogBlocked can see that this dialog is showing.
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			// Any exception while building or showing is only logged; the caller is not told and
			// no Unity callback is sent.
			Logger.e(this, "showApplyEffectErrorDialog Exception : " + e.getMessage());
		}
	
	}
	
	/**
	 * 端末が課金アイテムをサポートしていない場合に表示されるダイアログ
	 */
	public void showBillingSupportedDialog(){
		if (isDialogBlocked()) return;
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.billing_not_supported_message);
			// The only button here; it reports "not billing supported" to Unity, which is the sole
			// signal of this case to the game.
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							UnityPlayer.UnitySendMessage(
									PluginConfig.UNITY_OBJECT_NAME,
									PluginConfig.PURCHASE_ERROR_CALLBACK,
									"not billing supported");
						}
					});
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showBillingSupportedDialog Exception : " + e.getMessage());
		}
	}
	
	/**
	 * googleが所持確認からのエラー返却時に表示されるダイアログ
	 */
	public void showBuyOwnedErrorDialog(final PurchaseManager manager,boolean containsBuyOwned){
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_google_error_title);
			builder.setMessage(R.string.buyOwned_error_message);
			// Close only dismisses. PurchaseListener has already sent its own Unity message before
			// this dialog is shown.
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			// Retry is offered only for the already-owned case; it re-runs processOwnedItems so
			// owned, unconsumed items go through the server apply step again.
			if(containsBuyOwned){
				builder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								manager.processOwnedItems();
							}
						});
			}
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showBuyOwnedErrorDialog Exception : " + e.getMessage());
		}
	}
	
	/**
	 * サーバーのペイロードチェックがNGの時に表示されるダイアログ
	 */
	public void showCheckPayloadErrorDialog(final PurchaseManager manager){
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_server_error_title);
			if(retryCount >= 4){
				builder.setMessage(R.string.purchase_server_restart_message);
			}
			else{
				builder.setMessage(R.string.checkPayload_error_message);
			}
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Unlike the other two server-error dialogs, closing this one sends no
							// Unity callback.
							retryCount = 0;
							dialog.dismiss();
						}
					});
			if(retryCount >= 4){
				builder.setPositiveButton(R.string.app_restart, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MainActivity)context).restartApp();
					}
				});
			}
			else{
			builder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							retryCount++;
							dialog.dismiss();
							// Retry re-submits every owned item rather than only the one that
							// failed the check.
							manager.processOwnedItems();
						}
					});
			}
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showCheckPayloadErrorDialog Exception : " + e.getMessage());
		}
	}
	
	/**
	 * 消費処理失敗時に表示されるダイアログ
	 */
	public void showConsumeErrorDialog(final PurchaseManager manager,final Purchase purchase){
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.consume_google_error_title);
			builder.setMessage(R.string.consume_google_error_message);
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			// Retry asks for consumption of the same purchase again; this dialog has no retry
			// limit and does not touch retryCount.
			builder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							manager.mainConsumeAsync(purchase);
						}
					});
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showConsumeErrorDialog Exception : " + e.getMessage());
		}
	}
	
	/**
	 * サーバーからペイロードを取得できなかった時に表示されるダイアログ
	 */
	public void showGetPayloadErrorDialog(final PurchaseManager manager){
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_server_error_title);
			if(retryCount >= 4){
				builder.setMessage(R.string.purchase_server_restart_message);
			}
			else{
				builder.setMessage(R.string.network_error_message);
			}
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							retryCount = 0;
							dialog.dismiss();
							// Reports the payload failure so the Unity side can leave its purchase
							// state; no purchase flow was started.
							UnityPlayer.UnitySendMessage(
									PluginConfig.UNITY_OBJECT_NAME,
									PluginConfig.PURCHASE_ERROR_CALLBACK,
									"payload error");
						}
					});
			if(retryCount >= 4){
				
				builder.setPositiveButton(R.string.app_restart, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UnityPlayer.UnitySendMessage(
								PluginConfig.UNITY_OBJECT_NAME,
								PluginConfig.PURCHASE_ERROR_CALLBACK,
								"payload error");
						((MainActivity) context).restartApp();
					}
				});
			}
			else{
				builder.setPositiveButton(R.string.checkPayload_error_retry_button_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								retryCount++;
								dialog.dismiss();
								// Retry fetches a new payload; on success the handler's payload
								// message continues into launchPurchaseFlow with the productId
								// stored earlier.
								manager.getmAppServerRequest().getPayloadFromServer();
							}
						});
			}
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showGetPayloadErrorDialog Exception : " + e.getMessage());
		}
	}
	
	/**
	 * アイテム購入時、googleからエラーが返ってきた場合に表示されるダイアログ
	 */
	public void showPurchaseExceptionErrorDialog(){
		if (isDialogBlocked()) return;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.purchase_google_error_title);
			builder.setMessage(R.string.purchase_error_message);
			// Close is the only button, so this error offers no retry.
			builder.setNegativeButton(R.string.purchase_error_close_button_title,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							UnityPlayer.UnitySendMessage(
									PluginConfig.UNITY_OBJECT_NAME,
									PluginConfig.PURCHASE_ERROR_CALLBACK,
									"purchase　exception error");
						}
					});
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Logger.e(this, "showPurchaseExceptionErrorDialog Exception : " + e.getMessage());
		}
	}
	
	// pause中かどうかを返します.
	private final boolean isDialogBlocked() {
		// 既にダイアログが表示されている場合もtrueとする
		if(dialog != null && dialog.isShowing()) return true;
		// Otherwise the activity's static pause flag decides; while it is set, every show method
		// returns without showing anything.
		return MainActivity.mIsOnPause;
	}

	/**
	 * These static accessors take the instance as an argument; setRetryCount lets other code reset
	 * or preset the shared retry counter.
	 */
	public static Context getContext(DialogView dialogView) {
		return dialogView.context;
	}

	public static void setRetryCount(DialogView dialogView, int i) {
		dialogView.retryCount = i;
	}

	public static int getRetryCount(DialogView dialogView) {
		return dialogView.retryCount;
	}

}
