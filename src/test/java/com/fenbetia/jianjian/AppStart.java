package com.fenbetia.jianjian;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start (start.sh runs it; surefire's own patterns leave it out of the tests): the app launched
 * from its launcher intent under Robolectric, the phone's part done by Host, the drone wherever
 * device.ip points. Prints each screen it reaches and writes a PNG of it. With start.walk it then
 * goes the user's way: ModeActivity, red car, the video screen (pictures, control, a photo, a short
 * recording), back.
 *
 * Properties: device.ip, start.wifi (on|off), start.walk (true|false), start.shots (folder),
 * start.seconds (bound of the whole run).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class AppStart {
	private ActivityController<? extends Activity> ctl;
	private int n;
	private File shots = new File(System.getProperty("start.shots", "target/screens"));

	@Test
	public void start() throws Exception {
		boolean wifi = !"off".equals(System.getProperty("start.wifi"));
		boolean walk = !"false".equals(System.getProperty("start.walk"));
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "120"));
		Host.phone(wifi);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("start: device.ip=" + System.getProperty("device.ip") + " wifi=" + (wifi ? "on" : "off")
				+ " launcher " + launch.getComponent().getClassName());
		open(launch);
		if (!wifi) {
			Activity a = ctl.get();
			boolean retry = Host.until(() -> a.findViewById(R.id.imgconnectresult01).getVisibility() == View.VISIBLE, 15000);
			System.out.println("start: retry images " + (retry ? "shown" : "NOT shown"));
			shot("retry");
			return;
		}
		boolean walked = false, watched = false, back = false;
		while (System.currentTimeMillis() < end && !back) {
			Host.pump(100);
			Intent i = Host.next();
			if (i != null) {
				back = walked && i.getComponent().getClassName().equals(ModeActivity.class.getName());
				open(i);
			}
			if (walk && !walked && ctl.get() instanceof ModeActivity) {
				walked = true;
				System.out.println("start: tap the red car");
				ctl.get().findViewById(R.id.img_red_car).performClick();
			} else if (!walk && ctl.get() instanceof ModeActivity)
				break;
			if (ctl.get() instanceof HVideo && !watched) {
				watched = true;
				video((HVideo) ctl.get());
			}
		}
		System.out.println("start: done on " + ctl.get().getClass().getSimpleName());
		close();
	}

	/** On the video screen: pictures, control, a photo, a 4 s recording, then back. */
	private void video(HVideo a) throws Exception {
		Host.Screen s = Host.Screen.last;
		boolean shown = Host.until(() -> s.frames > 10, 15000);
		System.out.println("start: pictures shown " + s.frames + " (" + (shown ? "ok" : "NONE") + ")");
		boolean control = Host.until(() -> a.findViewById(R.id.imageView3).isSelected(), 5000);
		System.out.println("start: control " + (control ? "taken, control packets going out" : "NOT taken"));
		shot("pictures");
		long t = System.currentTimeMillis() / 1000 * 1000;
		System.out.println("start: tap photo");
		a.findViewById(R.id.imageView1).performClick();
		Host.pump(3200);	// photo and record buttons share a 3 s debounce
		System.out.println("start: tap record");
		a.findViewById(R.id.imageView2).performClick();
		Host.pump(3600);
		shot("recording");
		System.out.println("start: tap record again");
		a.findViewById(R.id.imageView2).performClick();
		Host.pump(1500);
		for (File f : new File(Host.MEDIA).listFiles())
			if (f.lastModified() >= t && (f.getName().endsWith(".jpg") || f.getName().endsWith(".mp4")))
				System.out.println("start: saved " + f + " " + f.length() + " bytes, ffprobe: " + String.join(",", Host.probe(f)));
		System.out.println("start: press back");
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.until(() -> a.isFinishing(), 3000);
	}

	/** The system's part: the old screen goes, the started one comes up and is shown. */
	private void open(Intent i) throws Exception {
		close();
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		ctl = Robolectric.buildActivity(c, i).setup();
		Host.pump(800);
		System.out.println("screen: " + c.getSimpleName());
		shot(null);
	}

	private void close() {
		try {
			if (ctl != null)
				ctl.pause().stop().destroy();
		} catch (RuntimeException e) {
		}
	}

	private void shot(String what) throws Exception {
		File f = new File(shots, String.format("%02d-%s%s.png", ++n, ctl.get().getClass().getSimpleName(),
				what == null ? "" : "-" + what));
		Host.screenshot(ctl.get(), f);
		System.out.println("screen: " + ctl.get().getClass().getSimpleName() + (what == null ? "" : " (" + what + ")") + " -> " + f);
	}
}
