/*
 * Stand-in for the app's native Qt side (C++ code not in this project), as a Robolectric shadow
 * set in robolectric.properties: it receives MainActivity's two native calls and logs each.
 */
package com.galderex.squcontrol.natives;

import android.util.Log;

import com.galderex.squcontrol.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NativeSide extends ShadowActivity
{
	public static final String TAG = "NativeSide";
	
	@Implementation
	protected void wifiNetworkName(String wifiName)
	{
		Log.i(TAG, "wifiNetworkName " + wifiName);
	}
	
	@Implementation
	protected void appPaused(boolean paused)
	{
		Log.i(TAG, "appPaused " + paused);
	}
}
