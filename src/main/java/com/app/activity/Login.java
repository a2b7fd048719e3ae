/*
 * Runs the connection screen for a camera device. While the activity is resumed, a timer checks
 * the Wi-Fi name every 3 s. On a matching network it sets device mode and, 2 s later, calls
 * Login_conn on the UI thread. Login_conn fills the fields with fixed connection values and logs
 * in through FHSDK. A non-zero user id stops polling, saves the fields when the checkbox is ticked
 * and opens VideoPlay. Losing window focus stops polling, frees the codec and closes the recording
 * file. onCreate restores saved fields from the LoginInfo preferences.
 */
package com.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.P2PCam.VideoActivity;
import com.app.util.ActivtyUtil;
import com.app.util.MyApplication;
import com.app.util.WLANCfg;
import com.fenbetia.jianjian.HelpActivity;
import com.fenbetia.jianjian.R;
import com.fenbetia.jianjian.SettingActivity;
import com.fenbetia.util.gx_PreferenServer;
import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;

import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class Login extends Activity {
	private static String TAG = "LoginActivity";
	/**
	 * Static, so it is shared across instances. findView sets it, and rememberTheData reopens it
	 * if it is still null.
	 */
	static SharedPreferences sp = null;
	static String FILE = "LoginInfo";
	static String YES = "yes";
	static String NO = "no";
	protected EditText edtDNS;
	protected EditText edtIPAddr;
	protected EditText edtPort;
	protected EditText edtUserName;
	protected EditText edtPassword;
	protected Button btnConnect;
	private ImageView img_red_car;
	private ImageView img_back;
	private ImageView img_setting;
	private ImageView img_info;
	private CheckBox checkBox;
	protected static String sIPAddr;
	protected static String sPort;
	protected static String sUserName;
	protected static String sPassword;
	private String isMemory = "";
	/**
	 * When true on entry to findView, the static address and port already held are shown instead
	 * of the saved ones, and the flag is then cleared.
	 */
	public static boolean isItemSelected = false;

	private TextView textView2;

	private WLANCfg mWifiCfg;

	/**
	 * Created with the activity. stopTimer sets it to null and startTimer builds a new one,
	 * because a cancelled Timer cannot be scheduled again.
	 */
	private Timer mTimer = new Timer();// 连接定时器

	/**
	 * Built during activity construction on the main thread, so its runnables run on the UI thread
	 * even when posted from the timer thread.
	 */
	private Handler handler = new Handler();

	private int HD_flag = 0;

	/**
	 *定时器
	 */
	private void startTimer() {
		if (null == mTimer) {
			mTimer = new Timer();
		}
		// Delay 0 and period 3000: the first check runs at once, then every 3 s, on the timer's
		// own thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			zdLogin();
			}
		}, 0, 3000);
	}

	/**
	 *关闭定时器
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Attempts the timer already queued are dropped with it; onResume queues them again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This also fires when a dialog such as the exit prompt covers the window, and polling
		// stays off until the next onResume.
		if (!hasFocus) {
			VideoActivity.codecDeAlloc();
			stopTimer();
			// raf is set only after cb_data has run at least once.
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setTitle("用户登录");
		setContentView(R.layout.login);
		// 界面管理
		MyApplication.getInstance().addActivity(Login.this);
		VideoActivity.codecInit();
		// 初始化控件
		findView();
		setListener();
		// 监听wifi的热点
		mWifiCfg = new WLANCfg(this);
		
	}

	private void zdLogin() {
		// If the name does not contain the marker, deviceMode is cleared and no attempt is queued
		// for this tick.
		if (mWifiCfg.getWifiName().contains("JJRCFPV_TEST")) {
			MyApplication.deviceMode = true;
			// Each timer tick on a matching network queues another attempt 2 s later, so attempts
			// keep coming every 3 s until stopTimer runs and drops them.
			handler.postDelayed(new Runnable() {
				public void run() {
					Login_conn();
				}
			}, 2000);
		} else {
			MyApplication.deviceMode = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}
	
	private void setListener() {
		// 监听初始化连接
		btnConnect.setOnClickListener(btnConneectListener);
		img_red_car.setOnClickListener(imgConneectListener);
		edtDNS.setOnFocusChangeListener(edtDNSListener);
		// 返回主界面
		img_back.setOnClickListener(backListener);
		// 设置界面
		img_setting.setOnClickListener(settingListener);

		img_info.setOnClickListener(infoListener);
	}

	/**
	 * When focus leaves the DNS field, the entered host name is resolved and the IP field is
	 * filled with the result.
	 */
	private View.OnFocusChangeListener edtDNSListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				final String mDNS = edtDNS.getText().toString();
				if (null != mDNS) {
					// The lookup goes to the network, so it runs off the UI thread.
					new Thread() {
						public void run() {
							try {
								InetAddress address = InetAddress.getByName(mDNS);
								final String mIPAddr = address.getHostAddress();

								if (mIPAddr.length() >= 8) {
									// The view may only be changed on the UI thread, so the update
									// is posted there.
									edtIPAddr.post(new Runnable() {
										public void run() {
											edtIPAddr.setText(mIPAddr);
										}
									});
								}
							} catch (UnknownHostException e) {
								// An unresolvable name leaves the IP field unchanged.
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		}
	};

	/**
	 * 监听初始化连接
	 */
	private View.OnClickListener btnConneectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Login_conn();
		}
	};

	/**
	 * 监听图片按钮的连接
	 */
	private View.OnClickListener imgConneectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Login_conn();
		}
	};

	private void StartIntent(Context packageContexts,
			Class<?> packageContexts2Activity) {
		Intent intent = new Intent(packageContexts, packageContexts2Activity);
		startActivity(intent);
	}

	/**
	 * 返回主界面
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			back_AlertDialog();
		}
	};

	private View.OnClickListener settingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			StartIntent(Login.this, SettingActivity.class);
		}
	};
	private View.OnClickListener infoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			StartIntent(Login.this, HelpActivity.class);
		}
	};

	private void findView() {
		edtDNS = (EditText) findViewById(R.id.edtDNS);
		edtIPAddr = (EditText) findViewById(R.id.edtIPAddr);
		edtPort = (EditText) findViewById(R.id.edtPort);
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		btnConnect = (Button) findViewById(R.id.btnConnect);
		img_red_car = (ImageView) findViewById(R.id.img_red_car);
		
		img_back = (ImageView) findViewById(R.id.img_back);
		img_setting = (ImageView) findViewById(R.id.img_setting);

		img_info = (ImageView) findViewById(R.id.img_info);

		checkBox = (CheckBox) findViewById(R.id.checkBox1);
		textView2 = (TextView) findViewById(R.id.textView2);
		if (MyApplication.Device_VER != null) {
			textView2.setVisibility(View.VISIBLE);
			textView2.setText("Device Ver:" + MyApplication.Device_VER);
		}
		
		sp = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);

		preferenServer = new gx_PreferenServer(this);
		// HD_flag is 0 on a new instance, so this sets 5. It becomes 7 only if findView runs again
		// on the same instance.
		if (HD_flag == 0) {
			HD_flag = 5;
		} else {
			HD_flag = 7;
		}

		isMemory = sp.getString("isMemory",NO);
		/** init ipaddr and port **/
		if (!isItemSelected) {
			sIPAddr = sp.getString("ip", "");
			sPort =  sp.getString("port", "");

		} else {
			isItemSelected = false;
		}
		sUserName = sp.getString("username", "");
		if (!sIPAddr.equals(""))
			edtIPAddr.setText(sIPAddr);
		if (!sPort.equals(""))
			edtPort.setText(String.valueOf(sPort));
		if (!sUserName.equals(""))
			edtUserName.setText(sUserName);

		/** init checkbox state and password **/
		if (isMemory.equals(YES)) {
			sPassword =  sp.getString("password", "");
			
			if (!sPassword.equals(""))
				edtPassword.setText(sPassword);
			checkBox.setChecked(true);
		} else {
			if ("".equals(sIPAddr)) {
				edtIPAddr.requestFocus();
			} else {
				edtPassword.requestFocus();
			}

		}
		
	}

	private boolean login_two=true;
	private void Login_conn() {

		// The camera.ip system property, when set, overrides the default address. Each attempt
		// overwrites whatever the fields held, including restored values.
		String mIPAddr = System.getProperty("camera.ip", "172.16.10.1");
		String mUserName = "camuser";
		String mPassword = "YOUR_PASSWORD";
		int mPort = 8888;

		edtIPAddr.setText(mIPAddr);
		edtPort.setText(String.valueOf(mPort));
		edtUserName.setText(mUserName);
		edtPassword.setText(mPassword);

		// A blank user name, a blank password or a port of 0 or less shows an error alert instead
		// of logging in.
		if (mUserName.trim().length() > 0 && mPassword.trim().length() > 0
				&& mPort > 0) {
			FHSDK.apiInit();
			// and cmd login to proC and get a userid
			PlayInfo.userID = FHSDK.login(mIPAddr, mPort, mUserName,mPassword);
			// A user id of 0 means the login failed.
			if (0 != PlayInfo.userID) {
				
				// 停止定时器
				stopTimer();

				// make an intent to jump to layout_video
				
				rememberTheData();
				// Playback settings are reset to 0 before VideoPlay opens.
				PlayInfo.transMode = 0;
				PlayInfo.playType = 0;
				PlayInfo.frameCacheNum = 0;
					Intent intent = new Intent(Login.this, VideoPlay.class);
					startActivity(intent);
				
			} else {
				
				// login_two is never set back to true. So only the first failure on this instance
				// retries at once, and every later failure shows the timeout toast.
				if (login_two) {
					login_two=false;
					Login_conn();
				}else {
					// login fail
					ActivtyUtil.openToast(Login.this,"连接超时...");
					
				}
			}
		} else {
			ActivtyUtil.showAlert(Login.this, Login.this.getText(R.string.error),
					Login.this.getText(R.string.error_input), Login.this
							.getText(R.string.btn_ok));
		}
		
	}

	/**
	 * Runs after Login_conn has filled the fields, so the stored ip, port and credentials are the
	 * values written there. commit writes synchronously.
	 */
	public void rememberTheData() {
		if (checkBox.isChecked()) {
			if (sp == null) {
				sp = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor spEditor = sp.edit();
			spEditor.putString("ip", edtIPAddr.getText().toString().trim());
			spEditor.putString("port", edtPort.getText().toString().trim());
			spEditor.putString("username", edtUserName.getText().toString().trim());
			spEditor.putString("password", edtPassword.getText().toString().trim());
			spEditor.putString("userID", String.valueOf(PlayInfo.userID));
			spEditor.putString("isMemory", YES);
			
			spEditor.commit();
		} else {
			if (!checkBox.isChecked()) {
				if (sp == null) {
					sp = this.getSharedPreferences(FILE,Context.MODE_PRIVATE);
				}
				SharedPreferences.Editor spEditor = sp.edit();
				spEditor.putString("isMemory", NO);
				spEditor.commit();
			}
		}
	}

	/**
	 * Back opens the exit confirmation, and other keys get no handling here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back_AlertDialog();
		}
		return false;
	}

	/**
	 * setButton and setButton2 attach the shared listener as the positive and negative buttons.
	 */
	protected void back_AlertDialog() {
		AlertDialog isExit = new AlertDialog.Builder(Login.this).create();
		isExit.setTitle(R.string.dia_caption);
		isExit.setMessage(getString(R.string.msg_exitapp));
		isExit.setButton(getString(R.string.btn_confirm), listener);
		isExit.setButton2(getString(R.string.btn_cancel), listener);
		isExit.show();
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// Confirm asks MyApplication to close the application. Cancel only dismisses the
			// dialog.
			case AlertDialog.BUTTON_POSITIVE:
				MyApplication.getInstance().exit();// 关闭程序
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				
				break;
			}		
		}
	};

	private gx_PreferenServer preferenServer;
	private byte[] decodebuf = null;
	private boolean reftrue = true;
	RandomAccessFile raf = null;
	
	/**
	 * On the first call it allocates decodebuf and opens the recording file, truncated to length
	 * 0. Every call then appends len bytes of data. If the open fails, raf stays null, each
	 * write's exception is swallowed, and nothing is recorded.
	 */
	private Define.CbDataInterface fDatafun = new Define.CbDataInterface() {
		
		@SuppressWarnings("unused")
		@Override
		public void cb_data(int type, byte[] data, int len) {
			Log.d("wzg", "type="+type+" len = "+ len+ "data=="+data[0]);
			// reftrue is cleared on the first call, so the setup runs once per instance.
			if (true == reftrue) {
				reftrue = false;
				decodebuf = new byte[1658880];
				try {
					raf = new RandomAccessFile("/mnt/sdcard/test.h264", "rw");
					raf.setLength(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				raf.write(data, 0, len);
			} catch (Exception e) {
			}
		}
	};
	
}
