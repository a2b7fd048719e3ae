/*
 * Shows a gallery of help pages that three image buttons control. The left and right buttons move
 * the selection one item, staying in range, and the back button leaves the screen. onCreate sets
 * up the gallery adapter and the listeners, and reads the stored camera name that onClick checks
 * to choose how back behaves. The hardware back key opens an exit dialog whose confirm button
 * kills the process.
 */
package com.fenbetia.jianjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fenbetia.util.HelpBaseAdapter;
import com.fenbetia.util.gx_PreferenServer;

public class HelpActivity extends Activity implements View.OnClickListener {
	private Gallery gallery;
	private gx_PreferenServer preferenServer;
	private String camera_Name = "";

	public void onClick(View v) {
		// Buttons are told apart by their view tag, not their id, so every view using this
		// listener needs a tag. Any tag other than "back" or "left" counts as right.
		String tag = v.getTag().toString();// 获取触发此函数的控件的tag
		if (tag.equalsIgnoreCase("back")) {
			// Only camera_Name "fh" uses the normal back stack. Any other value, including the
			// default empty string, replaces this screen with ModeActivity.
			if (camera_Name.equals("fh")) {
				onBackPressed();
			} else {
				startActivity(new Intent(HelpActivity.this, ModeActivity.class));
				finish();
			}
			// Runs after either branch, so both ways out get the same slide animation.
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		} else if (tag.equalsIgnoreCase("left")) {
			int position = gallery.getSelectedItemPosition();
			// Keeps the selection at 0 when already on the first page.
			if (position > 0) {
				gallery.setSelection(position - 1);
			}
		} else {
			int position = gallery.getSelectedItemPosition();
			// Example: with 5 pages, pressing right at position 4 does nothing, since 4 is not
			// below 5 - 1 = 4.
			if (position < gallery.getAdapter().getCount() - 1) {
				gallery.setSelection(position + 1);
			}
		}
	}

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplayout);
		gallery = (Gallery) findViewById(R.id.helpGallery);
		gallery.setAdapter(new HelpBaseAdapter(HelpActivity.this, this));
		gallery.setSelection(0);
		
		((ImageView) findViewById(R.id.backRtn)).setOnClickListener(this);
		((ImageView) findViewById(R.id.leftRtn)).setOnClickListener(this);
		((ImageView) findViewById(R.id.rightRtn)).setOnClickListener(this);
		preferenServer = new gx_PreferenServer(HelpActivity.this);
		camera_Name = preferenServer.Get_camera_Name();
		 
		
	};
	protected void back_AlertDialog() {
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		isExit.setTitle(R.string.dia_caption);
		isExit.setMessage(getString(R.string.msg_exitapp));
		// 添加监听
		isExit.setButton(getString(R.string.btn_confirm), listener);
		isExit.setButton2(getString(R.string.btn_cancel), listener);
		isExit.show();
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:// 确定按钮
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				break;
			case AlertDialog.BUTTON_NEGATIVE:// 取消按钮

				break;
			default:
				break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			back_AlertDialog();
		}
		return false;
	};
}
