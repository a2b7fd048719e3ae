/*
 * Shows a settings screen whose toggles and radio choices are read from gx_PreferenServer when the
 * activity is created and written back on each tap. onCreate loads the stored flags into fields,
 * init looks up the views and sets their starting state from those fields, and Lw_setting_Listener
 * sends the clicks to onClick, which dispatches by view id. Each on/off toggle keeps a running
 * counter whose parity is the flag, and tapping the manual or replacement image also sets
 * MyApplication.HD_true. Leaving goes either back through onBackPressed or on to ModeActivity,
 * chosen by the stored camera name.
 */
package com.fenbetia.jianjian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.util.MyApplication;
import com.fenbetia.util.gx_PreferenServer;

public class SettingActivity extends Activity implements OnClickListener{

	private ImageView lw_auto_saveImge = null,
				lw_manual_image = null,
				lw_replacement_hand = null,
				lw_setting_back = null;
	private TextView lw_clean_parameter = null ;
	private RadioButton radioButton1 = null,
						radioButton2 = null,
						radioButton3 = null;
	private RelativeLayout relativelayout4 = null ,relativelayout5 = null;
	/**
	 * Decides which of the two exit routes Lw_Setting_Back and onKeyUp take.
	 */
	private String camera_Name = "";
	/**
	 * A value of 1 shows relativelayout5 unless MyApplication.device_name is fh; any other value
	 * hides it.
	 */
	private int TF_sdcard = 0;
	/**
	 * Counters grow by one per tap and only their parity matters: each matching _flag holds
	 * count%2, where 0 is painted closed and 1 open.
	 */
	private int HD_count = 0,HD_flag = 0,hand_count = 0,hand_flag = 0,
			TF_hand_flag = 0 ,WIFI_count = 0,wifi_flag = 0,vp_flag = 0;
	private gx_PreferenServer preferenServer ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gx_setting2);

		preferenServer = new gx_PreferenServer(SettingActivity.this);
		hand_flag = preferenServer.Get_Hand_Flag();

		HD_flag = preferenServer.Get_HD_Flag();
		// The toggles count on from the stored flags, so the first tap flips them.
		hand_count = hand_flag;
		HD_count = HD_flag;
		TF_hand_flag = preferenServer.Get_TF_Flag();
		wifi_flag = preferenServer.Get_HD_Flag();
		vp_flag = preferenServer.Get_VP();
		camera_Name = preferenServer.Get_camera_Name();
		TF_sdcard =  preferenServer.Get_TF_sdcard();
		// init must run before Lw_setting_Listener, because the listener step uses the views that
		// init looks up.
		init();
		Lw_setting_Listener();
	}
	private void init(){
		relativelayout5 = (RelativeLayout) findViewById(R.id.relativelayout5);
		lw_auto_saveImge = (ImageView) findViewById(R.id.lw_auto_saveImage);
		lw_setting_back = (ImageView) findViewById(R.id.lw_setting_back);
		lw_clean_parameter = (TextView) findViewById(R.id.lw_clean_parameters);
		lw_manual_image = (ImageView) findViewById(R.id.lw_manual_image);
		lw_replacement_hand = (ImageView) findViewById(R.id.lw_replacement_hand_image);
		relativelayout4 = (RelativeLayout) findViewById(R.id.relativelayout4);
		radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
		radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
		radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
		if(hand_flag == 0){
			lw_replacement_hand.setImageResource(R.drawable.close_icon);
		}else{
			lw_replacement_hand.setImageResource(R.drawable.open_icon);
		}
		// The manual image is repainted only when vp_flag is 1; otherwise it keeps the drawable
		// from the layout.
		if(vp_flag == 1){
			if(HD_flag == 0){
				lw_manual_image.setImageResource(R.drawable.close_icon);
			}else{
				lw_manual_image.setImageResource(R.drawable.open_icon);
			}
		}
		// Stored TF value 1 checks radioButton2, 2 checks radioButton3, and anything else,
		// including 0, checks radioButton1, matching the values onClick saves.
		if(TF_hand_flag == 1){
			radioButton2.setChecked(true);
		}else if(TF_hand_flag == 2){
			radioButton3.setChecked(true);
		}else {
			radioButton1.setChecked(true);
		}
		// On fh devices row 5 stays hidden whatever TF_sdcard holds.
		if(MyApplication.device_name.equals("fh")){
			relativelayout5.setVisibility(View.GONE);
		}else {
			if(TF_sdcard == 1){
				relativelayout5.setVisibility(View.VISIBLE);
			}else{
				relativelayout5.setVisibility(View.GONE);
			}
		}
	}
	private void Lw_setting_Listener(){
		lw_setting_back.setOnClickListener(this);
		lw_auto_saveImge.setOnClickListener(this);
		lw_clean_parameter.setOnClickListener(this);
		lw_manual_image.setOnClickListener(this);
		lw_replacement_hand.setOnClickListener(this);
		relativelayout4.setOnClickListener(this);
		radioButton1.setOnClickListener(this);
		radioButton2.setOnClickListener(this);
		radioButton3.setOnClickListener(this);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the back key leaves by the same two routes as the back image, and the event is
		// still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(camera_Name.equals("fh")){
				SettingActivity.this.onBackPressed();
			}else {
				StartIntent(SettingActivity.this, ModeActivity.class);
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	/**
	 * finish is called before the target starts, so this screen is not returned to from the next
	 * one.
	 */
	private void StartIntent(Context context,Class<?>c){
		finish();
		startActivity(new Intent(context,c));
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lw_setting_back:
			Lw_Setting_Back();
			break;
		case R.id.lw_manual_image:
			Lw_Hand_HD();
			// HD_true is raised on every tap, whether the flag just turned on or off.
			MyApplication.HD_true  = true;
			break;
		case R.id.lw_replacement_hand_image:
			Lw_Hand_Replacement();
			break;
		case R.id.radioButton1:
			preferenServer.Save_TF_Date(0);
			break;
		case R.id.radioButton2:
			preferenServer.Save_TF_Date(1);
			break;
		case R.id.radioButton3:
			preferenServer.Save_TF_Date(2);
			break;
		}
	}
	private void Lw_Hand_HD() {
		HD_count ++;
		// For example, three taps from a stored 0 make HD_count 3, so HD_flag is 1 (open).
		HD_flag = HD_count%2;
		if(HD_flag == 0){
			lw_manual_image.setImageResource(R.drawable.close_icon);
		}else{
			lw_manual_image.setImageResource(R.drawable.open_icon);
		}
		preferenServer.Save_HD_Date(HD_flag);
	}
	/**
	 * Works the same parity toggle as Lw_Hand_HD for the replacement flag: from a stored 1, the
	 * first tap makes hand_count 2 and the flag 0 (closed), and that value is saved through
	 * Save_Replacement_Date.
	 */
	private void Lw_Hand_Replacement() {
		hand_count ++;
		hand_flag = hand_count%2;
		if(hand_flag == 0){
			lw_replacement_hand.setImageResource(R.drawable.close_icon);
		}else{
			lw_replacement_hand.setImageResource(R.drawable.open_icon);
		}
		preferenServer.Save_Replacement_Date(hand_flag);
		MyApplication.HD_true = true;
	}

	private void Lw_Setting_Back() {
		if(camera_Name.equals("fh")){
			SettingActivity.this.onBackPressed();
		}else {
			StartIntent(SettingActivity.this, ModeActivity.class);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
