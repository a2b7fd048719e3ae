/*
 * Startup screen that waits for the aircraft link before moving on. init turns Wi-Fi on, binds a
 * UDP socket, starts the DataCmd receive thread and starts a one-second timer. The timer redraws
 * the connecting images and, every second tick, either sends "JIANJIAN" (when the connected SSID
 * contains "JJRCFPV") or counts a failed check. DataCmd answers a 0x41 reply with a six-byte
 * command and treats a 0x5A reply as the version, which stops receiving and posts message 2 so the
 * main thread closes the socket and opens the next screen. The timer task, DataCmd, sendCmd
 * threads and the handler share sta_sj, key_num, jc and dscmd.
 */
package com.fenbetia.jianjian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.app.util.MyApplication;
import com.app.util.WLANCfg;
import com.fenbetia.util.MyUtils;
import com.fenbetia.util.gx_PreferenServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** app开始启动的Activity **/
@SuppressWarnings("deprecation")
public class ConnectingActivity extends Activity {
	/**
	 * The left and right images and imgconnect show the animation frame chosen by key_num; the two
	 * result images appear only after message 3.
	 */
	private ImageView imgconleft, imgconnect, imgconright,
			imgconnectresult01, imgconnectresult02;
	private WLANCfg mWifiAdmin;
	private gx_PreferenServer preferenServer;
	private MyUtils util;
	private String wifiname;
	private String VIDEO_IP_ADDRESS = System.getProperty("device.ip", "10.42.0.1");

	/**
	 * Used both as the local port dscmd binds to and as the destination port, so replies come back
	 * to the socket DataCmd reads.
	 */
	private int PORT_CMD = 1024;

	public InetAddress iaIP = null;

	private DatagramSocket dscmd = null;
	private WifiManager wm = null;
	private int MediaCodec_i = 0;
	/**
	 * Used for both dialog buttons; only the positive button acts, killing the process, while
	 * negative just lets the dialog close.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				break;
			}
		}
	};
	private Timer mTimer = new Timer();
	private boolean link_wifi = true;
	/**
	 * Counts failed checks (no Wi-Fi, or an SSID without "JJRCFPV"); message 3 is posted only on
	 * the tick where it becomes exactly 3.
	 */
	private int jc = 0;
	/**
	 * Tick counter in 0..2 written by the timer thread; at 2 it is reset to 0 and the connection
	 * check runs, so checks happen every two seconds.
	 */
	private int key_num = 0;
	private boolean Hardcode = false;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 加载页面
				// key_num is read when the message is handled, not when it was sent, so the frame
				// drawn is whatever value the timer thread has left by then.
				draw_page1(key_num);
				draw_page2(key_num);
				draw_page3(key_num);
				break;
			case 2: // 结束页面
				stopTimer();//停止计时器
				try {
					Thread.sleep(100);//休眠 100毫秒
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Closing the socket makes DataCmd's loop condition fail, ending that thread; the
				// timer was already stopped so no more sends or redraws are queued.
				if (dscmd != null) {
					dscmd.close();
				}
				
				// A test SSID goes to a video screen: MediaCodec_i of 1 forces HVideo, otherwise
				// BVideo is chosen only when isSupportMediaCodecHardDecoder found an H.264
				// hardware codec.
				if (mWifiAdmin.getWifiName().contains("JJRCFPV_TEST")) {
					MyApplication.deviceMode = true;
				    if(MediaCodec_i == 1){ 
				    	StartIntent(getApplicationContext(),HVideo.class);
					}else{
						if(Hardcode){
							StartIntent(getApplicationContext(),BVideo.class);// 硬解码
						}else{
							StartIntent(getApplicationContext(),HVideo.class);//软解码
						}
					}
					/** 测试飞机界面 **/
				} else {
					MyApplication.deviceMode = false;
					/** 主要功能界面 **/
					Intent intent = new Intent(getApplicationContext(),
							ModeActivity.class);
					startActivity(intent);
					finish();
				}
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
				break;
			// Posted by the timer on the third failed check; tapping imgconnect hides these images
			// again and restarts the timer.
			case 3:
				stopTimer();// 停止计时器
				imgconnectresult01.setVisibility(View.VISIBLE);
				imgconnectresult02.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

		}
	};
	/**
	 * True until a version reply arrives; while false the timer sends no more handshakes and
	 * DataCmd stops reading.
	 */
	private boolean sta_sj = true;
	/**命令接收**/
	private Thread DataCmd = new Thread("udpdatacmd") {
		public void run() {
			byte[] databuf = null;
			DatagramPacket dp = null;
			while (!dscmd.isClosed()) {
				if(sta_sj){
					try {
						if (databuf == null) {
							databuf = new byte[100];
						}
						if (dp == null) {
							dp = new DatagramPacket(databuf, databuf.length, iaIP,
									PORT_CMD);
						
						}
						// Zeroing the buffer before each receive lets the version parse below find
						// the end of the text at the first NUL byte.
						Arrays.fill(databuf, (byte) 0);
						dscmd.receive(dp);
						
						if (0x41 == databuf[0]) {
							// Masking turns the signed byte into 0..255, so a byte of -1 is stored
							// as 255.
							int var = databuf[1] & 0x000000FF;
							Log.d("wzg","var=="+var);
							preferenServer.Set_Aircraft_Car(var);
							
							wifiname = mWifiAdmin.getWifiName();//获取名称
							wifiname = wifiname.replaceAll("\"", "");
							preferenServer.Set_WIFI_Name(wifiname);
							// Sent only while no version has arrived yet, through sendCmd's own
							// thread.
							byte[] aCmd1 = new byte[6];
							if (sta_sj) {
								aCmd1[0] = 0x56;
								aCmd1[1] = 0x00;
								aCmd1[2] = 0x00;
								aCmd1[3] = 0x45;
								aCmd1[4] = 0x4F;
								aCmd1[5] = 0x46;
								sendCmd(aCmd1, PORT_CMD);
							}
						// 获取版本号
						} else if (0x5A == databuf[0]) {
							/** 已经接收到版本信息，停止接收 **/
							sta_sj = false;
							String data = new String(databuf);
							// The version starts three characters after "ZC" and ends before the
							// first NUL; for the bytes "ZZC V12" followed by zeros, indexOf("ZC")
							// is 1, so the substring is 4..7, giving "V12".
							MyApplication.Device_VER = data.substring(data
									.indexOf("ZC") + 3, data.indexOf("\0"));//获取版本号
							
							preferenServer.Save_Aircraft_Date(MyApplication.Device_VER);
							/*** 主线程调用 ***/
							
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							Log.d("wzg", "a===" + MyApplication.Device_VER);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,   
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.connectlayout);
		init();
	}

	private void init() {
		MyApplication.getInstance().addActivity(this);
		imgconleft = (ImageView) findViewById(R.id.imgconleft);
		imgconnect = (ImageView) findViewById(R.id.imgconnect);
		imgconright = (ImageView) findViewById(R.id.imgconright);
		imgconnectresult01 = (ImageView) findViewById(R.id.imgconnectresult01);
		imgconnectresult02 = (ImageView) findViewById(R.id.imgconnectresult02);
		imgconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				stopTimer();
				startTimer();// 开启计时
				imgconnectresult01.setVisibility(View.GONE);
				imgconnectresult02.setVisibility(View.GONE);
			}
		});
		mWifiAdmin = new WLANCfg(this);
		preferenServer = new gx_PreferenServer(this);
		// A stored value of 1 makes the test-aircraft path use HVideo whatever the decoder check
		// finds.
		MediaCodec_i = preferenServer.Get_MediaCodec();
		mWifiAdmin.openWifi();

		try {
			iaIP = InetAddress.getByName(VIDEO_IP_ADDRESS);
			// If resolving or binding throws, dscmd stays null or unstarted and sendCmd quietly
			// skips every send.
			dscmd = new DatagramSocket(PORT_CMD);
			dscmd.setReuseAddress(true);
			DataCmd.start();// 接收命令
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The timer starts even when socket setup failed, so the failure count can still reach 3
		// and show the result images.
		startTimer();// 开启计时

		wifiname = preferenServer.Get_WIFI_Name();
		Hardcode = isSupportMediaCodecHardDecoder();
/**此处为了适应设备种类**/
		MyApplication.Flat_to_Phone = isTablet(ConnectingActivity.this);//是否为平板 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the handshake each time the screen returns to the foreground, not only on the
		// timer ticks.
		sendCmd("JIANJIAN" .getBytes(), PORT_CMD);
	}

	protected void back_AlertDialog() {
		AlertDialog isExit = new AlertDialog.Builder(ConnectingActivity.this)
				.create();
		isExit.setTitle(R.string.dia_caption);
		isExit.setMessage(getString(R.string.dia_caption));
		isExit.setButton(getString(R.string.btn_confirm), listener);
		isExit.setButton2(getString(R.string.btn_cancel), listener);
		isExit.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is left out of super, which would track it and finish this screen on key up.
		boolean handled = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			back_AlertDialog();
		}
		return handled;
	}

	private void draw_page1(int jc) {// 绘制页面
		if (jc == 1)
			this.imgconleft.setImageResource(R.drawable.imgleft1);
		else if (jc == 2)
			this.imgconleft.setImageResource(R.drawable.imgleft2);
		else if (jc == 3)
			this.imgconleft.setImageResource(R.drawable.imgleft3);
		else
			this.imgconleft.setImageResource(R.drawable.imgleft0);
	}

	private void draw_page2(int jc) {
		if (jc == 1)
			this.imgconnect.setImageResource(R.drawable.imgconnecting1);
		else if (jc == 2)
			this.imgconnect.setImageResource(R.drawable.imgconnecting2);
		else if (jc == 3)
			this.imgconnect.setImageResource(R.drawable.imgconnecting3);

		else
			this.imgconnect.setImageResource(R.drawable.imgconnecting0);
	}

	private void draw_page3(int jc) {
		if (jc == 1)
			this.imgconright.setImageResource(R.drawable.imgright1);
		else if (jc == 2)
			this.imgconright.setImageResource(R.drawable.imgright2);
		else if (jc == 3)
			this.imgconright.setImageResource(R.drawable.imgright3);
		else
			this.imgconright.setImageResource(R.drawable.imgright0);
	}

	/**
	 * 开启计时
	 */

	private void startTimer() {
		// mTimer is non-null on first use, so key_num is reset only when restarting after
		// stopTimer, as the imgconnect click does.
		if (mTimer == null) {
			mTimer = new Timer();
			key_num = 0;
		}
		mTimer.schedule(new TimerTask() {
			public void run() {
				key_num += 1;
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
				// The check runs on the tick where key_num reaches 2, after message 1 was already
				// posted for that tick.
				if (key_num == 2) {
					key_num = 0;
					if (isWiFiActive(ConnectingActivity.this)) {//连接无线网络
						
						if (mWifiAdmin.getWifiName().contains("JJRCFPV")){
							if (sta_sj) {
								wifiname = mWifiAdmin.getWifiName();
								wifiname = wifiname.replaceAll("\"", "");
								preferenServer.Set_WIFI_Name(wifiname);
								sendCmd(("JIANJIAN" ).getBytes(),
										PORT_CMD);
							}//if
						} else {
							jc += 1;
							if (jc == 3) {
								handler.sendEmptyMessage(3);
							}		
						}//if
					} else {
						jc += 1;
						if (jc == 3) {
							handler.sendEmptyMessage(3);
						}			
					}//if
				}
			}
		}, 0, 1000);
	}

	private void StartIntent(Context context, Class<?> cls) {
		// finish is called before startActivity, so this screen leaves the back stack and pressing
		// back on the new screen does not return here.
		finish();
		startActivity(new Intent(context, cls));
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * True if any network reported by getAllNetworkInfo has the type name "WIFI" and is connected;
	 * a null manager or list gives false.
	 */
	private boolean isWiFiActive(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] networkInfos = connectivityManager
					.getAllNetworkInfo();
			if (networkInfos != null) {
				for (int i = 0;; i++) {
					if (i >= networkInfos.length)
						break;
					if ((networkInfos[i].getTypeName().equals("WIFI"))
							&& (networkInfos[i].isConnected()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * 发送控制CMD
	 * 
	 * @param aCmd
	 * @param port
	 */
	private void sendCmd(final byte[] aCmd, final int port) {
		// Each send gets its own thread because Android forbids network I/O on the main thread,
		// where onResume calls this.
		new Thread("udpcmd") {
			public void run() {
				try {

					if (dscmd != null) {
						if (!dscmd.isClosed()) {
							DatagramPacket dp = new DatagramPacket(aCmd,
									aCmd.length, iaIP, port);
							dscmd.send(dp);
							Log.d("wzg", "i send a udp cmd:" + new String(aCmd));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private WifiConfiguration CreateWifiInfo(String SSID, String Password,
			int Type) {

		return mWifiAdmin.CreateWifiInfo(SSID, Password, Type);// 设置密码

	}

	private boolean isTablet(Context context) {//判断设备 
	    // The screen size bits of screenLayout are compared, so large and extra-large layouts
	    // count as tablets.
	    return (context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)
	            >=Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	/**
	 * Scans /system/etc/media_codecs.xml and returns true if any MediaCodec tag's first attribute
	 * starts with "OMX." and contains "h264"; a missing file gives false.
	 */
	public boolean isSupportMediaCodecHardDecoder() {
		boolean isHardcode = false;
		FileInputStream in = null;
		File libFile = new File("/system/etc/media_codecs.xml");
		try {
			in = new FileInputStream(libFile);
		} catch (Exception e) {
		}
		try {
			if (in != null) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(in, "UTF-8");
				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tagName = xmlPullParser.getName();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("MediaCodec".equals(tagName)) {
							   String codecName = xmlPullParser.getAttributeValue(0);
		                       if (codecName.startsWith("OMX.") && codecName.contains("h264")) 
		                       {
		                    	   isHardcode = true;
		                       }
							}
							break;
					}
					eventType = xmlPullParser.next();
				}
				return isHardcode;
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
		// Reached after a parse error, returning whatever was found before it failed.
		return isHardcode;
	}
	@Override  
    protected void onDestroy() {  
        // Stopping the timer and closing the socket ends both background loops when the screen is
        // destroyed without a version reply.
        super.onDestroy();
        stopTimer();
        if (dscmd != null) {
			dscmd.close();
		}
    }
}
