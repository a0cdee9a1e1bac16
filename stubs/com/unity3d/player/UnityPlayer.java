package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (Unity is the host and is not rebuilt). It keeps the current
 * activity and logs every message sent to the game's scripts under the tag "Unity".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
