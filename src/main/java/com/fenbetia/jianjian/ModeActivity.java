/*
 * The home menu screen. Each car image stores 1 or 0 through Set_Aircraft_Car and then replaces
 * this screen with a video activity. The other images open help or settings, or ask to exit. init
 * reads stored settings and checks the system codec list for an OMX h264 decoder. The choice
 * between HVideo and BVideo tests MediaCodec_i first and then that check. The back image and the
 * hardware back key both show the same dialog, whose confirm button kills the process.
 */
package com.fenbetia.jianjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.util.MyApplication;
import com.fenbetia.util.gx_PreferenServer;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModeActivity extends Activity implements View.OnClickListener {

	private gx_PreferenServer preferenServer;
	private ImageView img_setting, img_back, img_yellow_car, img_red_car,
			img_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modelayout);
		init();
	}

	private int MediaCodec_i = 0;
	private boolean Hardcode = false;
	private String Device_VER = "";
	private TextView textView2;

	private void init() {
		img_yellow_car = (ImageView) findViewById(R.id.img_yellow_car);
		img_red_car = (ImageView) findViewById(R.id.img_red_car);
		img_info = (ImageView) findViewById(R.id.img_info);
		img_back = (ImageView) findViewById(R.id.img_back);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		textView2 = (TextView) findViewById(R.id.textView2);

		img_setting.setOnClickListener(this);
		img_yellow_car.setOnClickListener(this);
		img_red_car.setOnClickListener(this);
		img_info.setOnClickListener(this);
		img_back.setOnClickListener(this);

		preferenServer = new gx_PreferenServer(this);// 获取sharedPerference的“服务”

		// The codec check runs once per onCreate, and its result is kept in Hardcode for onClick.
		Hardcode = isSupportMediaCodecHardDecoder();
		MediaCodec_i = preferenServer.Get_MediaCodec();
		// Overwrites the stored value, so the first test in onClick always passes and both cars
		// start HVideo.
		MediaCodec_i = 1;
		Device_VER = preferenServer.Get_Aircraft_Date();
	}

	protected void onResume() {
		super.onResume();
		// textView2 is set only when both this Device_VER and MyApplication.Device_VER are
		// non-null. Otherwise it keeps its visibility from the layout.
		if (Device_VER != null) {
			if (MyApplication.Device_VER != null) {
				textView2.setVisibility(View.VISIBLE);
				textView2.setText("Device Ver:" + Device_VER);
			}
		}
		Log.d("wzg", "onResume()==DeviceListLocalActivity");
	};

	public void onClick(View v) {
		switch (v.getId()) {
		// 退行键
		case R.id.img_back:
			back_AlertDialog();
			break;
		case R.id.img_yellow_car:// Drone 选择
			preferenServer.Set_Aircraft_Car(1);
			// Example: with MediaCodec_i 0 and an OMX h264 codec listed, BVideo opens; with no
			// such codec, HVideo opens.
			if (MediaCodec_i == 1) {
				StartIntent(this, HVideo.class);
			} else if (Hardcode) {
				StartIntent(this, BVideo.class);
			} else {
				StartIntent(this, HVideo.class);
			}
			break;
		case R.id.img_info:// 帮助键
			StartIntent(this, HelpActivity.class);
			break;
		case R.id.img_setting:

			StartIntent(this, SettingActivity.class);
			break;
		case R.id.img_red_car:
			preferenServer.Set_Aircraft_Car(0);
			if (MediaCodec_i == 1) {
				StartIntent(this, HVideo.class);
			} else if (Hardcode) {
				StartIntent(this, BVideo.class);
			} else {
				StartIntent(this, HVideo.class);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * finish comes first but does not stop the following startActivity, so the target replaces
	 * this screen in the back stack.
	 */
	private void StartIntent(Context context, Class<?> cls) {
		finish();
		startActivity(new Intent(context, cls));
	}

	protected void back_AlertDialog() {
		// 生成一个提示对话框，点击确定则退出程序
		AlertDialog isExit = new AlertDialog.Builder(this).create();
		// 设置对话框标题
		isExit.setTitle(R.string.dia_caption);
		isExit.setMessage(getString(R.string.msg_exitapp));
		// 添加监听
		isExit.setButton(getString(R.string.btn_confirm), listener);
		isExit.setButton2(getString(R.string.btn_cancel), listener);
		// 显示对话框
		isExit.show();
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				break;
			case AlertDialog.BUTTON_NEGATIVE:// "返回"按钮不执行操作

				break;
			default:
				break;
			}
		}
	};

	// 物理按键退出返回的判断
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is left out of super, which would track it and finish this screen on key up. Only
		// the first down event of a back press opens the dialog; auto-repeats do not.
		boolean handled = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back_AlertDialog();
		}
		return handled;
	}

	public boolean isSupportMediaCodecHardDecoder() {
		boolean isHardcode = false;
		XmlPullParser xmlPullParser = null;
		FileInputStream in = null;
		// Reads the system codec list. If the file is missing or cannot be opened, in stays null
		// and the method returns false.
		File file = new File("/system/etc/media_codecs.xml");
		try {
			in = new FileInputStream(file);
		} catch (Exception e2) {
		}
		try {
			if (in != null) {
				XmlPullParserFactory pullFactory;
				pullFactory = XmlPullParserFactory.newInstance();
				xmlPullParser = pullFactory.newPullParser();

				xmlPullParser.setInput(in, "UTF-8");
				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tagName = xmlPullParser.getName();
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("MediaCodec".equals(tagName)) {
							// Reads the attribute by position, so only the first attribute of each
							// MediaCodec tag is checked.
							String componentName = xmlPullParser.getAttributeValue(0);
							// The test is case-sensitive. Once true, the flag stays true while the
							// rest of the document is read.
							if (componentName.startsWith("OMX.")) {
								// 正常的需要AVC
								if (componentName.contains("h264")) {
									isHardcode = true;
								}
							}
						}
						break;
					default:
						break;
					}
					eventType = xmlPullParser.next();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return isHardcode;
	}

	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
