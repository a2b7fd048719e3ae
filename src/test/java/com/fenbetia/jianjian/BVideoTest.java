package com.fenbetia.jianjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.view.View;

import com.fenbetia.util.gx_PreferenServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Drone;

/** The live video screen with hardware decoding (BVideo), against the drone stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostSurfaceView.class)
public class BVideoTest {
	private Drone drone;
	private ActivityController<BVideo> ctl;

	@After
	public void down() {
		Host.down(ctl, drone);
	}

	/** Pictures go through MediaCodec onto the surface, control is taken, a photo is decoded in software and saved, a recording on the phone writes an MP4. */
	@Test
	public void liveVideoHardware() throws Exception {
		Host.phone(true);
		Host.hardwareDecoder();
		System.setProperty("device.ip", "127.0.0.2");
		new gx_PreferenServer(RuntimeEnvironment.getApplication()).Set_Aircraft_Car(0);
		ctl = Robolectric.buildActivity(BVideo.class).setup();
		BVideo a = ctl.get();
		drone = new Drone("127.0.0.2", 0, 640, 480, 80, true).start();
		Host.Screen s = Host.Screen.last;
		assertTrue(Host.until(() -> s.frames > 3 && a.findViewById(R.id.pb).getVisibility() == View.GONE, 10000));
		assertTrue(Host.lit(s) > 0.5);
		assertTrue(Host.until(() -> a.findViewById(R.id.imageView3).isSelected(), 5000));	// QOKEOF: sticks shown
		assertNotNull(drone.await(0x49, 0, 2000));
		long t = System.currentTimeMillis() / 1000 * 1000;
		a.findViewById(R.id.imageView1).performClick();
		assertTrue(Host.until(() -> ShadowToast.showedToast(a.getString(R.string.Phone_saved)), 5000));
		byte[] jpg = java.nio.file.Files.readAllBytes(Host.newest(Host.BMEDIA, "", ".jpg", t).toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(640, b.getWidth());
		assertEquals(480, b.getHeight());
		Host.pump(3100);	// the photo and record buttons share a 3 s debounce
		a.findViewById(R.id.imageView2).performClick();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.Start_recording)));
		Host.pump(3100);
		a.findViewById(R.id.imageView2).performClick();
		assertTrue(Host.until(() -> ShadowToast.showedToast(a.getString(R.string.Save_Recording_Success)), 3000));
		String[] v = Host.probe(Host.newest(Host.BMEDIA, "", ".mp4", t));
		assertEquals("h264", v[0]);
		assertTrue(Integer.parseInt(v[4]) >= 20);
		Host.pump(3100);	// a second recording has its own time base
		a.findViewById(R.id.imageView2).performClick();
		Host.pump(3100);
		a.findViewById(R.id.imageView2).performClick();
		assertTrue(Host.until(() -> a.getString(R.string.Save_Recording_Success).equals(ShadowToast.getTextOfLatestToast()), 3000));
		assertTrue(Double.parseDouble(Host.probe(Host.newest(Host.BMEDIA, "", ".mp4", t))[3]) < 1.5);	// its first key picture
		// leaving ends the screen's threads and lets go of the accelerometer
		a.findViewById(R.id.fanhui).performClick();
		assertTrue(Host.until(() -> Host.exits > 0, 3000));
		ctl.pause().stop().destroy();
		assertTrue(Host.until(() -> !Host.running(BVideo.class), 3000));
		assertTrue(shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
	}
}
