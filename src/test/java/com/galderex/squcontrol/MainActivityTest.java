/*
 * Robolectric tests drive MainActivity through its lifecycle and static entry points, and check
 * its locks, receivers, network binding, help WebView, file sharing, safe-area insets and calls to
 * the native side. Before each test, setUp builds and resumes a fresh activity and clears the log.
 * Native calls are seen only as log lines that the NativeSide shadow writes, and nativeCalls reads
 * them back in order. broadcastWifi sends a network-state broadcast and runs the main looper, so
 * receivers have acted before the next assertion.
 */
package com.galderex.squcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galderex.squcontrol.natives.NativeSide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private Application mApplication;
	/**
	 * The controller is kept so a test can go on with pause, resume, stop and destroy on the same
	 * activity that setUp created.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	
	@Before
	public void setUp()
	{
		mApplication = RuntimeEnvironment.getApplication();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// Clearing here drops log lines written during setup, so nativeCalls reports only what the
		// test's own steps cause.
		ShadowLog.clear();
	}
	
	/**
	 * Gathers the messages logged under NativeSide.TAG in the order they were written, for example
	 * "wifiNetworkName Stage" then "appPaused true", so a test can compare the whole call sequence
	 * with one list.
	 */
	private List<String> nativeCalls()
	{
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeSide.TAG))
		{
			calls.add(item.msg);
		}
		return calls;
	}
	
	private void broadcastWifi(boolean connected, String name)
	{
		// A TYPE_WIFI NetworkInfo whose detailed state follows the connected flag; the name goes
		// in as extra info, which the tests expect to become the network name.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected);
		info.setExtraInfo(name);
		mApplication.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		// Broadcasts are delivered through the main looper, so idling it runs the receiver before
		// this helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void startTakesLocksRegistersAndLoadsHelpThenDestroyReleasesLocks()
	{
		// ShadowPowerManager returns the most recently created wake lock, and the test expects
		// that lock to be the activity's.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The Wi-Fi lock is read from the private field by reflection.
		WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(mActivity, "mWifiLock");
		assertTrue(wakeLock.isHeld());
		assertTrue(wifiLock.isHeld());
		assertTrue(shadowOf(mApplication).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
		
		ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = ShadowNetwork.newInstance(7);
		// Calling onAvailable on every registered callback stands in for the system reporting a
		// network; the activity is then expected to bind the process to network 7.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
		{
			callback.onAvailable(network);
		}
		assertEquals(network, connectivity.getBoundNetworkForProcess());
		
		WebView help = ReflectionHelpers.getField(mActivity, "mConnectionHelpWebView");
		assertEquals("file:///android_asset/Connection_Help.html", shadowOf(help).getLastLoadedUrl());
		
		// The full teardown, pause then stop then destroy, must release both locks and unregister
		// every network callback.
		mController.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
		assertFalse(wifiLock.isHeld());
		assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
	}
	
	@Test
	public void wifiBroadcastSetsTheNetworkName()
	{
		broadcastWifi(true, "Stage");
		// A null name comes out as an empty string, and a disconnected state gives "Not Connected"
		// even when a name is present.
		assertEquals("Stage", MainActivity.getWifiNetworkName());
		broadcastWifi(true, null);
		assertEquals("", MainActivity.getWifiNetworkName());
		broadcastWifi(false, "Stage");
		assertEquals("Not Connected", MainActivity.getWifiNetworkName());
	}
	
	@Test
	public void nativeSideIsCalledOnlyOnceReady()
	{
		broadcastWifi(true, "Early");
		mController.pause().resume();
		// Before notifyMainActivityReady, neither the Wi-Fi broadcast nor pause and resume reach
		// the native side.
		assertTrue(nativeCalls().isEmpty());
		
		MainActivity.notifyMainActivityReady();
		broadcastWifi(true, "Stage");
		mController.pause().resume();
		// Once the activity is ready, the calls arrive in event order: the network name, then
		// paused true, then paused false.
		assertEquals(List.of("wifiNetworkName Stage", "appPaused true", "appPaused false"), nativeCalls());
		
		// A new activity is not ready until the native side calls again.
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		// Setting up the second activity may log lines, so the log is cleared and the check covers
		// only pause and resume.
		ShadowLog.clear();
		next.pause().resume();
		assertTrue(nativeCalls().isEmpty());
	}
	
	@Test
	public void deviceNameComesFromSettings()
	{
		Settings.Global.putString(mApplication.getContentResolver(), Settings.Global.DEVICE_NAME, "Desk Tablet");
		assertEquals("Desk Tablet", MainActivity.getDeviceName());
	}
	
	@Test
	public void openHelpAndCloseHelpAlternate() throws Exception
	{
		// With arguments (10, 20, 300, 400), the test expects margins 10 and 20, a width of 310
		// (10 + 300) and a height of 420 (20 + 400).
		MainActivity.openHelp(10, 20, 300, 400);
		WebView help = ReflectionHelpers.getField(mActivity, "mConnectionHelpWebView");
		assertNotNull(help.getParent());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) help.getLayoutParams();
		assertEquals(310, params.width);
		assertEquals(420, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals("file:///android_asset/Connection_Help.html", shadowOf(help).getLastLoadedUrl());
		// Opening the asset confirms the page the WebView loads is packaged; the call throws if it
		// is absent.
		mActivity.getAssets().open("Connection_Help.html").close();
		
		MainActivity.closeHelp();
		assertNull(help.getParent());
		// The same WebView instance is attached again, so help can be closed and reopened any
		// number of times.
		MainActivity.openHelp(10, 20, 300, 400);
		assertNotNull(help.getParent());
	}
	
	@Test
	public void shareFileStartsAChooserWithAProviderUri() throws Exception
	{
		File zip = new File(mActivity.getFilesDir(), "show.zip");
		zip.createNewFile();
		// A file that exists produces a chooser that wraps an ACTION_SEND with a content URI from
		// the provider authority and a read grant.
		MainActivity.shareFile(zip.getPath(), "Show file");
		Intent chooser = shadowOf(mApplication).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals("Show file", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.galderex.SQU.control.provider", uri.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		
		// For a file that does not exist, no activity is started.
		MainActivity.shareFile(new File(mActivity.getFilesDir(), "missing.zip").getPath(), "Show file");
		assertNull(shadowOf(mApplication).getNextStartedActivity());
	}
	
	@Test
	public void safeAreaIsZeroWithoutCutoutAndEachInsetWithOne()
	{
		// With no cutout, every edge is 0, and the window still asks for short-edges cutout mode.
		assertEquals(0, MainActivity.getSafeAreaTop());
		assertEquals(0, MainActivity.getSafeAreaLeft());
		assertEquals(0, MainActivity.getSafeAreaRight());
		assertEquals(0, MainActivity.getSafeAreaBottom());
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
				mActivity.getWindow().getAttributes().layoutInDisplayCutoutMode);
		
		WindowInsets insets = new WindowInsets.Builder()
				.setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build();
		// The insets are placed into the view root's last insets by reflection. Insets.of takes
		// left, top, right and bottom, so the edges come back as 1, 2, 3 and 4.
		ReflectionHelpers.setField(mActivity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
		assertEquals(1, MainActivity.getSafeAreaLeft());
		assertEquals(2, MainActivity.getSafeAreaTop());
		assertEquals(3, MainActivity.getSafeAreaRight());
		assertEquals(4, MainActivity.getSafeAreaBottom());
		
		// Below API 28 there is no cutout API: every edge is 0.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
		assertEquals(0, MainActivity.getSafeAreaLeft());
		assertEquals(0, MainActivity.getSafeAreaTop());
		assertEquals(0, MainActivity.getSafeAreaRight());
		assertEquals(0, MainActivity.getSafeAreaBottom());
	}
}
