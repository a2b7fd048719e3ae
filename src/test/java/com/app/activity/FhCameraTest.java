/*
 * Runs DeviceSearch, Login, VideoPlay and DevWifiSet under Robolectric against a Camera object
 * answering on a loopback address. setUp reports a connected Wi-Fi network, and each test builds
 * its Camera through camera(). Activities are driven by clicks and key events, while idle() lets
 * both worker threads and the main looper advance. Results are read from the started-intent queue,
 * from static fields such as PlayInfo and Login.sIPAddr, from the WifiManager shadow and from the
 * Camera's login and stream counters.
 */
package com.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.util.MyApplication;
import com.fenbetia.jianjian.R;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Camera;

/** DeviceSearch, Login, VideoPlay and DevWifiSet against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FhCameraTest {
	private Camera cam;
	private ActivityController<DeviceSearch> ds;
	/**
	 * The application's WifiManager; its shadow supplies the connection info and scan results, and
	 * records added and enabled networks.
	 */
	private final WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	@Before
	public void setUp() {
		System.setProperty("device.ip", "127.0.0.20");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("JJRCFPV_CAM");
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as connected, so anything asking ConnectivityManager sees the network up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		// Runs after failing tests too, so no play, search or camera socket carries over into the
		// next test.
		FHSDK.stopPlay();
		if (ds != null)
			ds.pause().stop().destroy();
		FHSDK.searchCleanup();
		if (cam != null)
			cam.close();
	}

	private Camera camera(String ip, String user) throws Exception {
		System.setProperty("camera.ip", ip);
		// Port 8888 is what a listed row hands to Login; the tests with camuser and someone show
		// that the user name decides whether a login is accepted.
		return cam = new Camera(ip, 8888, user, "YOUR_PASSWORD", "FHCAM", "V1.2.3", 60);
	}

	private static void idle(int ms) throws InterruptedException {
		// The real sleep lets worker threads progress, and idleFor then runs main-looper tasks
		// that came due in the same span, since Robolectric's paused looper does not advance its
		// clock on its own.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String started(android.app.Activity a) {
		// Each call removes one intent from the queue of started activities, so consecutive calls
		// see successive starts; the result is null when none is left.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** the next activity of that class a started, passing over others */
	private static Intent started(android.app.Activity a, Class<?> cls) {
		Intent i;
		// Intents of other classes are dropped on the way, and the result is null if none of cls
		// is queued.
		while ((i = shadowOf(a).getNextStartedActivity()) != null && !i.getComponent().getClassName().equals(cls.getName()))
			;
		return i;
	}

	/** DeviceSearch once it listed the camera (which also ends its timer), menu shown */
	private DeviceSearch deviceSearch() throws Exception {
		DeviceSearch a = (ds = Robolectric.buildActivity(DeviceSearch.class).setup()).get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Waits at most 100 × 50 ms = 5 s for the first row.
		for (int i = 0; i < 100 && list.getCount() == 0; i++)
			idle(50);
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return a;
	}

	/** UDP play dialog: types the port and presses 点播 */
	private static void udpPlay(DeviceSearch a, String port) throws Exception {
		a.findViewById(R.id.btnOneKey).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtDNS)).setText(port);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	@Test
	public void cameraFoundIsListedAndOpensLogin() throws Exception {
		camera("127.0.0.21", "camuser");
		DeviceSearch a = deviceSearch();
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(1, list.getCount());
		HashMap<?, ?> row = (HashMap<?, ?>) list.getItemAtPosition(0);
		assertEquals("FHCAM", row.get("name"));
		assertEquals("127.0.0.21", row.get("ip"));
		// Finding the camera already started Login once; this call consumes that intent, so the
		// next check sees only the row click's.
		assertEquals(Login.class.getName(), started(a));
		// a row opens Login with its address
		shadowOf(list).performItemClick(0);
		assertEquals(Login.class.getName(), started(a));
		assertEquals("127.0.0.21", Login.sIPAddr);
		assertEquals("8888", Login.sPort);
		// an empty UDP port is ignored
		PlayInfo.playType = 0;
		udpPlay(a, "");
		assertNull(started(a));
		assertEquals(0, PlayInfo.playType);
	}

	@Test
	public void leavingBeforeAFindStopsPollingAndTheListLetsGo() throws Exception {
		ActivityController<DeviceSearch> c = Robolectric.buildActivity(DeviceSearch.class).setup();
		// 1100 ms covers one tick of the 1 s timer before the screen is left.
		idle(1100);
		c.get().finish();
		c.pause().stop().destroy();
		idle(1100);
		// neither the 1 s timer nor the 50 ms status poll posts anything more
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		// Building Login registers it in the shared activity list, while the destroyed
		// DeviceSearch is no longer there.
		assertTrue(MyApplication.getInstance().activityList.contains(l));
		assertTrue(!MyApplication.getInstance().activityList.contains(c.get()));
	}

	@Test
	public void testNetworkLogsInOnceByItself_notAfterFocusIsLost() throws Exception {
		Camera cam = camera("127.0.0.26", "camuser");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("JJRCFPV_TEST");
		shadowOf(wm).setConnectionInfo(info);
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		// 2.5 s gives the screen time to log in by itself and open VideoPlay.
		idle(2500);
		assertEquals(VideoPlay.class.getName(), started(c.get()));
		assertNull(started(c.get()));
		assertEquals(1, cam.logins);
		// Focus loss stops this Login before the next one is built.
		c.windowFocusChanged(false);
		// an attempt queued by the first tick is dropped when focus goes
		c = Robolectric.buildActivity(Login.class).setup();
		idle(500);
		c.windowFocusChanged(false);
		idle(2500);
		assertNull(started(c.get()));
		assertEquals(1, cam.logins);
	}

	@Test
	public void goodAccountOpensVideoPlay_refusedRetriesOnceThenToasts() throws Exception {
		Camera good = camera("127.0.0.22", "camuser");
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		c.get().findViewById(R.id.btnConnect).performClick();
		assertEquals(VideoPlay.class.getName(), started(c.get()));
		assertNotEquals(0, PlayInfo.userID);
		assertEquals(1, good.logins);
		c.windowFocusChanged(false);

		good.close();
		// A user the camera refuses: two logins mean one retry before the timeout toast, and
		// userID ends at 0.
		Camera other = camera("127.0.0.23", "someone");
		c = Robolectric.buildActivity(Login.class).setup();
		c.get().findViewById(R.id.btnConnect).performClick();
		assertNull(started(c.get()));
		assertEquals(0, PlayInfo.userID);
		assertEquals(2, other.logins);
		assertEquals("连接超时...", ShadowToast.getTextOfLatestToast());
		c.windowFocusChanged(false);
	}

	/** waits for VideoPlay to draw two different pictures of the clip, then leaves with back */
	private void showsPictures(Intent i) throws Exception {
		ActivityController<VideoPlay> c = Robolectric.buildActivity(VideoPlay.class, i).setup();
		Bitmap bmp = ((BitmapDrawable) ((ImageView) c.get().findViewById(R.id.imgVideo)).getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		Set<Integer> seen = new HashSet<Integer>();
		for (int t = 0; t < 100 && seen.size() < 2; t++) {
			idle(50);
			bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
			Set<Integer> colors = new HashSet<Integer>();
			// Every 97th pixel is sampled, which is 9,502 samples for 1280 × 720 = 921,600 pixels;
			// more than 20 distinct colours marks a real picture rather than a blank bitmap.
			for (int k = 0; k < px.length; k += 97)
				colors.add(px[k]);
			// Hashing the whole pixel array tells pictures apart, and two different ones are
			// needed within 100 × 50 ms = 5 s.
			if (colors.size() > 20)
				seen.add(Arrays.hashCode(px));
		}
		assertEquals(2, seen.size());
		assertEquals(1, cam.streams);
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Allows up to 40 × 100 ms = 4 s for the camera to see the stream closed after back and
		// destroy.
		for (int t = 0; t < 40 && cam.streams > 0; t++)
			Thread.sleep(100);
		assertEquals(0, cam.streams);
	}

	@Test
	public void picturesAreDrawn() throws Exception {
		camera("127.0.0.24", "camuser");
		// the logged-in camera
		ActivityController<Login> l = Robolectric.buildActivity(Login.class).setup();
		l.get().findViewById(R.id.btnConnect).performClick();
		Intent i = shadowOf(l.get()).getNextStartedActivity();
		l.windowFocusChanged(false);
		showsPictures(i);
		// the UDP play on a free port, from DeviceSearch's dialog
		java.net.DatagramSocket s = new java.net.DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		DeviceSearch a = deviceSearch();
		udpPlay(a, String.valueOf(port));
		i = started(a, VideoPlay.class);
		// The port typed in the dialog switches VideoPlay to UDP play, playType 1, on that port.
		assertEquals(1, PlayInfo.playType);
		assertEquals(port, PlayInfo.udpPort);
		showsPictures(i);
	}

	@Test
	public void chosenNetworkIsAddedWithItsPassword() throws Exception {
		camera("127.0.0.25", "camuser");
		ScanResult home = new ScanResult(), dev = new ScanResult();
		home.SSID = "HomeNet";
		home.capabilities = "[ESS]";
		dev.SSID = "JJRCFPV_CAM";
		// This string contains "WPA", so DevWifiSet picks type 3 and the password goes into
		// preSharedKey.
		dev.capabilities = "[WPA2-PSK-CCMP][ESS]";
		shadowOf(wm).setScanResults(Arrays.asList(home, dev));
		DeviceSearch a = deviceSearch();
		a.findViewById(R.id.btnWIFI).performClick();
		Intent i = started(a, DevWifiSet.class);
		DevWifiSet w = Robolectric.buildActivity(DevWifiSet.class, i).setup().get();
		ListView list = (ListView) w.findViewById(R.id.listWifi);
		assertEquals(2, list.getCount());
		// Row 1 is dev, since rows follow the scan-result order.
		shadowOf(list).performItemClick(1);
		((EditText) w.findViewById(R.id.edtWifiPwd)).setText("12345678");
		w.findViewById(R.id.btnJoin).performClick();
		List<WifiConfiguration> nets = wm.getConfiguredNetworks();
		assertEquals(1, nets.size());
		assertEquals("\"JJRCFPV_CAM\"", nets.get(0).SSID);
		assertEquals("\"12345678\"", nets.get(0).preSharedKey);
		// The network enabled is the one addNetwork returned for the added configuration.
		assertEquals(nets.get(0).networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertTrue(w.isFinishing());
	}
}
