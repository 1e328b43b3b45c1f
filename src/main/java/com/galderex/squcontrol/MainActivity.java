/*
 * Keeps the device awake and on wifi while the activity lives, tracks the current wifi network
 * name, and offers static helpers for a help web page overlay, file sharing, the device name and
 * display cutout insets. The constructor stores the instance in a static field, and every static
 * helper goes through it. WifiReceiver pushes each network name into refreshWifiNetworkName, which
 * caches it. The name and pause state reach the native methods only after notifyMainActivityReady
 * has set the ready flag. onCreate clears that flag, acquires the locks and registers listeners,
 * and onDestroy releases and unregisters them.
 */
package com.galderex.squcontrol;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
	
	/**
	 * Set by the constructor. Every static helper dereferences it, so an activity must already
	 * have been constructed before any of them is called.
	 */
	private static MainActivity mInstance = null;
	private WebView mConnectionHelpWebView = null;
	/**
	 * Static and shared by all calls. Once set to true it stays true until onCreate clears it
	 * again.
	 */
	private static boolean mMainActivityReady = false;
	/**
	 * Holds the name from the last wifi broadcast, starting as an empty string. It is updated even
	 * before the ready flag is set, so getWifiNetworkName can return it at any time.
	 */
	private static String mWifiNameCache="";
	/**
	 * Built in the constructor, registered in onCreate and unregistered in onDestroy.
	 */
	private WifiReceiver mWifiReceiver = null;
	private ConnectivityManager.NetworkCallback mNetworkCallback = null;
	
	//Power manager wakelock
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * Acquired in onCreate and released in onDestroy, like the wake lock above it.
	 */
	private WifiManager.WifiLock mWifiLock = null;
	
	public MainActivity()
	{
		
		super();
		mInstance = this;
		mWifiReceiver = new WifiReceiver(this);
	}
	
	/**
	 * Implemented outside Java. This class calls both methods only while mMainActivityReady is
	 * true.
	 */
	native void wifiNetworkName(String wifiName);
	native void appPaused(boolean paused);
	
	///////// Android Override Functions /////////
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Call parent method
		super.onCreate(savedInstanceState);
		//Bind the process to each wifi network as it becomes available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final ConnectivityManager connection_manager = (ConnectivityManager) getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			// From API 26 on, each wifi network that becomes available is bound to the whole
			// process. The network that came up last carries the process's sockets.
			// Kept so that onDestroy can unregister it.
			mNetworkCallback = new ConnectivityManager.NetworkCallback()
					{
						@Override
						public void onAvailable(Network network)
						{
							connection_manager.bindProcessToNetwork(network);
						}
					};
			connection_manager.registerNetworkCallback(builder.build(), mNetworkCallback);
		}
		
		//Power manager wakelock
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		try {
			// A dim-screen lock keeps the screen on while the activity exists. Any failure here is
			// only logged, and startup continues without the lock.
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "sQu-Control");
			
			if (mWakeLock != null) {
				
				
				if (mWakeLock.isHeld())
				{
					// Show error
					Log.e("POWERMANAGER - WAKE_LOCK", "Failed as WAKE_LOCK already held");
					
				}
				else
				{
					mWakeLock.acquire();
				}
				
			} else {
				//Show error
				Log.e("POWERMANAGER - WAKE_LOCK", "Failed to get a new WAKE_LOCK");
			}
		}
		catch (Exception e)
		{
			//Show error
			Log.e("POWERMANAGER - WAKE_LOCK", "Failed With Exception:");
			e.printStackTrace();
		}
		
		//WifiManager lock
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Unlike the wake lock, this has no try block, so an exception here leaves onCreate before
		// the receiver and help view are set up.
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sQu-Control");
		mWifiLock.acquire();
		
		
		//Register ourselves with a wifi receiver so we can associate event with wifi network name
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// From here on, each wifi state broadcast reaches WifiReceiver.onReceive and then
		// refreshWifiNetworkName.
		registerReceiver(mWifiReceiver, intentFilter);
		
		//Native side is not ready until notifyMainActivityReady() is called
		mMainActivityReady = false;
		
		//Load the webview
		loadHelp();
	}
	
	///////// Public Functions /////////
	public void loadHelp(){
		
		// The view is created only once and later calls reuse it. If creation throws, the field is
		// reset to null, so the next call retries and openHelp skips adding the view.
		if (mConnectionHelpWebView == null){
			try {
				//Initialize
				mConnectionHelpWebView = new WebView(mInstance);
				
				//Configure Webview
				WebSettings webSettings = mConnectionHelpWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(true);
				
				//Load help page
				mConnectionHelpWebView.loadUrl("file:///android_asset/Connection_Help.html");
				
			} catch (Exception e) {
				mConnectionHelpWebView = null;
			}
		}
	}
	
	///////// Life Cycle Management Functions /////////
	@Override
	public void onDestroy()
	{
		
		//Release the wifi lock and the wakelock, and unregister the receiver and the network callback
		mWifiLock.release();
		mWakeLock.release();
		unregisterReceiver(mWifiReceiver);
		// Null below API 26, because the callback is only created on those versions.
		if (mNetworkCallback != null)
		{
			((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
					.unregisterNetworkCallback(mNetworkCallback);
		}
		
		super.onDestroy();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pause and resume events before the ready flag is set are dropped, not queued.
		if (mMainActivityReady)
		{
			appPaused(true);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mMainActivityReady)
		{
			appPaused(false);
		}
	}
	//Wifi Management Functions
	public void refreshWifiNetworkName(String _wifiName)
	{
		// The name is cached before the ready check, so nothing is lost if it arrives before the
		// ready flag is set.
		mWifiNameCache = _wifiName;
		if(mMainActivityReady)
		{
			wifiNetworkName(_wifiName);
		}
	}
	
	//Public Static Functions
	public static String getWifiNetworkName()
	{
		return mWifiNameCache;
	}
	
	public static String getDeviceName()
	{
		return Settings.Global.getString(mInstance.getContentResolver(), Settings.Global.DEVICE_NAME);
	}
	
	/**
	 * Views may only be touched on the UI thread. This try covers only posting the Runnable;
	 * exceptions thrown later inside run are not caught here.
	 */
	public static void openHelp(final int x, final int y, final int width, final int height) {
		
		try {
			mInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					mInstance.loadHelp();
					if (mInstance.mConnectionHelpWebView != null) {
						
						// For x=10, y=20, width=300, height=400 this builds a 310 by 420 view with
						// left margin 10 and top margin 20.
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width + x, height + y);
						ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(lp);
						mlp.setMargins(x, y, 0, 0);
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
						
						// Adds the web view on top of the existing content. It stays attached
						// until closeHelp removes it.
						mInstance.addContentView(mInstance.mConnectionHelpWebView, rlp);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeHelp() {
		
		try {
			mInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (mInstance.mConnectionHelpWebView != null) {
						
						// Removing the view from whatever parent addContentView gave it keeps the
						// WebView and its loaded page for the next openHelp.
						ViewGroup parent = ((ViewGroup)mInstance.mConnectionHelpWebView.getParent());
						parent.removeView(mInstance.mConnectionHelpWebView);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void notifyMainActivityReady()
	{
		mMainActivityReady = true;
	}
	
	public static void shareFile(String shareFile, String shareSubject){
		
		try {
			Context context = mInstance.getApplicationContext();
			
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The intent is sent with a zip MIME type whatever the file actually holds.
			emailIntent.setType("application/zip");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
			
			
			File file = new File(shareFile);
			// If the file is missing, the method logs and returns without showing any chooser.
			if (!file.exists())
			{
				Log.d("Email Failed", "Attachment Failed");
				return;
			}
			// FileProvider.getUriForFile throws IllegalArgumentException when no provider matches
			// this authority or the file is outside its paths. The outer catch logs that
			// exception.
			final String AUTHORITY =  context.getPackageName() + ".provider";
			Uri uri = FileProvider.getUriForFile(context, AUTHORITY,file);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
			try {
				Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
				// NEW_TASK is required because the chooser is started from the application
				// context, not from an activity.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
				List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
				
				// Each app that resolves the chooser intent is given explicit read and write
				// access to the content URI.
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				context.startActivity(chooserIntent);
				
			} catch (ActivityNotFoundException ex) {
				Log.d("Email Failed", ex.getMessage());
			}
			
		} catch (Exception e)
		{
			Log.d("Email failed with exception:", e.getMessage());
		}
	}
	
	
	/**
	 * The cutout mode is set so content may extend into the cutout. With no cutout,
	 * getDisplayCutout() returns null and the offset stays 0; below API 28 it is 0 too.
	 */
	public static int getSafeAreaTop()
	{
		int offset=0;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				mInstance.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				// Throws when getRootWindowInsets or getDisplayCutout returns null, for example
				// when no cutout exists. The catch below then leaves the offset at 0.
				offset = mInstance.getWindow().getDecorView().getRootView().
						getRootWindowInsets().getDisplayCutout().getSafeInsetTop();
			}
		}
		catch(Exception e)
		{
			//Just ignore exception if we can't get a safeareatop value
		}
		return offset;
		
	}
	
	public static int getSafeAreaLeft()
	{
		// Same steps as getSafeAreaTop, but reads the left inset.
		int offset=0;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				mInstance.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				offset = mInstance.getWindow().getDecorView().getRootView().
						getRootWindowInsets().getDisplayCutout().getSafeInsetLeft();
			}
		}
		catch(Exception e)
		{
			//Just ignore exception if we can't get a safearealeft value
		}
		return offset;
		
	}
	
	public static int getSafeAreaRight()
	{
		// Same steps as getSafeAreaTop, but reads the right inset.
		int offset=0;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				mInstance.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				offset = mInstance.getWindow().getDecorView().getRootView().
						getRootWindowInsets().getDisplayCutout().getSafeInsetRight();
			}
		}
		catch(Exception e)
		{
			//Just ignore exception if we can't get a safearearight value
		}
		return offset;
		
	}
	
	public static int getSafeAreaBottom()
	{
		// Same steps as getSafeAreaTop, but reads the bottom inset.
		int offset=0;
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				mInstance.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				offset = mInstance.getWindow().getDecorView().getRootView().
						getRootWindowInsets().getDisplayCutout().getSafeInsetBottom();
			}
		}
		catch(Exception e)
		{
			//Just ignore exception if we can't get a safeareabottom value
		}
		return offset;
		
	}
	
}
