package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's UnityPlayerNativeActivity: a plain Activity that makes itself the
 * current activity, as Unity's player does when it starts.
 */
public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
