/*
 * Robolectric tests that tap through ModeActivity, SettingActivity and HelpActivity, checking
 * results through the values gx_PreferenServer reads back and through the next activity each
 * screen starts.
 */
package com.fenbetia.jianjian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.app.util.MyApplication;
import com.fenbetia.util.gx_PreferenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ModeActivity, SettingActivity and HelpActivity, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Class name of the next started activity, or null when none was started; each call takes that
	 * intent off the queue.
	 */
	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void eachCarSavesItsKindAndOpensTheVideoScreen() {
		ModeActivity mode = Robolectric.setupActivity(ModeActivity.class);
		gx_PreferenServer prefs = new gx_PreferenServer(mode);
		// A full back press (down then up) is expected to open a confirm dialog and leave the
		// screen running.
		mode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());	// back asks first
		assertFalse(mode.isFinishing());
		// The yellow car stores 1 and the red car stores 0, each then opening HVideo.
		mode.findViewById(R.id.img_yellow_car).performClick();
		assertEquals(1, prefs.Get_Aircraft_Car());
		assertEquals(HVideo.class.getName(), next(mode));

		mode = Robolectric.setupActivity(ModeActivity.class);
		mode.findViewById(R.id.img_red_car).performClick();
		assertEquals(0, prefs.Get_Aircraft_Car());
		assertEquals(HVideo.class.getName(), next(mode));
		assertTrue(mode.isFinishing());
	}

	@Test
	public void settingsAreWrittenShownAgainAndBackReturns() {
		MyApplication.device_name = "";
		SettingActivity s = Robolectric.setupActivity(SettingActivity.class);
		gx_PreferenServer prefs = new gx_PreferenServer(s);
		// One tap on the hand image sets the hand flag to 1 and radioButton3 stores TF flag 2;
		// relativelayout5 then stays hidden.
		s.findViewById(R.id.lw_replacement_hand_image).performClick();
		s.findViewById(R.id.radioButton3).performClick();
		assertEquals(1, prefs.Get_Hand_Flag());
		assertEquals(2, prefs.Get_TF_Flag());
		assertEquals(View.GONE, s.findViewById(R.id.relativelayout5).getVisibility());

		// With TF and HD stored as 1, a new screen must show radioButton3 checked, the hand icon
		// open and relativelayout5 visible.
		prefs.Save_TF_sdcard(1);
		prefs.Save_HD_Date(1);
		s = Robolectric.setupActivity(SettingActivity.class);
		assertTrue(((RadioButton) s.findViewById(R.id.radioButton3)).isChecked());
		ImageView hand = (ImageView) s.findViewById(R.id.lw_replacement_hand_image);
		assertEquals(R.drawable.open_icon, shadowOf(hand.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, s.findViewById(R.id.relativelayout5).getVisibility());
		// the first tap turns a stored flag off
		hand.performClick();
		// The manual image tap turns the HD flag from 1 to 0.
		s.findViewById(R.id.lw_manual_image).performClick();
		assertEquals(0, prefs.Get_Hand_Flag());
		assertEquals(0, prefs.Get_HD_Flag());
		assertEquals(R.drawable.close_icon, shadowOf(hand.getDrawable()).getCreatedFromResId());

		s.findViewById(R.id.lw_setting_back).performClick();
		assertEquals(ModeActivity.class.getName(), next(s));
	}

	@Test
	public void helpPagesStopAtBothEndsAndBackReturns() {
		HelpActivity h = Robolectric.setupActivity(HelpActivity.class);
		Gallery g = (Gallery) h.findViewById(R.id.helpGallery);
		// Three right taps from page 0 stop at position 2 and three left taps stop at 0, so the
		// gallery neither wraps nor runs past its ends.
		for (int i = 0; i < 3; i++)
			h.findViewById(R.id.rightRtn).performClick();
		assertEquals(2, g.getSelectedItemPosition());
		for (int i = 0; i < 3; i++)
			h.findViewById(R.id.leftRtn).performClick();
		assertEquals(0, g.getSelectedItemPosition());
		h.findViewById(R.id.backRtn).performClick();
		assertEquals(ModeActivity.class.getName(), next(h));
	}
}
