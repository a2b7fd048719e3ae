package com.fenbetia.jianjian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fenbetia.ufo.FfmpegIF;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's part for runs and tests under Robolectric: Wi-Fi joined to the device's network,
 * storage, a surface that keeps what is drawn on it, a hardware H.264 decoder for MediaCodec, the
 * main looper run in step with real time, and process exits refused (the app's exit paths call
 * System.exit).
 */
final class Host {
	static final String SSID = "JJRCFPV-SKYVIEWCAM-DRONECAM";
	static final String MEDIA = "/mnt/sdcard/DCIM/SKYVIEWCAM/";
	static final String BMEDIA = "/mnt/sdcard/DCIM/DRONECAM/";
	/** Exits the app asked for (refused). */
	static volatile int exits;
	private static int decoder;

	/** The newest file in dir with that prefix and suffix, changed at or after the given time. */
	static File newest(String dir, String prefix, String suffix, long after) {
		File best = null;
		File[] fs = new File(dir).listFiles();
		for (File f : fs == null ? new File[0] : fs)
			if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix) && f.lastModified() >= after
					&& (best == null || f.lastModified() > best.lastModified()))
				best = f;
		return best;
	}

	/** The first video stream of an MP4 as ffprobe reads it: codec, width, height, start time, frames. */
	static String[] probe(File f) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
				"-show_entries", "stream=codec_name,width,height,start_time,nb_read_frames", "-of", "csv=p=0", f.getPath())
				.redirectErrorStream(true).start();
		if (!p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS))
			throw new AssertionError("ffprobe hangs");
		return new String(p.getInputStream().readAllBytes()).trim().split(",");
	}

	/** Whether a live thread runs code of that class's inner classes. */
	static boolean running(Class<?> c) {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().startsWith(c.getName() + "$"))
					return true;
		return false;
	}

	/** Ends a screen and its drone after a test. */
	static void down(org.robolectric.android.controller.ActivityController<?> ctl, standin.Drone drone) {
		try {
			if (ctl != null)
				ctl.pause().stop().destroy();
		} catch (RuntimeException e) {
		}
		if (drone != null)
			drone.close();
	}

	/** Wi-Fi on (joined to SSID with an address) or off; storage mounted; exits refused. */
	static void phone(boolean wifiOn) throws Exception {
		guardExit();
		Context c = RuntimeEnvironment.getApplication();
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				wifiOn ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				wifiOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		for (NetworkInfo i : cm.getAllNetworkInfo())	// the names getTypeName() gives on a phone
			ReflectionHelpers.setField(i, "mTypeName", i.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		if (wifiOn)
			shadowOf(cm).setActiveNetworkInfo(ni);
		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(wifiOn);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (wifiOn) {
			shadowOf(wi).setSSID(SSID);
			shadowOf(wi).setBSSID("02:00:00:00:01:00");
			shadowOf(wi).setRssi(-48);
			shadowOf(wi).setInetAddress(InetAddress.getByName("10.77.0.1"));
		}
		shadowOf(wm).setConnectionInfo(wi);
		SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(MEDIA).mkdirs();
		new File(BMEDIA).mkdirs();
		exits = 0;
	}

	/** Thrown instead of ending the process. */
	static class Exit extends SecurityException {
		Exit() {
			super("process exit refused");
		}
	}

	private static void guardExit() {
		if (System.getSecurityManager() != null)
			return;
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkPermission(Permission p, Object ctx) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace())
					if ((e.getClassName().startsWith("com.fenbetia.") || e.getClassName().startsWith("com.app."))
							&& !e.getClassName().startsWith(Host.class.getName())) {
						exits++;
						throw new Exit();
					}
			}
		});
	}

	/** Runs the main looper in step with real time for ms; refused exits are counted. */
	static void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until c holds or ms pass; returns c. */
	static boolean until(BooleanSupplier c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	private static void step() {
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} catch (Exit e) {
			// the app asked to end its process; the run goes on
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

	/** The class of the next activity the app started, or null. */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A PNG of what the activity shows, video surface included. */
	static void screenshot(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		if (v.getWidth() == 0)
			return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Share of sampled pixels of the shown video that are not black (0 when nothing was drawn). */
	static double lit(Screen s) {
		if (s == null || s.bmp == null)
			return 0;
		int n = 0, lit = 0;
		for (int y = 0; y < s.bmp.getHeight(); y += 7)
			for (int x = 0; x < s.bmp.getWidth(); x += 7, n++)
				if ((s.bmp.getPixel(x, y) & 0xf0f0f0) != 0)
					lit++;
		return (double) lit / n;
	}

	/**
	 * The phone's hardware H.264 decoder behind MediaCodec: decodes each queued picture (through the
	 * decoder stand-in behind FfmpegIF) and renders it on the surface it was configured with.
	 */
	static void hardwareDecoder() {
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 21, 16,
				new ShadowMediaCodec.CodecConfig.Codec() {
					Screen to;
					byte[] in = new byte[1 << 21], rgba = new byte[1920 * 1088 * 4], wb = new byte[4], hb = new byte[4];

					@Override
					public void onConfigured(android.media.MediaFormat f, Surface s, android.media.MediaCrypto c, int flags) {
						to = Screen.of(s);
					}

					@Override
					public void process(ByteBuffer src, ByteBuffer dst) {
						int len = src.remaining();
						src.get(in, 0, len);
						synchronized (Host.class) {
							if (decoder == 0)
								decoder = FfmpegIF.DecodeInit(null, 2, null);
							if (FfmpegIF.DecodeData(decoder, in, len, rgba, null, wb, hb) < 0 || to == null)
								return;
						}
						int w = (wb[0] & 0xff) | (wb[1] & 0xff) << 8, h = (hb[0] & 0xff) | (hb[1] & 0xff) << 8;
						Bitmap pic = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						pic.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, w * h * 4));
						Canvas cv = to.lockCanvas(null);
						cv.drawBitmap(pic, null, new Rect(0, 0, cv.getWidth(), cv.getHeight()), null);
						to.unlockCanvasAndPost(cv);
					}
				}));
	}

	/** A surface holder whose canvas draws into a bitmap of the screen's size, counting posted frames. */
	static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		static volatile Screen last;
		final Surface surface = new Surface();
		volatile Bitmap bmp;
		volatile int frames;

		static Screen of(Surface s) {
			Screen l = last;
			return l != null && l.surface == s ? l : null;
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			if (bmp == null) {
				DisplayMetrics d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				bmp = Bitmap.createBitmap(d.widthPixels, d.heightPixels, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(bmp);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			frames++;
		}

		@Override
		public Surface getSurface() {
			return surface;
		}
	}

	/** SurfaceView with the Screen as its holder; its surface comes when it is attached, and it shows what was drawn. */
	@Implements(SurfaceView.class)
	public static class HostSurfaceView extends ShadowSurfaceView {
		@RealObject
		SurfaceView real;
		final Screen screen = new Screen();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return screen;
		}

		@Override
		@Implementation
		protected void onAttachedToWindow() {
			Screen.last = screen;
			DisplayMetrics d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
			screen.emitSurfaceChanged(PixelFormat.RGBA_8888, d.widthPixels, d.heightPixels);
		}

		@Implementation
		protected void dispatchDraw(Canvas c) {
			Bitmap b = screen.bmp;
			if (b != null)
				c.drawBitmap(b, null, new Rect(0, 0, real.getWidth(), real.getHeight()), null);
		}
	}
}
