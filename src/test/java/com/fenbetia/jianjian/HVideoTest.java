package com.fenbetia.jianjian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.app.activity.DeviceSearch;
import com.app.util.MyApplication;
import com.fenbetia.util.MyGridLayout;
import com.fenbetia.util.gx_PreferenServer;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import standin.Drone;

/** The live video screen with software decoding (HVideo), against the drone stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostSurfaceView.class)
public class HVideoTest {
	private Drone drone;
	private ActivityController<HVideo> ctl;
	private HVideo a;

	/** HVideo as the mode screen opens it for the given kind and save-to setting, then the drone comes up. */
	private void open(int kind, int saveTo, Drone d) throws Exception {
		Host.phone(true);
		System.setProperty("device.ip", "127.0.0.2");
		gx_PreferenServer p = new gx_PreferenServer(RuntimeEnvironment.getApplication());
		p.Set_Aircraft_Car(kind);
		p.Save_TF_Date(saveTo);
		ctl = Robolectric.buildActivity(HVideo.class).setup();
		a = ctl.get();
		drone = d == null ? null : d.start();
	}

	private static Drone drone(int kind, int width, int height, int battery, boolean ok) {
		return new Drone("127.0.0.2", kind, width, height, battery, ok);
	}

	@After
	public void down() {
		Host.down(ctl, drone);
	}

	private View view(int id) {
		return a.findViewById(id);
	}

	private boolean sticksShown() {
		return view(R.id.imageView3).isSelected() && view(R.id.Operating_aircraft_bg).getVisibility() == View.VISIBLE;
	}

	private boolean toast(int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(a.getString(id));
		return ShadowToast.showedToast(s.toString());
	}

	/** Handshake, pictures reassembled and decoded (1280 wide: the com.P2PCam decoder) and shown, heartbeat answered, low battery red with a toast, Wi-Fi lost leaves. */
	@Test
	public void liveVideo() throws Exception {
		open(0, 0, drone(0, 1280, 720, 8, true));
		Host.Screen s = Host.Screen.last;
		assertTrue(Host.until(() -> s.frames > 3 && view(R.id.pb).getVisibility() == View.GONE, 10000));
		assertTrue(Host.lit(s) > 0.5);
		assertEquals(1, new gx_PreferenServer(a).Get_HD_Flag());
		Drone.Cmd start = drone.await(0x47, 0, 1000);
		assertEquals(7060, (start.data[1] & 0xff) | (start.data[2] & 0xff) << 8);
		assertNotNull(drone.await(0x4D, 0, 3000));
		Button battery = (Button) view(R.id.dianliang);
		assertTrue(Host.until(() -> "8%".contentEquals(battery.getText()), 8000));
		assertEquals(Color.RED, battery.getCurrentTextColor());
		assertTrue(toast(R.string.Aircraft_model, R.string.battery_charge));
		Host.phone(false);	// Wi-Fi lost: off to the device search
		assertTrue(Host.until(() -> Host.exits > 0, 3000));
		assertEquals(DeviceSearch.class.getName(), Host.next().getComponent().getClassName());
	}

	/** Control taken (0x51 -> QOKEOF shows the sticks), control packets carry stick and attitude, lens motor, flip, release; the car's 0x55 carries the tilt. */
	@Test
	public void fly() throws Exception {
		open(0, 0, drone(0, 640, 480, 80, true));
		assertTrue(Host.until(this::sticksShown, 8000));
		Drone.Cmd c = drone.await(0x49, 0, 3000);
		assertEquals(0x66, c.data[1]);
		assertEquals(0x99, c.data[8] & 0xff);
		assertEquals(128, c.data[3] & 0xff);
		MyApplication.data1 = 200;	// the right stick pushed right
		view(R.id.img_sanshi).performClick();	// attitude 2
		Host.pump(200);
		c = drone.await(0x49, drone.commands.size(), 2000);
		assertEquals(200, c.data[2] & 0xff);
		assertEquals(MyApplication.indanfan ? 34 : 42, c.data[6] & 0xff);
		View up = view(R.id.imageView13);	// lens motor up, held
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		c = drone.await(0x57, 0, 2000);
		assertEquals(2, c.data[1] & 0x1f);	// direction 0, speed 1
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		view(R.id.img_rev).performClick();	// flip
		assertEquals(3, drone.await(0x44, 0, 2000).data[1]);
		assertEquals("360", a.getSharedPreferences("SeebVideo", 0).getString("videoVar", null));
		// the throttle knob dragged far up-left stops on its circle
		MyGridLayout g = find(a.getWindow().getDecorView(), MyGridLayout.class);
		View bg = g.getChildAt(0), knob = g.getChildAt(1);
		float cx = g.getWidth() / 2, cy = knob.getTop() + knob.getWidth() / 2, r = knob.getWidth() * 3 / 2;
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bg.getLeft() + bg.getWidth() / 2, bg.getTop() + bg.getHeight() / 2, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx - 3 * r, cy - 3 * r, 0));
		assertEquals(r, Math.hypot(knob.getX() + knob.getWidth() / 2 - cx, knob.getY() + knob.getHeight() / 2 - cy), 2);
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy, 0));
		view(R.id.imageView3).performClick();	// release
		assertNotNull(drone.await(0x52, 0, 2000));
		assertFalse(sticksShown());
		Host.pump(300);
		int n = drone.commands.size();
		Host.pump(400);
		assertNull(drone.await(0x49, n, 0));

		ctl.pause().stop().destroy();	// the car: 0x55 packets carry Car_val
		drone.close();
		open(1, 0, drone(1, 640, 480, 80, true));
		assertTrue(Host.until(this::sticksShown, 8000));
		assertEquals(0x0C0000, car(drone.await(0x55, 0, 2000)));	// bits 18 and 19 set from the start
		MyApplication.indans_fg = true;	// tilt on, the phone held level: the throttle stays at rest
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		MyApplication.indans_fg = false;
		Host.pump(300);
		assertEquals(0x0C0000, car(drone.await(0x55, drone.commands.size(), 1000)));
		View left = view(R.id.imageView12);	// tilt left, held
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.pump(300);
		assertEquals(0x0C8000, car(drone.await(0x55, drone.commands.size(), 1000)));	// direction 0, speed 1 at bit 15
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null)
				return t;
		}
		return null;
	}

	private static int car(Drone.Cmd c) {
		return (c.data[1] & 0xff) | (c.data[2] & 0xff) << 8 | (c.data[3] & 0xff) << 16;
	}

	/** Save to both: a JPEG of the shown picture on the phone (media scan names it) and 0x50 to the device, POKEOF toasts. */
	@Test
	public void photo() throws Exception {
		open(0, 2, drone(0, 640, 480, 80, true));
		Host.Screen s = Host.Screen.last;
		assertTrue(Host.until(() -> s.frames > 2, 10000));
		long t = System.currentTimeMillis() / 1000 * 1000;
		view(R.id.imageView1).performClick();
		assertNotNull(drone.await(0x50, 0, 3000));
		assertTrue(Host.until(() -> toast(R.string.Aircraft_model, R.string.Photograph_Success), 3000));
		File f = Host.newest(Host.MEDIA, "IMG_", ".jpg", t);
		byte[] jpg = Files.readAllBytes(f.toPath());
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		assertEquals(640, b.getWidth());
		assertEquals(480, b.getHeight());
		assertTrue(toast(R.string.Phone_saved));
		boolean scanned = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && f.getPath().equals(i.getData().getPath());
		assertTrue(scanned);
	}

	/** Save to both: MP4 on the phone from the received pictures and 0x53/0x54 to the device; leaving is refused while it is open. */
	@Test
	public void record() throws Exception {
		open(0, 2, drone(0, 640, 480, 80, true));
		assertTrue(Host.until(() -> Host.Screen.last.frames > 2, 10000));
		long t = System.currentTimeMillis() / 1000 * 1000, clicked = System.currentTimeMillis();
		view(R.id.imageView2).performClick();
		assertNotNull(drone.await(0x53, 0, 2000));
		assertTrue(Host.until(() -> toast(R.string.Aircraft_model, R.string.Start_recording), 3000));
		assertEquals(View.VISIBLE, view(R.id.chronometer1).getVisibility());
		Host.pump(1500);
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(toast(R.string.Video_NO_save));
		assertFalse(a.isFinishing());
		Host.pump(3100 - (System.currentTimeMillis() - clicked));	// the record button's debounce
		view(R.id.imageView2).performClick();
		assertNotNull(drone.await(0x54, 0, 3000));
		assertTrue(Host.until(() -> toast(R.string.Aircraft_model, R.string.Save_Recording_Success), 3000));
		File f = Host.newest(Host.MEDIA, "VIDEO_", ".mp4", t);
		String[] v = Host.probe(f);
		assertEquals("h264", v[0]);
		assertEquals("640", v[1]);
		assertTrue(Integer.parseInt(v[4]) >= 20);
	}

	/** With upgrade files in the media folder the button shows; they go whole to the device, YOKEOF toasts, removes them (first exists) and leaves. */
	@Test
	public void upgrade() throws Exception {
		Random r = new Random(9);
		String[] names = { "root.jffs2", "root.sqsh4", "zImage" };
		byte[][] data = { new byte[3000], new byte[70000], new byte[5003] };
		new File(Host.MEDIA).mkdirs();
		for (int i = 0; i < 3; i++) {
			r.nextBytes(data[i]);
			Files.write(new File(Host.MEDIA + names[i]).toPath(), data[i]);
		}
		new File(Host.MEDIA + "first").createNewFile();
		open(0, 0, drone(0, 640, 480, 80, true));
		assertTrue(Host.until(this::sticksShown, 8000));
		assertEquals(View.VISIBLE, view(R.id.button1).getVisibility());
		view(R.id.button1).performClick();
		assertNotNull(drone.await(0x59, 0, 2000));
		assertTrue(Host.until(() -> toast(R.string.File_upgrade), 8000));
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(data[i], drone.files.get(names[i]));
			assertFalse(new File(Host.MEDIA + names[i]).exists());
		}
		assertFalse(new File(Host.MEDIA + "first").exists());
		assertTrue(Host.until(() -> Host.exits > 0, 3000));
		assertEquals(ModeActivity.class.getName(), Host.next().getComponent().getClassName());
	}

	/** Back sends 0x4E and returns to the mode screen; the photo button opens the media list; home then focus loss stops everything. */
	@Test
	public void leave() throws Exception {
		for (int way = 0; way < 3; way++) {
			if (way > 0) {
				ctl.pause().stop().destroy();
				drone.close();
			}
			open(0, 0, drone(0, 640, 480, 80, true));
			assertTrue(Host.until(() -> Host.Screen.last.frames > 0, 10000));
			if (way == 0)
				a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			else if (way == 1)
				view(R.id.img_zhaopian).performClick();
			else {
				a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
				Host.pump(100);
				assertTrue(MyApplication.homeKey);
				try {
					a.onWindowFocusChanged(false);
				} catch (Host.Exit e) {
				}
				assertTrue(a.isFinishing());
			}
			assertNotNull(drone.await(0x4E, 0, 2000));
			assertTrue(Host.until(() -> Host.exits > 0, 3000));
			if (way < 2)
				assertEquals((way == 0 ? ModeActivity.class : Select_ListActivity.class).getName(),
						Host.next().getComponent().getClassName());
		}
		int frames = Host.Screen.last.frames;
		Host.pump(500);
		assertEquals(frames, Host.Screen.last.frames);	// the video stopped
		ctl.pause().stop().destroy();
		assertTrue(Host.until(() -> !Host.running(HVideo.class), 3000));	// its threads end
	}

	/** Picture reassembly: the key byte says where decoding may start, a packet split across reads is joined, a bad length drops its picture. */
	@Test
	public void reassembly() throws Exception {
		Drone d = new Drone("127.0.0.2", 0, 640, 480, 80, true) {
			@Override
			protected void stream(OutputStream out) throws Exception {
				byte[] i0 = clip.pictures.get(0), i20 = clip.pictures.get(20), i40 = clip.pictures.get(40);
				picture(out, 1, i0, 0, 0);	// a key picture, but not marked: skipped
				for (int off = 0, k = 0; off < i20.length; off += PAYLOAD, k++) {	// marked, its first packets in 3 reads
					byte[] p = packet(2, i20.length, 1, i20, off, Math.min(PAYLOAD, i20.length - off), 50);
					int[] cut = k < 3 ? new int[] { 0, 10, 600, PACKET } : new int[] { 0, PACKET };
					for (int j = 1; j < cut.length; j++) {
						out.write(p, cut[j - 1], cut[j] - cut[j - 1]);
						out.flush();
						Thread.sleep(k < 3 ? 30 : 0);
					}
				}
				picture(out, 3, clip.pictures.get(21), 0, 100);	// shown
				byte[] bad = packet(4, i40.length, 1, i40, 0, PAYLOAD, 150);
				bad[10] = (byte) 0xff;	// payload length 1279: dropped, so picture 4 never completes
				out.write(bad);
				for (int off = PAYLOAD; off < i40.length; off += PAYLOAD)
					out.write(packet(4, i40.length, 1, i40, off, Math.min(PAYLOAD, i40.length - off), 150));
				picture(out, 5, clip.pictures.get(41), 0, 200);	// after a broken picture, not marked: skipped
				picture(out, 6, i0, 1, 250);	// marked: shown
				Thread.sleep(10000);	// then stays quiet, the connection open
			}
		};
		open(0, 0, d);
		Host.Screen s = Host.Screen.last;
		assertTrue(Host.until(() -> s.frames >= 3, 10000));
		Host.pump(1000);
		assertEquals(3, s.frames);
	}

	/** The control packet: byte 7 is the XOR of bytes 2-6, and stick plus trim values are clamped to 0..255. */
	@Test
	public void controlPacket() throws Exception {
		open(0, 0, drone(0, 640, 480, 80, true));
		assertTrue(Host.until(this::sticksShown, 8000));
		MyApplication.data1 = 300;
		MyApplication.data2 = -40;
		MyApplication.data4 = 999;
		Host.pump(200);
		Drone.Cmd c = drone.await(0x49, drone.commands.size(), 2000);
		assertEquals(255, c.data[2] & 0xff);
		assertEquals(0, c.data[3] & 0xff);
		assertEquals(255, c.data[5] & 0xff);
		for (Drone.Cmd k : drone.commands)
			if (k.code == 0x49)
				assertEquals(k.text, (k.data[2] ^ k.data[3] ^ k.data[4] ^ k.data[5] ^ k.data[6]) & 0xff, k.data[7] & 0xff);
	}

	/** Device answers are matched by name with 'X' as a wildcard in the name only. */
	@Test
	public void answerMatching() throws Exception {
		open(0, 0, null);
		Button battery = (Button) view(R.id.dianliang);
		try (DatagramSocket dev = new DatagramSocket(null)) {
			dev.setReuseAddress(true);
			dev.bind(new InetSocketAddress("127.0.0.2", Drone.UDP_PORT));
			InetAddress app = InetAddress.getByName("127.0.0.1");
			for (byte[] m : new byte[][] { { 'F', 63, (byte) 0xAB, 'X', 'E', 'O', 'F' }, { 'F', 20, 1, 2, 'E', 'O', 'G' },
					{ 'X', 'N', 'O', 'E', 'O', 'F' }, "QNOEOF".getBytes() }) {
				dev.send(new DatagramPacket(m, m.length, app, Drone.UDP_PORT));
				Host.pump(150);
			}
		}
		assertEquals("63%", battery.getText().toString());
		assertEquals(Color.WHITE, battery.getCurrentTextColor());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(toast(R.string.Request_control_phone_failed));
	}

	/** A device of the other kind: the screen toasts which kind it is and leaves for the mode screen, asking no video. */
	@Test
	public void kindMismatch() throws Exception {
		open(0, 0, drone(1, 640, 480, 80, true));
		assertTrue(Host.until(() -> Host.exits > 0, 8000));
		assertTrue(toast(R.string.current_side_wifi_car));
		assertEquals(ModeActivity.class.getName(), Host.next().getComponent().getClassName());
		assertNull(drone.await(0x4A, 0, 0));
	}
}
