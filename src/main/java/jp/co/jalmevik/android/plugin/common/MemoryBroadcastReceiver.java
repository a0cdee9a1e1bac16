package jp.co.jalmevik.android.plugin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import unnamed.Logger;
import unnamed.PluginConfig;

/**
 * Storage broadcasts: low storage is sent to the memory-alert object and callback that
 * initMemoryWarningPlugin set; the others are only logged.
 */
public class MemoryBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(this, "onReceive " + intent.getAction());
		if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
			UnityPlayer.UnitySendMessage(PluginConfig.UNITY_MEMORYALERT_OBJECT_NAME, PluginConfig.ALERT_LOW_MEMORY_CALLBACK, "Android Low Storage!!");
		}
	}
}
