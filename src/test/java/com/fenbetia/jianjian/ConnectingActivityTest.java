/*
 * Drives ConnectingActivity first with the phone off the device network, then on it with a Drone
 * at 127.0.0.2. It checks the spinner, the retry images and the exit dialog. Finally it checks
 * what the successful exchange stores in preferences and in MyApplication.
 */
package com.fenbetia.jianjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.app.util.MyApplication;
import com.fenbetia.util.gx_PreferenServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Drone;

/** The app's start screen against the drone stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class ConnectingActivityTest {
	private Drone drone;
	private ActivityController<ConnectingActivity> ctl;

	@After
	public void down() {
		Host.down(ctl, drone);
	}

	/** No device network: the retry images show; on it, a tap retries, the exchange saves kind, network and version and opens the mode screen. */
	@Test
	public void connect() throws Exception {
		Host.phone(false);
		System.setProperty("device.ip", "127.0.0.2");
		ctl = Robolectric.buildActivity(ConnectingActivity.class).setup();
		ConnectingActivity a = ctl.get();
		ImageView spin = a.findViewById(R.id.imgconnect);
		Drawable first = spin.getDrawable();
		assertTrue(Host.until(() -> spin.getDrawable() != first, 2500));	// the animation runs
		View retry = a.findViewById(R.id.imgconnectresult01);
		assertTrue(Host.until(() -> retry.getVisibility() == View.VISIBLE, 9000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgconnectresult02).getVisibility());

		// Both halves of a back press are sent, and the exit dialog is expected after them.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// cancel: stays
		assertFalse(a.isFinishing());

		// The network and the Drone come up before the tap so the retry finds them; the Drone's
		// kind 1 is what Get_Aircraft_Car reads back below.
		Host.phone(true);
		drone = new Drone("127.0.0.2", 1, 640, 480, 80, true).start();
		spin.performClick();
		// The tap hides the retry images at once, before the exchange finishes.
		assertEquals(View.GONE, retry.getVisibility());
		assertTrue(Host.until(() -> a.isFinishing(), 6000));
		assertEquals(ModeActivity.class.getName(), Host.next().getComponent().getClassName());
		gx_PreferenServer p = new gx_PreferenServer(a);
		assertEquals(1, p.Get_Aircraft_Car());
		assertEquals(Host.SSID, p.Get_WIFI_Name());
		assertEquals("V1.0.3", p.Get_Aircraft_Date());
		assertEquals("V1.0.3", MyApplication.Device_VER);
	}
}
