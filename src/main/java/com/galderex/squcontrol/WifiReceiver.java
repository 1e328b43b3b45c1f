/*
 * Turns network-state broadcasts into a network name string and hands it to
 * MainActivity.refreshWifiNetworkName. The name is the broadcast's extra info when a wifi network
 * is connected, otherwise "Not Connected".
 */
package com.galderex.squcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver
{
	private MainActivity mMainActivity=null;
	
	public WifiReceiver(MainActivity _mainActivity)
	{
		mMainActivity = _mainActivity;
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		
		// Stays "Not Connected" unless the broadcast reports a connected wifi network.
		String netName = "Not Connected";
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if ( networkInfo != null) {
			if (networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					netName = networkInfo.getExtraInfo();
					// A null name becomes an empty string, so refreshWifiNetworkName never
					// receives null.
					if (netName == null  || netName == "") {
						netName = "";
					}
				}
			}
		}
		
		// Runs for every broadcast, disconnects included, so the cached name is overwritten each
		// time.
		mMainActivity.refreshWifiNetworkName(netName);
	}
}
