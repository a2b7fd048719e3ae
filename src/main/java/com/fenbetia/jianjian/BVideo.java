/*
 * Shows a device's live H.264 feed, records it or saves stills on the phone, and sends the device
 * control commands over UDP. onCreate binds the UDP socket and starts the reply, control and
 * recording threads. The greeting string draws reply 65, which is answered with a session token;
 * reply 66 carrying that token gives the stream port and size and starts DataCmd. DataCmd rebuilds
 * pictures from TCP packets and feeds the decoder that surfaceChanged builds, the recording queue
 * and the stills; DisplayRefresh renders the decoder output. Threads and UI share plain flags such
 * as DRefresh, dataSta, Coding and is_lx, and the stick values live in MyApplication statics.
 */
package com.fenbetia.jianjian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.P2PCam.VideoActivity;
import com.app.activity.DeviceSearch;
import com.app.util.MyApplication;
import com.app.util.WLANCfg;
import com.fenbetia.ufo.FfmpegIF;
import com.fenbetia.ufo.Mp4Muxer;
import com.fenbetia.ufo.SendFile;
import com.fenbetia.ufo.queue;
import com.fenbetia.util.HomeReceiver;
import com.fenbetia.util.Media;
import com.fenbetia.util.MyGridLayout;
import com.fenbetia.util.MyUtils;
import com.fenbetia.util.RGridLayout;
import com.fenbetia.util.gx_PreferenServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, touch and surface callback. Its views are looked up once in
 * onCreate, so every handler and every handler message assumes onCreate has run.
 */
public class BVideo extends Activity implements View.OnClickListener,
        View.OnTouchListener, SurfaceHolder.Callback {

    private SurfaceHolder mSurfaceHolder;

    /**
     * True while a phone-side recording is wanted. DisplayLX opens a muxer while it is set and no
     * file is open, and closes the file on the next queued picture after it clears; exit checks it
     * together with Coding.
     */
    private boolean is_lx = false;
    /**
     * Guards one-time start-up work. onStart posts the delayed greeting only while it is set, and
     * onResume clears it after running its own first-time block, so later restarts skip both.
     */
    private boolean one = true;
    /**
     * Last RSSI read by handler case 1; it keeps its old value when the connection reports no
     * BSSID.
     */
    private int strength = 0;

    /**
     * Sizes and places the two stick panels from the screen width, by vehicle mode and hand
     * setting. For example, on a 1920-pixel screen with Aircraft_Car_Status not 1, the left panel
     * is 662 px wide (1920 / 2.9), the right one 685 px (1920 / 2.8), and the x positions are 192
     * (1920 / 10) and 1066 (1920 / 1.8).
     */
    private void layoutSticks() {
        int rightWidth = (int) (ScreenWidth / 2.8);
        int leftWidth ;
        if (Aircraft_Car_Status == 1) {
            leftWidth = ScreenWidth / 5;// 记录左侧布局的宽度
        }else{
            leftWidth = (int) (ScreenWidth / 2.9);// 记录左侧布局的宽度
        }
        // Only the width changes; each panel keeps its current height, so this must run after the
        // layout has been measured.
        RelativeLayout.LayoutParams params_layout1 = new RelativeLayout.LayoutParams(leftWidth, leftLayout1.getHeight());
        leftLayout1.setLayoutParams(params_layout1);

        RelativeLayout.LayoutParams params_layout2 = new RelativeLayout.LayoutParams(rightWidth, relativeLayout1.getHeight());
        relativeLayout1.setLayoutParams(params_layout2);

        int Left_X;
        int left_WT;
        // With Hand_Flag 0 the left panel goes to the left position. With any other value, which
        // also selects the other layout file in onCreate, the two sets of x positions are given to
        // the opposite panels, so the left panel is placed on the right.
        if (Hand_Flag == 0) {
            int Right_X;
            int Right_WT;
            if (Aircraft_Car_Status == 1) {
                Right_X =  (int) (ScreenWidth / 1.6);
                Right_WT =  (int) (ScreenWidth / 1.6);
                Left_X = ScreenWidth / 9 ;
                left_WT = ScreenWidth / 6 ;
            }else{
                Right_X =  (int) (ScreenWidth / 1.8);
                Right_WT =  (int) (ScreenWidth / 1.8);
                Left_X = ScreenWidth / 10 ;
                left_WT = ScreenWidth / 10 ;
            }
            leftLayout1.setX(Left_X);
            lw_ufo_bottomtops.setX(left_WT);
            lw_ufo_bottom.setX(Right_WT);
            relativeLayout1.setX(Right_X);

        }else{
            int Right_X;
            int Right_WT;
            if (Aircraft_Car_Status == 1) {
                Right_X = (int) (ScreenWidth / 1.3);
                Right_WT = (int) (ScreenWidth / 1.6);
                Left_X = 0 ;
                left_WT = ScreenWidth / 6 ;
            }else{
                Right_X = (int) (ScreenWidth / 1.8);
                Right_WT = (int) (ScreenWidth / 1.8);
                Left_X = ScreenWidth / 10 ;
                left_WT = ScreenWidth / 10 ;
            }
            leftLayout1.setX(Right_X);
            lw_ufo_bottomtops.setX(Right_WT);
            lw_ufo_bottom.setX(left_WT);
            relativeLayout1.setX(Left_X);
        }
        getXY();

    }

    /****获取控制摇杆位置*********/

    private void getXY() {
        // Saves the indicator home positions that setOFF restores; this must run after layoutSticks has
        // moved the layouts.
        fy_x = lw_ufo_wt_index.getX();
        fx_x = lw_ufo_s_index.getX();
        sx_y = lw_ufo_middom_index.getY();
    }

    /**
     * Opens the next screen with a slide animation, then calls MyApplication.exitfinish. exit uses
     * it as the last step of each of its navigation paths.
     */
    private void StartIntent(Context context, Class<?> cls_name) {
        Intent intent = new Intent(context, cls_name);
        startActivity(intent);
        // 切换动画
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        MyApplication.getInstance().exitfinish();
    }

    /**
     * Back is routed through exitActivity(1), so it is refused while a recording file is open.
     * Returning false reports the key as not consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity(1);
        }
        return false;
    }

    /***** 升级*********/
    private Button button1;
    @SuppressWarnings("unused")
	private Button dianliang;
    /**
     * Set by jcSDTF. sdfile is true when the first set of upgrade files is present, and sdfilefh
     * when the second set is. Either one makes sjjc show the upgrade button and lets button1 start
     * a transfer.
     */
    private boolean sdfile = true;
    private boolean sdfilefh = true;
    @SuppressWarnings("unused")
    private boolean tffile = true;
    /**
     * Cleared by jcSDTF when the marker file is missing. While it is set, a successful upgrade
     * (handler case 15) deletes the first four upgrade files.
     */
    private boolean first_s = true;
    private File file1, file2, file3, file4, file5, file6;

    private int barWidth = 0; //记录主页面进度条的宽度
   
    /**
     * sta 1 is a user request. It is refused with a toast while Coding is non-zero, that is while
     * a recording file is open. Any other value, used for connection loss, a vehicle type mismatch
     * and a finished upgrade, leaves at once. break_true makes onClick ignore further taps once
     * leaving has begun.
     */
    public void exitActivity(int sta) {
        if (sta == 1) {
            if (Coding == 0) {
                break_true = true;
                exit();
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.Video_NO_save), 1000).show();
        } else {
            break_true = true;
            exit();
        }
    }

    /**************按键退出程序**********/

    private long exitTime = 0;

    /**
     * Debounced to once per second, because the timer, the TCP reader and the UDP reader can each
     * call exitActivity(0) for the same failure. It stops the control and display loops, tells the
     * device the session has ended with sendN while the socket is still open, and frees both
     * native queues before it navigates away.
     */
    @SuppressLint("WrongConstant")
    private void exit() {
        if (System.currentTimeMillis() - exitTime > 1000) {
            dataSta = false;
            DRefresh = false;
            exitTime = System.currentTimeMillis();
            if (dscmd != null) sendN();
            if (fileDirectory != null) {
                fileDirectory = null;
            }
            if (mTimer_s != null) {
                mTimer_s.cancel();
                mTimer_s = null;
            }
            if (queue_handle != 0) {
                queue.QueueDestroy(queue_handle);
                queue_handle = 0;
            }
            if (queue_handle_LX != 0) {
                queue.QueueDestroy(queue_handle_LX);
                queue_handle_LX = 0;
            }
            // Clearing Upback stops a later focus loss from releasing or finishing a second time
            // through onWindowFocusChanged.
            Upback = false;
            // While recording with an open muxer, the muxer is closed first and navigation follows
            // on the UI thread, as exit may run on the timer or network thread. A recording whose
            // muxer is not open yet leaves as when not recording.
            if (is_lx && Coding != 0) {
                if (Coding != 0) {
                    Video_release();
                    if (mChr != null)
                        mChr.stop();
                    if (!photo_sta) {
                        if (Coding == 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (dscmd != null)
                                        dscmd.close();
                                    if (NOWifi) {
                                        StartIntent(BVideo.this, DeviceSearch.class);
                                    } else {
                                        StartIntent(BVideo.this, ModeActivity.class);
                                    }
                                    ReleaseBmps((ViewGroup) getWindow().getDecorView());
                                }
                            });
                        }
                        return;
                    }
                }
            } else {
                // The destination is the device search screen after a connection failure (NOWifi),
                // otherwise the mode screen; photo_sta, set by the gallery button, sends the user
                // to Select_ListActivity instead. The socket is closed only after the 500 ms
                // delay, so the datagram from sendN can go out first, since sendCmd skips sending
                // once dscmd is closed.
                if (!photo_sta) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (dscmd != null)
                                dscmd.close();
                            if (NOWifi) {
                                StartIntent(BVideo.this, DeviceSearch.class);
                            } else {
                                StartIntent(BVideo.this, ModeActivity.class);
                            }
                            ReleaseBmps((ViewGroup) getWindow().getDecorView());
                        }
                    }, 500);
                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (dscmd != null)
                                dscmd.close();
                            StartIntent(BVideo.this, Select_ListActivity.class);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Only on the first start, because onResume clears one: one second later the greeting is sent
     * if the WiFi info shows an address. The timer later repeats it until the HEOF reply arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (one) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (wi.getIpAddress() != 0) {
                        sendCmd("JIANJIAN".getBytes(), PUB_PORT);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Picture buffers hold 4 bytes per pixel: 1280 x 720 x 4 = 3,686,400 bytes, or 640 x 480 x 4 =
     * 1,228,800. DataCmd picks one by MyApplication.width, and the 66 reply sizes decodebuf the
     * same way.
     */
    private int FRAME_SIZE_B = (1280 * 720 * 4); // 定义帧缓冲区大小
    private int FRAME_SIZE_H = (640 * 480 * 4); // 定义帧缓冲区大小
    /**
     * Fixed packet length of 1045 bytes on the TCP stream. DataCmd reads the header from bytes 0
     * to 13, the payload from byte 14 and a timestamp from byte 1038; udp_Command uses the same
     * size for its receive buffer.
     */
    private int PACKET_SIZE = 1028+17;
    /**
     * UDP port used both as the local bind port and as the destination port for every command sent
     * to the device.
     */
    private int PUB_PORT = 1024;
    /**
     * Device address, read from the device.ip system property with a built-in default.
     */
    private String VIDEO_IP_ADDRESS = System.getProperty("device.ip", "10.42.0.1");
    private InetAddress iaIP = null;
    private DatagramSocket dscmd = null;
    private WifiManager wm = null;
    private WifiInfo wi = null;
    private Bitmap abmp = null;
    @SuppressWarnings("unused")
    private Bitmap abmp_s = null;
    /**
     * volatile because the UI thread sets it while DataCmd and DisplayLX read it. While it is set,
     * DataCmd copies each complete picture into the recording queue and DisplayLX drains that
     * queue; Video_release clears it.
     */
    private volatile boolean beglx = false;
    private MyUtils MyUtils;
    private gx_PreferenServer preferenServer;
    private WLANCfg mWifiAdmin;
    private SurfaceView sv;
    private FrameLayout f_pb;
    private ProgressBar pb;
    private File fileDirectory;
    private String fileName = "";
    private String fileNameTate = "";
    private int ivar = 0;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editorv;
    private String SeebBar;
    private String SeebVideo;
    private String Videosta;
    private int angle = 0;
    @SuppressWarnings("unused")
    private SeekBar video_quality_seekbar;
    @SuppressWarnings("unused")
    private ImageView video_screen_180_img, video_screen_horizontal_img,
            video_screen_upright_img, video_screen_vertical_img;
    private SimpleDateFormat format1;
    /**
     * Native handles. Coding is the MP4 muxer from Mp4Muxer.EncodeInit and is 0 while no file is
     * open, which is what exitActivity, img_zhaopian and Video_release test. Decoding is the
     * still-picture decoder made in onCreate and freed in onDestroy.
     */
    private int Coding = 0, Decoding = 0;
    /**
     * Set by initPlayer on the first still, so abmp is created once, at the size the first decoded
     * picture reports.
     */
    private boolean VideoInited = false;
    private RelativeLayout lw_ufo_bottom, lw_ufo_middom, lw_ufo_bottomtops;
    private RelativeLayout relativeLayout1, leftLayout1;
    private ImageView lw_ufo_wt_left, lw_ufo_wt_right, lw_ufo_bottom_left,
            lw_ufo_bottom_retg, lw_ufo_middom_top, lw_ufo_middom_button,
            lw_ufo_wt_bg, lw_ufo_middom_bg, fanhui, imageView1, imageView2,
            imageView3, imageView4, imageView9, imageView10, imageView11,
            imageView12, imageView13, img_rev,
            img_zhongliganying, img_sanshi, img_danfan, img_zhaopian;
    private ImageView lw_ufo_wt_index, lw_ufo_s_index, lw_ufo_middom_index;
    
    private TextView textView1;
    private float fx_x;
    private float fy_x;
    private float sx_y;

    private RelativeLayout Settings_menu;
    private boolean indans_fg = true;

    private Chronometer mChr;
    private long lastClick;
    private boolean shezhi_sta = true;
    @SuppressWarnings("unused")
    private String Spotsta;
    private boolean truekz = false;
	private int Accelerator_FineTuning_Value = 0;
	private int About_FineTuning_Value = 0;
	private int Up_down_FineTuning_Value = 0;
	/**
	 * The positions of the trim indicators before their first step are kept in the _tmp fields. A
	 * step that lands exactly back on that position plays the duYin sound instead of the normal
	 * click, marking the untrimmed centre.
	 */
	private float left_Round_x = 0, right_Round_x = 0, top_Round_y = 0;
	private float left_Round_x_tmp = 0, right_Round_x_tmp = 0, top_Round_y_tmp = 0;
	/**
	 * Attitude mode, cycled 1, 2, 3 by img_sanshi. Together with indanfan and the control panel's
	 * visibility it decides the value written to MyApplication.data5.
	 */
	private int sanshi = 1;
	private Media media = null, media_paizhao = null, duYin = null;
	/**
	 * Channel values sent in the stick packet, each kept in 0..255 by Statistics and starting at
	 * 128.
	 */
	private int aileron = 128;
	private int Up_down_FineTuning = 128;
	private int About_FineTuning = 128;

	private boolean baocunsta = false;
	/********* UDP ***********/
	private int fps = 16;

	private int curwidth = 0, curheight = 0;

	private Surface surface = null;

	private long time_S = 0;

	/**
	 * 4-byte output buffers through which FfmpegIF.DecodeData returns the decoded width and
	 * height; they are read with MyUtils.byte2int.
	 */
	private byte[] wb = new byte[4];
	private byte[] hb = new byte[4];

	private int dtz = 0;

	/**
	 * While true, a home-key focus loss also runs Video_release and exitfinish; exit and
	 * img_zhaopian clear it.
	 */
	private boolean Upback = true;
	/**
	 * Main run flag. DataCmd reads the stream only while it is set and closes its TCP socket while
	 * it is clear. DisplayRefresh and DisplayLX end once it clears, and udp_Command pauses.
	 */
	private boolean DRefresh = true;
	private boolean ThreadRefresh = true;// 线程启动完成标志
	/**
	 * Native queues of 100 entries created in onCreate. queue_handle_LX carries pictures from
	 * DataCmd to DisplayLX. Whichever teardown runs first destroys each handle and zeroes it, so
	 * later teardowns skip it.
	 */
	private int queue_handle = 0;
	private int queue_handle_LX = 0;

	/**
	 * Cleared by the HEOF reply. Until then the timer re-sends the greeting on every fourth tick.
	 */
	private boolean Resend = true;
	/**
	 * Decoded pixels of a still. The 66 reply allocates it at the stream's resolution; since that
	 * reply is also what starts DataCmd, it exists before any still is taken.
	 */
	private byte[] decodebuf = null;


	/**
	 * Main-thread handler. Worker threads post msg.what codes here because toasts and views must
	 * be touched on the UI thread. A Bundle string under the key photo is checked first, whatever
	 * the code.
	 */
	private Handler handler = new Handler() {// handler处理
		public void handleMessage(Message msg) {

            // Video_release and saveScreenshot send a message whose code is left at 0 and whose
            // photo string is set. 'lxtoast' also re-arms the record button through
            // Aircraft_Recording_Status.
            String textStr = msg.getData().getString("photo");
            if (textStr != null) {
                if (textStr.equals("yes")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Phone_saved), 1000).show();
                }
                if (textStr.equals("lxtoast")) {
                    Aircraft_Recording_Status = true;
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.Save_Recording_Success), 1000).show();
                }
            }
			switch (msg.what) {
			// Sent each timer second in deviceMode. It reads the connection again so that
			// textView1 shows the current RSSI.
			case 1:
				wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wi = wm.getConnectionInfo();
				if (wi.getBSSID() != null) {
					strength = wi.getRssi();
				}
				textView1.setText("wifi信号强度：" + strength);
				break;

			// Battery percentage from the FXXXEOF reply. A value of 10 or less turns the label red
			// and shows a warning toast on each such report.
			case 3:// 电量
                if (BatteryPower <= 10) {
                    dianliang.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), zfc + getString(R.string.battery_charge), 1000).show();
                } else {
                    dianliang.setTextColor(Color.WHITE);
                }
                dianliang.setText(BatteryPower + "%");
				break;

			case 4:
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Photograph_Success), 1000).show();
				break;

			case 5:
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Photograph_Fails), 1000).show();
				break;

			// The device confirmed that recording started, so the chronometer restarts from zero
			// in red.
			case 6:
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Start_recording), 1000).show();
                mChr.setVisibility(View.VISIBLE);
                mChr.setBase(SystemClock.elapsedRealtime());
                mChr.setTextColor(Color.RED);
                mChr.start();
				break;

            // Recording did not start on the device; Aircraft_Recording_Status is set back so the
            // next tap sends a start command again.
            case 7:
                Aircraft_Recording_Status = true;
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Begin_Recording_Failure), 1000).show();
                break;

            // Cases 8 and 9 are the device's stop result, saved or failed. Both hide the timer and
            // re-arm the record button.
            case 8:
                if (mChr != null) {
                    mChr.stop();
                    mChr.setVisibility(View.GONE);
                }
                Aircraft_Recording_Status = true;
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Save_Recording_Success), 1000).show();
                break;
            case 9:
                if (mChr != null) {
                    mChr.stop();
                    mChr.setVisibility(View.GONE);
                }
                Aircraft_Recording_Status = true;
                Toast.makeText(getApplicationContext(), zfc + getString(R.string.Save_video_fails), 1000).show();
                break;

			// Posted once by DisplayRefresh after the first frame is rendered, to hide the loading
			// spinner.
			case 10:// 隐藏加载进度
				pb.setVisibility(View.GONE);
				f_pb.setVisibility(View.GONE);
				break;

			// The QOKEOF reply grants control; setNO opens the stick panel and starts the control
			// stream.
			case 11:// 轮询控制端回应
				setNO();
				break;
			case 12:// 轮询控制端回应失败
				Toast.makeText(getApplicationContext(), getString(R.string.Request_control_phone_failed),
						1000).show();
				break;

			// Reply 65 reported a vehicle type different from the saved one. udp_Command shows
			// this toast (13 or 14) and then calls exitActivity(0).
			case 13:// 手机目前wifi车 飞机设备切换
				Toast.makeText(getApplicationContext(), getString(R.string.current_side_wifi_car),
						1500).show();
				break;
			case 14:// 手机目前wifi车 飞机设备切换
				Toast.makeText(getApplicationContext(), getString(R.string.current_wifi_aircraft),
						1500).show();
				break;

			// The upgrade was accepted. The transfer is stopped, the first four upgrade files are
			// deleted while first_s is set, and the activity leaves after waiting 500 ms on this
			// thread.
			case 15:// 升级
				button1.setText(getString(R.string.Upgrade));
				Toast.makeText(getApplicationContext(), getString(R.string.File_upgrade), 1500).show();
				SendFile.StopSendFile();
				if (first_s) {
					file1.delete();
					file2.delete();
					file3.delete();
					file4.delete();
					Log.d("wzg", "===first_s==");
				}
				try {
					Thread.sleep(500);
					exitActivity(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				break;

			case 16:// 升级
				button1.setText(getString(R.string.Upgrade));
                Toast.makeText(getApplicationContext(), getString(R.string.File_transfer_failed), 1500).show();
				SendFile.StopSendFile();
				break;

            // Posted by the timer once statem reaches 2000; the session ends and exit returns to
            // device search.
            case 17:
                NOWifi = true;
                exitActivity(0);
                break;
			}
		}
	};


	private int BatteryPower = 0;
    @SuppressWarnings("unused")
    private String lastpicID_String = "";
    private Socket socketTCP = null;
    /**
     * Consecutive failed reconnect attempts after read timeouts. Any successful read resets it,
     * and the fifth failure ends the session.
     */
    private int SocketTimeout = 0;

	/**
	 * Consecutive reads that returned -1 (end of stream), each followed by a 5 ms sleep; any data
	 * resets it. At 2000, at least 10 s of such sleeps, the timer posts code 17.
	 */
	private int statem = 0;
	/*********** 接收图传 ****************/
	private Thread DataCmd = new Thread("udpdatacmd") {
		// Runs until the UDP socket closes. It connects lazily while DRefresh is set, reads
		// fixed-size packets, rebuilds each picture into framebuf and then hands the whole picture
		// to the decoder, to the recording queue and, when armed, to the still path.
		@SuppressLint("NewApi")
		public void run() {
			byte[] packetbuf = new byte[PACKET_SIZE];
			byte[] framebuf;
			DataInputStream input = null;
			InputStream inputStream = null;

			int picID = 0, lastpicID = 0, tmp_lastpicID = 0, framepos = 0, picLen = 0, framelen = packetbuf.length, framepos_s = 0, count_s = 1, pos = 0, packetSize = 0;
			int first = 1;
            long ts_temp = 0, ts_s = 0, count_ts = 0, pre_ts = 0;

			// The width was stored by the 66 reply, which runs before this thread is started.
			if (MyApplication.width == 1280) {
				framebuf = new byte[FRAME_SIZE_B];
			} else {
				framebuf = new byte[FRAME_SIZE_H];
			}

			VideoActivity.codecInit();
			
			while (!dscmd.isClosed()) {
				if (DRefresh) {
					try {
						if (socketTCP == null) {
							Log.d("wzg", "set port = " + MyApplication.SPC_PORT);
							// Connects to the port the 66 reply supplied. The 2 s read timeout
							// turns a stalled stream into a SocketTimeoutException, which the
							// catch below retries.
							socketTCP = new Socket(VIDEO_IP_ADDRESS, MyApplication.SPC_PORT);
							
							socketTCP.setSoTimeout(2000);
							inputStream = socketTCP.getInputStream();
							input = new DataInputStream(inputStream);
						}

						// Reads at framepos_s and asks only for what is still missing of the
						// current 1045-byte packet, because TCP can deliver a packet in several
						// pieces.
						count_s = input.read(packetbuf, framepos_s, framelen);
						// -1 means the peer closed the stream; it is counted in statem, which the
						// timer watches.
						if(count_s < 0){
							Thread.sleep(5);
							statem++;
							continue;
						}
						else if (count_s == 0) {
							Thread.sleep(5);
							continue;
						}
						
						statem = 0;
						SocketTimeout = 0;
                        // Only packets whose first byte is 75 are parsed. A read that starts at
                        // offset 0 with any other first byte does not advance framepos_s, so the
                        // next read overwrites it from 0 again.
                        if (75 == packetbuf[0]) {
                            if (count_s > 0) framepos_s += count_s;
                            // 包未收全，继续读取剩余部分
                            if (framepos_s < packetbuf.length) {
                                framelen = packetbuf.length - framepos_s;
                                continue;
                            }
                            // A full packet has arrived, so the next read starts a new packet at
                            // offset 0 with the full length requested.
                            framepos_s = 0;
                            framelen = packetbuf.length;

                            // Header layout: picture id at byte 1, picture length at 5, a one-byte
                            // pos at 9 and payload length at 10, each read as 4 bytes by
                            // MyUtils.byte2int, plus a timestamp at 1038.
                            picID = MyUtils.byte2int(packetbuf, 1);
                            picLen = MyUtils.byte2int(packetbuf, 5);
                            pos = packetbuf[9] & 0xFF;
                            packetSize = MyUtils.byte2int(packetbuf, 10);
                            ts_temp = MyUtils.byte2int(packetbuf, 1038);
                            // A new picture id arrives. If the previous picture is unfinished
                            // (framepos non-zero), or no picture has been accepted yet, the new id
                            // is taken only from a packet whose pos is non-zero. Until then
                            // packets are skipped without updating lastpicID, so each one is
                            // tested again; an unfinished picture is dropped by resetting
                            // framepos.
                            if(lastpicID != picID){

                                if(framepos != 0)
                                {
                                    if( picID != tmp_lastpicID)
                                        tmp_lastpicID = picID;
                                    // On a dropped picture, count_ts grows by the jump since
                                    // pre_ts, and accepted timestamps later have count_ts
                                    // subtracted. Example: pre_ts 1000 and a new picture stamped
                                    // 1040 add 40, so that picture goes out as 1000.
                                    if(ts_temp != ts_s)
                                    {
                                        ts_s = ts_temp;
                                        count_ts += (ts_temp - pre_ts);
                                        pre_ts = ts_temp;
                                    }
                                    if(pos == 0){
                                        continue ;
                                    }
                                    framepos = 0 ;
                                }
                                else if(first != 0){
                                    if(pos == 0){
                                        continue ;
                                    }
                                    first = 0 ;
                                }

                                lastpicID = picID;
                                tmp_lastpicID = picID;

                            }
                            // Drops a packet whose sizes would overrun packetbuf, framebuf or the
                            // announced picture. For example, with picLen 3000 and framepos 2062,
                            // any packetSize above 938 is dropped.
                            if (packetSize < 0 || packetSize > packetbuf.length - 14
                                    || picLen < 0 || picLen > framebuf.length
                                    || framepos + packetSize > picLen) {
                                lastpicID = picID;
                                continue;
                            }
                            // pre_ts keeps the raw timestamp, while ts_temp becomes the adjusted
                            // value passed to the decoder and the recording queue.
                            pre_ts = ts_temp;
                            ts_temp -= count_ts;
                            System.arraycopy(packetbuf, 14, framebuf, framepos, packetSize);
                            framepos += packetSize;
                            if (framepos == picLen) {
                                framepos = 0;
								// Waits at most timeoutUs, 3000 µs, for a free decoder input
								// buffer. If none is free, the picture is not decoded, but it is
								// still queued for recording and can still become a still.
								int inputBufferIndex = decoder.dequeueInputBuffer(timeoutUs);
								if (inputBufferIndex >= 0) {
									inputBuffers[inputBufferIndex].rewind();
									inputBuffers[inputBufferIndex].put(framebuf, 0, picLen);

									decoder.queueInputBuffer(inputBufferIndex, 0, picLen, ts_temp, 0);
								}

								if (beglx)
									queue.QueueSet(queue_handle_LX, framebuf, picLen, (int) ts_temp);

                                // A still is taken only when the snapshot button has armed
                                // Photographing_State and this picture's pos is non-zero. FfmpegIF
                                // decodes that picture separately into decodebuf.
                                if (Photographing_State && pos > 0) {
                                    dtz = FfmpegIF.DecodeData(Decoding, framebuf, picLen, decodebuf, null, wb, hb);
                                    if (dtz < 0) {
                                        Log.d("wzg", "CCCCCCCCCCC==");
                                    } else {
                                        if (!VideoInited) {
                                            curwidth = MyUtils.byte2int(wb, 0);
                                            curheight = MyUtils.byte2int(hb, 0);

                                            // 生成Bitmap
                                            initPlayer(curwidth, curheight);
                                        }
                                        // The decoded bytes become abmp's pixels, so decodebuf
                                        // must hold at least width x height x 4 bytes. The
                                        // FRAME_SIZE buffers give exactly that for 1280x720 and
                                        // 640x480.
                                        ByteBuffer buf = ByteBuffer.wrap(decodebuf);
                                        buf.position(0);

                                        abmp.copyPixelsFromBuffer(buf);
                                        saveScreenshot();
                                        // The file has been handled, so the snapshot button works
                                        // again.
                                        Photographing = true;
                                        Photographing_State = false;
                                    }
                                }

								// The display thread is started once, after the first complete
								// picture has been queued to the decoder; onResume sets
								// ThreadRefresh again, so it may have started already.
								if (ThreadRefresh)// 判断数据线程是否启动成功
								{
									ThreadRefresh = false;
									if (DisplayRefresh.getState() == Thread.State.NEW)
										DisplayRefresh.start();// 启动线程
								}
								

							}
						}
						
					} catch (Exception e) {
						// Exceptions are told apart by their text. A read timeout tries connect on
						// the same socket. Each failure is counted, and the fifth in a row ends
						// the session, as does a failure whose text mentions closed; both set
						// NOWifi so that exit returns to device search.
						if (e.toString().contains("SocketTimeoutException")) {
							try {
								socketTCP.connect(new InetSocketAddress(VIDEO_IP_ADDRESS, MyApplication.SPC_PORT), 0);
							} catch (IOException e2) {
								if (e2.toString().contains("closed")) {
									NOWifi = true;
									exitActivity(0);
								}
								SocketTimeout++;
								if (SocketTimeout == 5) {
									SocketTimeout = 0;
									NOWifi = true;
									exitActivity(0);
									continue;
								}
								e2.printStackTrace();
								continue;
							}
						} else if (e.toString().contains("SocketException")) {
							NOWifi = true;
							exitActivity(0);
						} else if (e.toString().contains("ConnectException")) {
							NOWifi = true;
							exitActivity(0);
						} else if (e.toString().contains("Already")) {
							NOWifi = true;
							exitActivity(0);
						} else if (e.toString().contains("closed")) {
							NOWifi = true;
							exitActivity(0);
						}
						Log.d("work","work==" + e.toString());
						e.printStackTrace();
					}
				} else {
					// With DRefresh clear, the connection is closed and the reference dropped, so
					// setting DRefresh again reconnects on the next pass.
					try {
						if (socketTCP != null) {
							input.close();
							inputStream.close();
	                        socketTCP.close();
	                        socketTCP = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
    private boolean sta_sj = true;

    /**
     * Receives the device's UDP replies until the activity is destroyed. The first byte selects
     * the handshake replies 65, 66 and 90, and text patterns select the status replies, which are
     * passed to the handler as codes.
     */
    private Thread udp_Command = new Thread("udpdatacmd") {
		byte[] aCmd;

		@SuppressLint("NewApi")
		public void run() {

			byte[] packetbuf = new byte[PACKET_SIZE];
			DatagramPacket dp = null;
			while (!isDestroyed()) {
				if (dscmd != null && !dscmd.isClosed() && DRefresh) {
					try {
						if (dp == null)
							dp = new DatagramPacket(packetbuf, packetbuf.length, iaIP, PUB_PORT);
						// setData restores the full buffer length before each receive. A receive
						// shortens the packet's length to the size of the datagram it got, and
						// without this reset later datagrams would be cut to that size.
						dp.setData(packetbuf);
						dscmd.receive(dp);

						// Reply 65: byte 1 is the device's vehicle type. A mismatch with the saved
						// type shows a toast and leaves. A match sends the resolution request
						// again (setYJ or setRJ by hd_flag) and answers with command 74, which
						// carries a fresh session token that reply 66 must echo.
						if (65 == packetbuf[0]) {
							int carFlag = packetbuf[1] & 0xFF;
							int savedCar = preferenServer.Get_Aircraft_Car();
							if (carFlag != savedCar) {
								if (carFlag == 1) {
									Message msg = new Message();
									msg.what = 13;
									handler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 14;
									handler.sendMessage(msg);
								}
								exitActivity(0);
								continue;
							} else {
								preferenServer.Set_Aircraft_Car(carFlag);
								if (hd_flag == 1) {
									setYJ();
								} else
									setRJ();

								// The token is the low 32 bits of the current time in
								// milliseconds, kept by the int cast.
								MyApplication.time_PORT = (int) System.currentTimeMillis();

								// The token is sent low byte first: 0x12345678 goes out as 0x78
								// 0x56 0x34 0x12, followed by the three trailer bytes that every
								// command here ends with.
								aCmd = new byte[] { 74, (byte) (MyApplication.time_PORT & 0xff), (byte) ((MyApplication.time_PORT & 0xff00) >> 8),
										(byte) ((MyApplication.time_PORT & 0xff0000) >> 16), (byte) ((MyApplication.time_PORT & 0xff000000) >> 24),
										69, 79, 70 };
								sendCmd(aCmd, PUB_PORT);
							}
						} else if (66 == packetbuf[0]) {
							int replyToken = MyUtils.byte2int(packetbuf, 1);
							if (MyApplication.time_PORT == replyToken) {
								MyApplication.SPC_PORT = (packetbuf[5] & 0xff) + ((packetbuf[6] & 0xff) << 8);
								MyApplication.width = (packetbuf[7] & 0xff) + ((packetbuf[8] & 0xff) << 8);
								MyApplication.height = (packetbuf[9] & 0xff) + ((packetbuf[10] & 0xff) << 8);
								if (MyApplication.width == 1280) {
									decodebuf = new byte[FRAME_SIZE_B];
									SharedPreferences.Editor editor2 = getSharedPreferences("video", MODE_WORLD_READABLE).edit();
									editor2.putString("spVar", "2");
									editor2.commit();
									preferenServer.Save_HD_Date(1);
								} else {
									decodebuf = new byte[FRAME_SIZE_H];
									SharedPreferences.Editor editor3 = getSharedPreferences("video", MODE_WORLD_READABLE).edit();
									editor3.putString("spVar", "1");
									editor3.commit();
									preferenServer.Save_HD_Date(0);
								}
	
								// Bits 0 and 1 of byte 11 are saved as two separate device flags
								// through preferenServer.
								if ((packetbuf[11] & 0x01)== 1) {
									preferenServer.Save_VP_Date(1);
								}else{
									preferenServer.Save_VP_Date(0);
								}
								
								if ((packetbuf[11] & 0x02)== 2) {
									preferenServer.Save_TF_sdcard(1);
								}else{
									preferenServer.Save_TF_sdcard(0);
								}
								
								if (MyApplication.HD_true) {
									MyApplication.HD_true = false;
								}

								Message msg = new Message();
								msg.what = 2;
								handler.sendMessage(msg);

								// Command 71 returns the stream port to the device, low byte
								// first.
								aCmd = new byte[] { 71, (byte) (MyApplication.SPC_PORT & 0xff),
										(byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
								sendCmd(aCmd, PUB_PORT);
								// Video reception and the control request (81) begin only after
								// this reply, whose repeats find the thread running. continue
								// skips the name matching below.
								if (DataCmd.getState() == Thread.State.NEW)
									DataCmd.start();
								sendQ();
								continue;
							}
						} else if (90 == packetbuf[0]) {
							String data = new String(packetbuf);
							MyApplication.Device_VER =  data.substring(data.indexOf("ZC") + 3,data.indexOf("\0"));
							preferenServer.Save_Aircraft_Date(MyApplication.Device_VER);
						}
						
						// Status replies are matched by Cmd_Str_Cmp against text patterns. HEOF
						// stops the timer's greeting repeats and is answered with command 77 and
						// the stream port.
						if (Cmd_Str_Cmp("HEOF", packetbuf) == 0) {
							Resend = false;

							aCmd = new byte[] { 77, (byte) (MyApplication.SPC_PORT & 0xff),
									(byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
							sendCmd(aCmd, PUB_PORT);
						} else if (Cmd_Str_Cmp("FXXXEOF", packetbuf) == 0) {

							BatteryPower = packetbuf[1] & 0xff;
							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("POKEOF", packetbuf) == 0) {

							Message msg = new Message();
							msg.what = 4;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("PNOEOF", packetbuf) == 0) {

							Message msg = new Message();
							msg.what = 5;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("SOKEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 6;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("SNOEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 7;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("TOKEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 8;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("TNOEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 9;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("QOKEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 11;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("QNOEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 12;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("YOKEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 15;
							handler.sendMessage(msg);
						} else if (Cmd_Str_Cmp("YNOEOF", packetbuf) == 0) {
							Message msg = new Message();
							msg.what = 16;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				}
				try {
					// Each pass sleeps 50 ms after one datagram, and also while the socket is
					// closed or DRefresh is clear; the loop ends when the screen is destroyed.
					Thread.sleep(50);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}		
	};

	
	/*********** h.264解码 **********************/
	MediaCodec decoder;
	/**
	 * Buffer arrays of the decoder that csh builds. DataCmd writes to inputBuffers, and
	 * DisplayRefresh replaces outputBuffers when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	private int outIndex;
	long timestamp = 0;
	byte[] pData = new byte[204800];
	byte[] plen = new byte[4];
	byte[] pts = new byte[4];
	/**
	 * The wait, in microseconds, for both input and output decoder buffers.
	 */
	long timeoutUs = 3000;
	/**
	 * Lets DisplayRefresh post the hide-spinner message just once, after the first rendered frame.
	 */
	private boolean pb_Visibility = true;
	/**
	 * Drains decoded frames onto the surface. DataCmd starts it after the first complete picture.
	 * It ends when DRefresh clears or at end of stream and then stops and releases the decoder; an
	 * error ends it early, and that path skips the stop and release.
	 */
	private Thread DisplayRefresh = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		@Override
		public void run() {

            while (DRefresh) {
                try {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    boolean outIndex_false = false;
                    outIndex = decoder.dequeueOutputBuffer(info, timeoutUs);

                    // Negative indexes are status codes. A buffers-changed code refreshes the
                    // array, a format change is ignored, and try-again falls through to the 5 ms
                    // sleep below.
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                            outputBuffers = decoder.getOutputBuffers();
                            continue;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            continue;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            outIndex_false = true;
                            // Passing true renders the buffer onto the surface given to configure.
                            // Each rendered frame is followed by a 50 ms pause, so display runs at
                            // about 20 frames a second at most.
                            decoder.releaseOutputBuffer(outIndex, true);/* 显示 */
                            if (pb_Visibility) {
                                pb_Visibility = false;
                                Message msg = new Message();
                                msg.what = 10;
                                handler.sendMessage(msg);
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                    if (!outIndex_false)
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d("wzg", "OutputBuffer BUFFER_FLAG_END_OF_STREAM is over");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An IllegalArgument error ends the process. An IllegalState error first
                    // stores a flag through Set_MediaCodec and then ends the process. Any other
                    // error ends only this thread.
                    if (e.toString().contains("IllegalArgument")) {
                        Log.d("wzg", "1111");
                        System.exit(0);
                    }
                    if (e.toString().contains("IllegalState")) {

                        Log.d("wzg", "22222");
                        preferenServer.Set_MediaCodec(1);
                        System.exit(0);
                    }
                    return;
                }
            }

            decoder.stop();
            decoder.release();
        }
	};
	/**
	 * Writes queued pictures into an MP4 file while beglx is set. When is_lx is set and no file is
	 * open, it opens a new muxer with 20 and the stream size; when is_lx has cleared, it closes
	 * the file. It sleeps 100 ms between checks while idle.
	 */
	private Thread DisplayLX = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			long time_LX = 0;
			byte[] pData = new byte[204800];
			byte[] plen = new byte[4];
			byte[] pts = new byte[4];
			int index, len, ts;

			while (DRefresh) {

				if (beglx) {
					// plen is set to the buffer's capacity before the call and read back as the
					// picture length after it; pts returns the picture's timestamp.
					MyUtils.int2byte(plen, 0, pData.length);
					index = queue.QueueGet(queue_handle_LX, pData, plen, pts);
					len = MyUtils.byte2int(plen, 0);
					ts = MyUtils.byte2int(pts, 0);

					// A negative index means nothing is queued, so the thread sleeps 5 ms before
					// polling again.
					if (index >= 0) {
						try {
							// Once the record button has cleared is_lx, the next dequeued picture
							// is not written; it closes the file through Video_release instead.
							if (is_lx) {
								if (Coding == 0) {
									// Each new file starts its own time base.
									time_LX = 0;
									fileNameTate = format1.format(new Date());
									fileName = "/mnt/sdcard/DCIM/DRONECAM/" + fileNameTate + ".mp4";
									Coding = Mp4Muxer.EncodeInit(null, null, fileName, 20, MyApplication.width, MyApplication.height);
								}

								if (Coding != 0) {
									// The first picture's timestamp becomes zero, and later ones
									// become offsets from it: stamps 5000, 5040 and 5080 are
									// written as 0, 40 and 80.
									if (time_LX == 0) {
										time_LX = ts;
										ts = 0;
									} else
										ts -= time_LX;

									// Video_release may close the muxer from another thread.
									synchronized (BVideo.this) {
										if (Coding != 0)
											Mp4Muxer.EncodeDataStream(Coding, null, 0, 0, pData, len, ts);
									}
								}
							} else
								Video_release();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Not recording: wait rather than spin.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private boolean Network = true;

	private Timer mTimer_s = null;

	private int Timer_Two = 0;
	private int Timer_One = 0;

	private int VideoAngle = 1;

	private int flag = 0;

	/**
	 * Where stills and recordings go, as read from preferences: 1 sends the command to the device
	 * only, 2 sends the command and also saves on the phone, and any other value saves on the
	 * phone only.
	 */
	private int tf_k = 0;
	private int ScreenWidth = 0;// 记录屏幕实际像素定义宽度
	private int hd_flag = 0;
	private HomeReceiver receiverHome = new HomeReceiver();
    private IntentFilter filterHome = null;

	/**
	 * Set by the connection-failure paths so that exit returns to the device search screen.
	 */
	private boolean NOWifi = false;
	/**
	 * Snapshot handshake. The button clears Photographing and sets Photographing_State; DataCmd
	 * takes the next usable picture and sets both back, so further taps are ignored until then.
	 */
	private boolean Photographing_State = false;
	private boolean Photographing = true;
	private boolean photo_sta = false;
	/**
	 * While true, the next record tap sends start (83); while false it sends stop (84). Handler
	 * results and Video_release set it back to true.
	 */
	private boolean Aircraft_Recording_Status = true;
	@SuppressWarnings("unused")
	private int key_num = 0;
	private boolean break_true = false;
	/**
	 * Gates Detect's control stream. setNO sets it when control is granted, and setOFF, the exits
	 * and focus loss clear it.
	 */
	private boolean dataSta = false;

	/*********** 定时发送控制指令 ****************/
	private Thread Detect = new Thread("udpdatacmd") {
		// While dataSta is set, sends Send_Car every 200 ms in mode 1 and Send_control_commands
		// every 50 ms otherwise; it checks every 100 ms while idle. The sleep comes before the
		// send, so the first packet goes out one period after dataSta is set.
		public void run() {
			while (!isDestroyed()) {
				if (dataSta) {
					try {
						if (Aircraft_Car_Status == 1) {
							Thread.sleep(200);
							Send_Car();
						} else {
							Thread.sleep(50);
							Send_control_commands();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Acts only when focus is lost while MyApplication.homeKey is set, and clears that flag. It
	 * tears down as exit does, without navigating: it stops the loops, sends the end command and
	 * resets the stored port to 1024, closes any open recording, and closes the UDP socket last.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus && MyApplication.homeKey) {
			MyApplication.homeKey = false;
			DRefresh = false;
			dataSta = false;
			if (dscmd != null) {
				sendN();
				MyApplication.SPC_PORT = 1024;
			}
			if (fileDirectory != null) {
				fileDirectory = null;
			}
			if (mTimer_s != null) {
				mTimer_s.cancel();
				mTimer_s = null;
			}
			if (queue_handle != 0) {
				queue.QueueDestroy(queue_handle);
				queue_handle = 0;
			}
			if (queue_handle_LX != 0) {
				queue.QueueDestroy(queue_handle_LX);
				queue_handle_LX = 0;
			}
			// Same monitor as Video_release and the muxer write in DisplayLX, so the file is not
			// destroyed in the middle of a write. Coding is zeroed here, so the Video_release call
			// below finds no open file.
			synchronized (this) {
				if (Coding != 0) {
					Log.d("wzg", "tttt");
					int back = Mp4Muxer.EncodeDestroy(Coding);
					Log.d("wzg", "back1==" + back);
					Coding = 0;
				}
			}
			if (Upback) {
				Video_release();
				if (!photo_sta) {
					MyApplication.getInstance().exitfinish();
				}
			}
			if (dscmd != null) {
				dscmd.close();
			}
		}
	}

	/**
	 * Command 78 with the stream port and the session token, both low byte first. The plain cast
	 * in byte 3 keeps the token's low byte. Callers send it before closing the socket.
	 */
	private void sendN() {
		byte[] aCmd = new byte[] { 78, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8),
				(byte) MyApplication.time_PORT, (byte) ((MyApplication.time_PORT & 0xff00) >> 8), (byte) ((MyApplication.time_PORT & 0xff0000) >> 16),
				(byte) ((MyApplication.time_PORT & 0xff000000) >> 24), 69, 79, 70 };
		sendCmd(aCmd, PUB_PORT);
	}

	private RelativeLayout Operating_aircraft_bg;

	private int Hand_Flag;// 左右手
	/**
	 * Vehicle mode from preferences. A value of 1 selects the car label, hides the aircraft
	 * controls and makes Detect send Send_Car packets; any other value uses the stick packet.
	 */
	private int Aircraft_Car_Status;

	/**
	 * synchronized on the activity, so it cannot close the muxer while DisplayLX writes. Nothing
	 * happens unless a file is open. Otherwise it closes the file, clears is_lx, sends 84 when the
	 * device records too (tf_k 1 or 2), has the media scanner index the file and posts the
	 * 'lxtoast' notice, and clears beglx last.
	 */
	@SuppressLint("NewApi")
	private synchronized void Video_release() {
		if (Coding != 0) {
			if (Coding != 0) {
				Mp4Muxer.EncodeDestroy(Coding);
				Coding = 0;
			}
			is_lx = false;
			byte[] aCmd = new byte[] { 84, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
			if (tf_k == 1) {
				sendCmd(aCmd, PUB_PORT);
			} else if (tf_k == 2)
				sendCmd(aCmd, PUB_PORT);

			fileScan(fileName);
			Message msg2 = new Message();
			Bundle b2 = new Bundle();// 存放数据
			b2.putString("photo", "lxtoast");
			msg2.setData(b2);
			handler.sendMessage(msg2);

			beglx = false;
		}
	}

	private int getValeBar() {
		preferences = getSharedPreferences("SeebBar", MODE_WORLD_READABLE);
		SeebBar = preferences.getString("BarVar", null);
		if (SeebBar != null) {
			ivar = Integer.valueOf(SeebBar);
			video_quality_seekbar.setProgress(ivar);
		}

		return ivar;
	}

	private void stopLu() {
		if (!Aircraft_Recording_Status) {
			byte[] aCmd = new byte[6];
			Aircraft_Recording_Status = true;
			aCmd[0] = 84;
			aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
			aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
			aCmd[3] = 69;
			aCmd[4] = 79;
			aCmd[5] = 70;
			sendCmd(aCmd, PUB_PORT);
		}
	}
	
	@SuppressWarnings("unused")
	private int getDraw(int level) {
		int strength;
        if (level <= 0 && level >= -55) {
            textView1.setText(Integer.valueOf(4).toString());
            strength = 4;
        } else if (level < -55 && level >= -70) {
            textView1.setText(Integer.valueOf(3).toString());
            strength = 3;
        } else if (level < -70 && level >= -85) {
            textView1.setText(Integer.valueOf(2).toString());
            strength = 2;
        } else if (level < -85 && level >= -100) {
            textView1.setText(Integer.valueOf(1).toString());
            strength = 1;
        } else {
            textView1.setText(Integer.valueOf(0).toString());
            strength = 0;
        }

        return strength;
    }


	
	/**
	 * Mode name put in front of status toasts, chosen in onCreate from Aircraft_Car_Status.
	 */
	private String zfc = null;
	/**
	 * Stores the HD choice, then, while WiFi shows an address, sends command 76 with two 16-bit
	 * values low byte first, 0x0500 and 0x02D0, which are 1280 and 720, the same layout reply 66
	 * uses for width and height.
	 */
	private void setYJ() {
		SharedPreferences.Editor editor1 = getSharedPreferences("video", MODE_WORLD_READABLE).edit();
		editor1.putString("spVar", "2");
		editor1.commit();
		preferenServer.Save_HD_Date(1);
		if (wi.getIpAddress() != 0) {
			byte[] aCmd = new byte[] { 76, (byte) 0x00, 0x05, (byte) 0xd0, 0x02, 69, 79, 70 };
			sendCmd(aCmd, PUB_PORT);
		}

	}

	/**
	 * Same as setYJ for the lower setting: 0x0280 and 0x01E0, which are 640 and 480.
	 */
	private void setRJ() {
		SharedPreferences.Editor editor1 = getSharedPreferences("video", MODE_WORLD_READABLE).edit();
		editor1.putString("spVar", "1");
		editor1.commit();
		preferenServer.Save_HD_Date(0);
		if (wi.getIpAddress() != 0) {
			byte[] aCmd = new byte[] { 76, (byte) 0x80, 0x02, (byte) 0xe0, 0x01, 69, 79, 70 };
			sendCmd(aCmd, PUB_PORT);
		}
	}

	// 'X' 为通配符
	private int Cmd_Str_Cmp(String src, byte[] dst) {
		// Returns 0 when dst starts with src, with each 'X' in src matching any byte; otherwise it
		// returns -1. Only the first src.length() bytes of dst are compared, so anything after the
		// pattern is ignored: "FXXXEOF" matches F, 55, 0, 0, E, O, F.
		byte[] srtbyte = src.getBytes();
		int len = src.length();
		int i;

		for (i = 0; i < len; i++) {
			if (('X' == srtbyte[i]) || (srtbyte[i] == dst[i])) {
				continue;
			} else {
				break;
			}
		}

		if (i >= len) {
			return 0;
		} else {
			return -1;
		}
	}


	/**
	 * Configures an H.264 decoder at MyApplication.width and height as they stand when the surface
	 * first changes, renders it onto surface, and keeps its buffer arrays. Failures end the
	 * process in the same way as in DisplayRefresh.
	 */
	private void csh() {
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", MyApplication.width , MyApplication.height);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 512000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            if (decoder != null) {
                decoder.configure(mediaFormat, surface, null, 0);
                decoder.start();
                inputBuffers = decoder.getInputBuffers();
                outputBuffers = decoder.getOutputBuffers();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.toString().contains("IllegalArgument")) {
                System.exit(0);
            }
            if (e.toString().contains("IllegalState")) {
                preferenServer.Set_MediaCodec(1);
                System.exit(0);
            }
        }


    }

	
	private void writeFrameToSDCard(byte[] bytes, int i, int sampleSize) {
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, sampleSize);
			File file = new File("/mnt/sdcard/DCIM/DRONECAM/" + i + ".png");
			if(file.exists()){
				file.delete();
			}
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file.getAbsoluteFile());
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ARGB_8888 uses 4 bytes per pixel, which matches the layout of decodebuf that
	 * copyPixelsFromBuffer reads.
	 */
	private void initPlayer(int width, int height) {
			VideoInited = true;
			abmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Each command goes out on its own short-lived thread, because callers include UI handlers and
	 * Android does not allow network calls on the main thread. Two quick calls can therefore go
	 * out in either order. Once dscmd is closed, nothing is sent.
	 */
	private void sendCmd(final byte[] aCmd, final int port) {
		new Thread("udpcmd") {
			public void run() {
				try {
					if (!dscmd.isClosed()) {
						DatagramPacket dp = new DatagramPacket(aCmd,
								aCmd.length, iaIP, port);
						dscmd.send(dp);

					}
				} catch (SocketException e) {
					if (e.toString().contains("SocketTimeout") && Network) {
						Network = false;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Once-a-second housekeeping after a 3 s delay, started on the first onResume. The tick
	 * counters advance only while WiFi shows an address: every fourth tick repeats the greeting
	 * until HEOF, every second tick polls the battery, and every tick updates held lens buttons.
	 */
	private void startTimer_s() {// 间隔1000ms
		if (mTimer_s == null)
			mTimer_s = new Timer();
		mTimer_s.schedule(new TimerTask() {
			@Override
			public void run() {
				if (wi.getIpAddress() != 0) {
					Timer_Two++;
					Timer_One++;
					if (Timer_One == 4) {
						Timer_One = 0;
						if (Resend) {
							sendCmd("JIANJIAN".getBytes(), PUB_PORT);
						}
					}
					if (MyApplication.deviceMode) {
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}

					if (Timer_Two == 2) {
						Timer_Two = 0;

						sendBattery();
					}

					setUP_DOWN_LEFT_RIGHT();
				}
				// The connection checks run on the timer thread every second; a lost WiFi
				// connection or a network name without the expected text ends the session.
				boolean wifi_Connection = isWiFiActive(BVideo.this);
				if (!wifi_Connection) {
					NOWifi = true;
					exitActivity(0);
				}else{
					if(!mWifiAdmin.getWifiName().contains("DRONECAM")){
						NOWifi = true;
						exitActivity(0);
					}
				}
				// Reaching 2000 means about 10 s of end-of-stream reads in DataCmd; the exit is
				// done through the handler on the UI thread.
				if (statem >= 2000) {
					Message msg = new Message();
					msg.what = 17;
					handler.sendMessage(msg);
				}
                /*判断摇杆是否回到中间位置 */
                TemporaryY = (int) MyGridLayout.mCenterView.getY();
                // Throttle data3 is zeroed when the stick's centre view sits at or below
                // MyApplication.Throttle_Baseline_y.
                if (TemporaryY >= MyApplication.Throttle_Baseline_y) {
                    MyApplication.data3 = 0;
                }

			}
		}, 3000, 1000);
	}

	private int TemporaryY = 0;
	/**
	 * Speed levels for a held lens button. A press restarts them at 1, and each timer tick raises
	 * them by one up to 7.
	 */
	private int webcamMotor = 1;
	private int LiftingMotor = 1;
	private boolean Status_UP = false;
	private boolean Status_DOWN = false;
	private boolean Status_LEFT = false;
	private boolean Status_RIGHT = false;
	/**
	 * Called every timer tick. While a lens button is held, it raises that button's level, at most
	 * to 7, and writes it into Car_val with Set_Bit_Val: at 0x0B in mode 1, or at 0x01 otherwise,
	 * where sendW also sends it. Pressing up gives 1, and three ticks later the level is 4.
	 */
	private void setUP_DOWN_LEFT_RIGHT() {
        if (Status_UP) {
            if (LiftingMotor < 0x07) {
                LiftingMotor++;
            }

            if (Aircraft_Car_Status == 1) {
                MyUtils.Set_Bit_Val(0x0B, 3, LiftingMotor);
            } else {
                MyUtils.Set_Bit_Val(0x01, 4, LiftingMotor);
                sendW();
            }
        } else if (Status_DOWN) {
            if (LiftingMotor < 0x07) {
                LiftingMotor++;
            }

            if (Aircraft_Car_Status == 1) {
                MyUtils.Set_Bit_Val(0x0B, 3, LiftingMotor);
            } else {
                MyUtils.Set_Bit_Val(0x01, 4, LiftingMotor);
                sendW();
            }
        } else if (Status_LEFT) {
            if (webcamMotor < 0x07) {
                webcamMotor++;
            }
            MyUtils.Set_Bit_Val(0x0F, 3, webcamMotor);
        } else if (Status_RIGHT) {
            if (webcamMotor < 0x07) {
                webcamMotor++;
            }
            MyUtils.Set_Bit_Val(0x0F, 3, webcamMotor);
        }
    }

	private void getPort() {
		preferences = getSharedPreferences("port", MODE_WORLD_READABLE);
		Spotsta = preferences.getString("spcport", null);
		if (Spotsta != null) {
			MyApplication.SPC_PORT = Integer.valueOf(Spotsta);
		}
	}

	private int getVideosta() {
		preferences = getSharedPreferences("video", MODE_WORLD_READABLE);
		Videosta = preferences.getString("spVar", null);
		if (Videosta != null) {
			VideoAngle = Integer.valueOf(Videosta);
		}
		return VideoAngle;
	}


    /**
     * Views are all looked up before the threads start, because the replies those threads handle
     * touch the views through the handler. The UDP socket and both queues are created before
     * udp_Command, Detect and DisplayLX start. The decoder is not created here; surfaceChanged
     * builds it.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences sharedPreferences = getSharedPreferences("replacement", Activity.MODE_PRIVATE);
        // Selects the mirrored layout for any value other than 0, which layoutSticks matches.
        Hand_Flag = sharedPreferences.getInt("Hand_Flag", 0);// 左右手切换
        if (Hand_Flag == 0) {
            setContentView(R.layout.activity_video);
        } else {
            setContentView(R.layout.activity_danale_video);
        }
        MyApplication.getInstance().addActivity(this);
        preferenServer = new gx_PreferenServer(this);
        MyUtils = new MyUtils(this);
        tf_k = preferenServer.Get_TF_Flag();// 记录保存路径
        hd_flag = preferenServer.Get_HD_Flag();// 获取是否高清 0 不是 1 是
        sv = (SurfaceView) findViewById(R.id.surface_view);
        mSurfaceHolder = sv.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        f_pb = (FrameLayout) findViewById(R.id.f_pb);
        pb = (ProgressBar) findViewById(R.id.pb);

        // The still-picture decoder used by DataCmd for snapshots, separate from the MediaCodec
        // display path.
        Decoding = FfmpegIF.DecodeInit(null, 2, null);
        media = new Media(this, R.drawable.anjian2);
        media_paizhao = new Media(this, R.drawable.shutter);
        duYin = new Media(this, R.drawable.anjian3);

        mWifiAdmin = new WLANCfg(this);
        Operating_aircraft_bg = (RelativeLayout) findViewById(R.id.Operating_aircraft_bg);

        lw_ufo_wt_index = (ImageView) findViewById(R.id.lw_ufo_wt_index);
        lw_ufo_s_index = (ImageView) findViewById(R.id.lw_ufo_s_index);

        lw_ufo_middom_index = (ImageView) findViewById(R.id.lw_ufo_middom_index);
        lw_ufo_bottom = (RelativeLayout) findViewById(R.id.lw_ufo_bottom);
        lw_ufo_bottomtops = (RelativeLayout) findViewById(R.id.lw_ufo_bottomtops);
        lw_ufo_wt_left = (ImageView) findViewById(R.id.lw_ufo_wt_left);
        lw_ufo_wt_right = (ImageView) findViewById(R.id.lw_ufo_wt_right);
        lw_ufo_bottom_left = (ImageView) findViewById(R.id.lw_ufo_bottom_left);
        lw_ufo_bottom_retg = (ImageView) findViewById(R.id.lw_ufo_bottom_retg);

        lw_ufo_middom_top = (ImageView) findViewById(R.id.lw_ufo_middom_top);
        lw_ufo_middom_button = (ImageView) findViewById(R.id.lw_ufo_middom_button);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        leftLayout1 = (RelativeLayout) findViewById(R.id.leftLayout1);
        lw_ufo_middom = (RelativeLayout) findViewById(R.id.lw_ufo_middom);

        lw_ufo_wt_left.setOnTouchListener(this);
        lw_ufo_wt_right.setOnTouchListener(this);
        lw_ufo_bottom_left.setOnTouchListener(this);
        lw_ufo_bottom_retg.setOnTouchListener(this);
        lw_ufo_middom_top.setOnTouchListener(this);
        lw_ufo_middom_button.setOnTouchListener(this);
        lw_ufo_wt_bg = (ImageView) findViewById(R.id.lw_ufo_wt_bg);
        lw_ufo_middom_bg = (ImageView) findViewById(R.id.lw_ufo_middom_bg);
        fanhui = (ImageView) findViewById(R.id.fanhui);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView3 = (ImageView) findViewById(R.id.imageView3);
        imageView4 = (ImageView) findViewById(R.id.imageView4);
        imageView9 = (ImageView) findViewById(R.id.imageView9);
        imageView10 = (ImageView) findViewById(R.id.imageView10);
        imageView11 = (ImageView) findViewById(R.id.imageView11);
        imageView12 = (ImageView) findViewById(R.id.imageView12);
        imageView13 = (ImageView) findViewById(R.id.imageView13);
        textView1 = (TextView) findViewById(R.id.textView1);

        img_rev = (ImageView) findViewById(R.id.img_rev);

        img_zhongliganying = (ImageView) findViewById(R.id.img_zhongliganying);

        img_sanshi = (ImageView) findViewById(R.id.img_sanshi);
        img_danfan = (ImageView) findViewById(R.id.img_danfan);
        img_zhaopian = (ImageView) findViewById(R.id.img_zhaopian);
        dianliang = (Button) findViewById(R.id.dianliang);
        button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(this);// 软件升级

        fanhui.setOnClickListener(this);
        imageView1.setOnClickListener(this);// 拍照
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        imageView4.setOnClickListener(this);
        imageView13.setOnTouchListener(this);
        imageView10.setOnTouchListener(this);
        imageView11.setOnTouchListener(this);
        imageView12.setOnTouchListener(this);
        img_rev.setOnClickListener(this);

        img_zhaopian.setOnClickListener(this);
        img_sanshi.setOnClickListener(this);
        img_zhongliganying.setOnClickListener(this);
        img_zhongliganying.setSelected(false);
        imageView4.setOnClickListener(this);
        imageView4.setSelected(false);
        img_danfan.setOnTouchListener(this);


        Settings_menu = (RelativeLayout) findViewById(R.id.Settings_menu);
        if (MyApplication.deviceMode) {
            textView1.setVisibility(View.VISIBLE);
        }

        mChr = (Chronometer) findViewById(R.id.chronometer1);
        mChr.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

        	public void onChronometerTick(Chronometer chronometer) {
        		mChr.setText(toTime((int) (SystemClock.elapsedRealtime() - chronometer.getBase())));
        	}
        });
        mChr.setVisibility(View.GONE);

        /********* 视频数据文件夹 ***********/
        fileDirectory = new File("/mnt/sdcard/DCIM/DRONECAM/");
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }
        format1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");// 保存录像名称

        getValeBar();
        getVideo();
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
            wi = wm.getConnectionInfo();

        try {
            // Binds the local end to PUB_PORT, so commands go out from port 1024 and replies come
            // in on it. If this fails, dscmd stays null.
            iaIP = InetAddress.getByName(VIDEO_IP_ADDRESS);
            dscmd = new DatagramSocket(PUB_PORT);
            dscmd.setReuseAddress(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Resend = true;
        queue_handle = queue.QueueInit(100);
        queue_handle_LX = queue.QueueInit(100);

        DRefresh = true;

        // udp_Command waits for the greeting replies. Detect and DisplayLX idle until their flags
        // are set. DataCmd starts later, from reply 66.
        udp_Command.start();
        Detect.start();
        DisplayLX.start();

        angle = 0;

        WindowManager wm = getWindowManager();
        ScreenWidth = wm.getDefaultDisplay().getWidth();// 屏幕宽度
        intData();

        Aircraft_Car_Status = preferenServer.Get_Aircraft_Car();
        if (Aircraft_Car_Status == 1) {
            setView_GONE();
            zfc = getString(R.string.Car_model);
        } else {
            zfc =getString(R.string.Aircraft_model);
        }

        /*********设置按键监听、HOME键*****************/
        filterHome = new IntentFilter();
        filterHome.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filterHome.addAction(Intent.ACTION_SCREEN_OFF);
        filterHome.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filterHome.addAction("android.intent.action.PHONE_STATE");
        // Unregistered in onDestroy.
        registerReceiver(receiverHome, filterHome);
    }

    /**
     * Resets the shared control values: data1, data2 and data4 to 128, the middle of 0..255,
     * throttle data3 and data5 to 0, automatic mode off and Car_val to 0, then two Car_val fields
     * set to 1.
     */
    private void intData() {
        MyApplication.data3 = 0;
        MyApplication.data4 = 128;
        MyApplication.data2 = 128;
        MyApplication.data1 = 128;
        MyApplication.data5 = 0;
        MyApplication.AutomaticMode = false;
        MyApplication.Car_val = 0;

        MyUtils.Set_Bit_Val(0x12, 1, 1);
        MyUtils.Set_Bit_Val(0x13, 1, 1);

        MyApplication.Flat_to_Phone = isTablet(this);
    }

    /**
     * True for the large and xlarge screen size classes.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Mode 1 hides the aircraft controls and shows the left and right lens buttons.
     */
    private void setView_GONE() {
        img_danfan.setVisibility(View.GONE);
        lw_ufo_middom.setVisibility(View.GONE);
        lw_ufo_bottom.setVisibility(View.GONE);
        lw_ufo_bottomtops.setVisibility(View.GONE);
        img_sanshi.setVisibility(View.GONE);


        imageView11.setVisibility(View.VISIBLE);
        imageView12.setVisibility(View.VISIBLE);
    }

	private void getBattery() {
		byte[] Power = new byte[] { 69, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
		sendCmd(Power, PUB_PORT);
	}

	/**
	 * Command 67 with the stream port. The device answers with FXXXEOF, which carries the level.
	 */
	private void sendBattery() {
		byte[] Power = new byte[] { 67, (byte) (MyApplication.SPC_PORT & 0xff),
				(byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
		sendCmd(Power, PUB_PORT);
	}

	/**
	 * DRefresh and ThreadRefresh are armed again on every resume. On the first call it also
	 * records the trim bar width, starts the timer, checks the upgrade files and hides the control
	 * panel after 100 ms.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DRefresh = true;
		ThreadRefresh = true;
		if(one){
			barWidth = lw_ufo_bottomtops.getWidth();
			one = false;
			startTimer_s();
			jcSDTF();
			handler.postDelayed(new Runnable() {
				public void run() {
	                    	Operating_aircraft_bg.setVisibility(View.GONE);
				}
			}, 100);
                 }
            }


	/**
	 * Checks two upgrade sets in the picture folder. sdfile needs root.jffs2, root.sqsh4 and
	 * zImage; sdfilefh needs root.sqsh4, usr.jffs2 and usr.sqsh4. first_s clears when the first
	 * marker is missing, and file1 to file4 are kept for deletion after success.
	 */
	private void jcSDTF() {
		file1 = new File("/mnt/sdcard/DCIM/DRONECAM/root.jffs2");
		file2 = new File("/mnt/sdcard/DCIM/DRONECAM/root.sqsh4");
		file3 = new File("/mnt/sdcard/DCIM/DRONECAM/zImage");
		file4 = new File("/mnt/sdcard/DCIM/DRONECAM/first");
		file5 = new File("/mnt/sdcard/DCIM/DRONECAM/usr.jffs2");
		file6 = new File("/mnt/sdcard/DCIM/DRONECAM/usr.sqsh4");

		if (!file1.exists()) {
			sdfile = false;
		} else if (!file2.exists()) {
			sdfile = false;
		} else if (!file3.exists()) {
			sdfile = false;
		} else {
			sdfile = true;
		}

		if (!file2.exists()) {
			sdfilefh = false;
		} else if (!file5.exists()) {
			sdfilefh = false;
		} else if (!file6.exists()) {
			sdfilefh = false;
		} else {
			sdfilefh = true;
		}
		
		if (!file4.exists()) {
			first_s = false;
		}
	}

	/**
	 * All taps are ignored once exitActivity has set break_true. Photo and record share lastClick:
	 * a photo needs 1 s since the last photo or record tap, and a recording needs 3 s.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint( { "NewApi", "WrongConstant" })
	@Override
	public void onClick(View v) {
		if (!break_true) {
			switch (v.getId()) {
			case R.id.fanhui:// 返回
				exitActivity(1);
				break;
			case R.id.button1:
				// Starts sending the folder's files, then sends command 89. The result comes back
				// as YOKEOF or YNOEOF, handled by cases 15 and 16.
				if (sdfile || sdfilefh) {
					button1.setText("正在传输文件...");
					button1.setEnabled(false);
					SendFile.StartSendFile("/mnt/sdcard/DCIM/DRONECAM/");

					byte[] aCmd1 = new byte[] { 89, 69, 79, 70 };
					sendCmd(aCmd1, PUB_PORT);
				}
				break;

			case R.id.imageView1:// 快照

				// tf_k 1 only asks the device for a photo. tf_k 2 also arms a phone still, and
				// other values arm the still alone. The still path waits until the previous still
				// has finished.
				if (System.currentTimeMillis() - lastClick > 1000) {
					lastClick = System.currentTimeMillis();
					byte[] aCmd = new byte[] { 80, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69,
							79, 70 };
					if (tf_k == 1) {
						sendCmd(aCmd, PUB_PORT);
					} else if (tf_k == 2) {
						if (Photographing) {
							Photographing = false;
							Photographing_State = true;
							sendCmd(aCmd, PUB_PORT);
							media_paizhao.Play();
						}
					} else {
						if (Photographing) {
							Photographing = false;
							Photographing_State = true;
							media_paizhao.Play();
						}
					}
				}
				break;
			case R.id.imageView2:// 录像
				// Ignored while the settings menu is shown.
				if (Settings_menu.getVisibility() == View.GONE) {
					if (System.currentTimeMillis() - lastClick > 3000) {
						lastClick = System.currentTimeMillis();
						byte[] aCmd = new byte[6];
						if (Aircraft_Recording_Status) {
							aCmd[0] = 83;
							Aircraft_Recording_Status = false;
						} else {
							Aircraft_Recording_Status = true;
							aCmd[0] = 84;
						}
						aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
						aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
						aCmd[3] = 69;
						aCmd[4] = 79;
						aCmd[5] = 70;
						if (tf_k == 1) {
							sendCmd(aCmd, PUB_PORT);
						} else if (tf_k == 2)
						{
							// A phone-side stop only clears is_lx. DisplayLX's next picture then
							// calls Video_release, which closes the file and, for tf_k 1 or 2,
							// sends 84.
							if (is_lx) {
								if (mChr != null) {
									mChr.stop();
									mChr.setVisibility(View.GONE);
								}
								is_lx = false;
							} else {
								// The start asks the device to record, starts the timer, and sets
								// beglx so that DataCmd begins queuing pictures for DisplayLX.
								sendCmd(aCmd, PUB_PORT);
								mChr.setVisibility(View.VISIBLE);
								mChr.setBase(SystemClock.elapsedRealtime());
								mChr.setTextColor(Color.RED);
								mChr.start();
								Toast.makeText(getApplicationContext(),getString(R.string.Start_recording), 1000).show();
								is_lx = true;
								beglx = true;
							}

						} else {
							// 手机录像
							if (is_lx) {
								if (mChr != null) {
									mChr.stop();
									mChr.setVisibility(View.GONE);
								}
								is_lx = false;
							} else {
								mChr.setVisibility(View.VISIBLE);
								mChr.setBase(SystemClock.elapsedRealtime());
								mChr.setTextColor(Color.RED);
								mChr.start();
								Toast.makeText(getApplicationContext(), getString(R.string.Start_recording), 1000).show();
								is_lx = true;
								beglx = true;
							}
						}
					}
				}
				break;
			// Gallery. It is refused while a file is recording. It stops the loops, schedules
			// setOFF 500 ms later on the UI thread, then leaves through exitActivity(1), which
			// goes to the picture list because photo_sta is set.
			case R.id.img_zhaopian:
				if (Coding == 0) {
					Upback = false;
					photo_sta = true;
					is_lx = false;
					dataSta = false;
					DRefresh = false;
					handler.postDelayed(new Runnable() {
						public void run() {
							setOFF();
						}
					}, 500);
					exitActivity(1);
				} else
					Toast.makeText(getApplicationContext(), getString(R.string.Videos_stopped), 1000).show();
				break;

			// Cycles attitude 1, 2, 3, 1 and sets data5. The value with the control panel visible
			// is always 32 more than with it hidden, and without indanfan it is 8 more: mode 2
			// gives 2 or 34 with indanfan, and 10 or 42 without.
			case R.id.img_sanshi:// 姿态
				if (sanshi == 1) {
					sanshi = 2;
					img_sanshi.setImageResource(R.drawable.eversion2);
					if (!MyApplication.indanfan) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 10;
						} else
							MyApplication.data5 = 42;
					} else {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 2;
						} else
							MyApplication.data5 = 34;

					}
				} else if (sanshi == 2) {
					sanshi = 3;
					img_sanshi.setImageResource(R.drawable.eversion3);
					if (!MyApplication.indanfan) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 12;
						} else
							MyApplication.data5 = 44;
					} else {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 4;
						} else
							MyApplication.data5 = 36;

					}
				} else if (sanshi == 3) {
					sanshi = 1;
					img_sanshi.setImageResource(R.drawable.eversion1);
					if (!MyApplication.indanfan) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 9;
						} else
							MyApplication.data5 = 41;

					} else {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 1;
						} else
							MyApplication.data5 = 33;
					}
				}

				break;

			// Automatic mode can be toggled only while the control panel is shown. Turning it off
			// zeroes the throttle and resets the stick view.
			case R.id.imageView4:
				if (Operating_aircraft_bg.getVisibility() == View.VISIBLE) {
					if (MyApplication.AutomaticMode) {
						MyApplication.AutomaticMode = false;
						MyApplication.data3 = 0;
						MyGridLayout.resetMoveView(0);
						imageView4.setSelected(false);
					} else {
						MyGridLayout.intMoveZY();
						MyApplication.AutomaticMode = true;
						imageView4.setSelected(true);
					}
				}
				break;

			// Gravity control toggle, effective only while the control panel is shown. Its off
			// path also re-centres the right stick, and the left one in mode 1.
			case R.id.img_zhongliganying:
				if (Operating_aircraft_bg.getVisibility() == View.VISIBLE) {
					if (indans_fg) {
						MyApplication.indans_fg = true;
						if (Aircraft_Car_Status == 1) {
							MyApplication.indans_Myfg = true;
							MyApplication.indans_fg = true;
						} else
							MyApplication.indans_Myfg = false;

						img_zhongliganying.setSelected(true);
						indans_fg = false;
					} else {
						indans_fg = true;
						if (Aircraft_Car_Status == 1) {
							MyApplication.indans_Myfg = false;
							MyApplication.indans_fg = false;
						} else {
							MyApplication.indans_Myfg = true;
							MyApplication.indans_fg = false;
						}

						img_zhongliganying.setSelected(false);
						RGridLayout.resetMoveView();
						if (Aircraft_Car_Status == 1) {
							MyGridLayout.resetMoveView(1);
						}

					}
				} else
					Toast.makeText(getApplicationContext(),
							getString(R.string.open_control_interface), 1000).show();
				break;

			// With the panel hidden, requests control with 81 and opens the panel only when QOKEOF
			// arrives, through setNO. Otherwise it sends 82 and closes the panel straight away.
			case R.id.imageView3:// 轮询
				if (Operating_aircraft_bg.getVisibility() == View.GONE)
					sendQ();
				else {
					sendR();
					setOFF();
				}
				break;
			// Toggles the stored SeebVideo angle between 0 and 360 and sends command 68 with 0 or
			// 3 respectively.
			case R.id.img_rev:
				if (angle == 360) {
					editorv = getSharedPreferences("SeebVideo", MODE_WORLD_READABLE).edit();
					editorv.putString("videoVar", "0");
					editorv.commit();
					angle = 0;
					setRotation(0);
				} else {
					editorv = getSharedPreferences("SeebVideo", MODE_WORLD_READABLE).edit();
					editorv.putString("videoVar", "360");
					editorv.commit();
					angle = 360;
					setRotation(3);
				}
				break;
			case R.id.lw_ufo_bottom_left:
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x >= 30) {
					lw_ufo_s_index.setX(right_Round_x - 2);
					if (MyApplication.data1 - 2 > 0)
						About_FineTuning_Value -= 2;// 中遥杆
					if (right_Round_x - 2 == right_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				break;
			case R.id.lw_ufo_bottom_retg:// 右
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x <= 124) {
					lw_ufo_s_index.setX(right_Round_x + 2);
					if (MyApplication.data1 + 2 < 255)
						About_FineTuning_Value += 2;
					if (right_Round_x + 2 == right_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				break;
			case R.id.lw_ufo_wt_left:// 左
				left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x >= 30) {
					lw_ufo_wt_index.setX(left_Round_x - 2);
					if (MyApplication.data3 - 2 > 0)
						Accelerator_FineTuning_Value -= 2;// 左遥杆
					if (left_Round_x - 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id","lw_ufo_wt_left==" + left_Round_x);
				break;

			case R.id.lw_ufo_wt_right:// 右
				left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x <= 124) {
					lw_ufo_wt_index.setX(left_Round_x + 2);
					if (MyApplication.data3 + 2 < 255)
						Accelerator_FineTuning_Value += 2;// 左遥杆
					if (left_Round_x + 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id","lw_ufo_wt_right==" + left_Round_x);
				break;

			case R.id.lw_ufo_middom_top:
				top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y >= 30) {
					lw_ufo_middom_index.setY(top_Round_y - 2);
					if (MyApplication.data2 - 2 > 0)
						Up_down_FineTuning_Value += 2;// 中遥杆
					if (top_Round_y - 2 == top_Round_y_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				break;

			case R.id.lw_ufo_middom_button:
				top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y <= 124) {
					lw_ufo_middom_index.setY(top_Round_y + 2);
					if (MyApplication.data2 + 2 < 255)
						Up_down_FineTuning_Value -= 2;// 中遥杆
					if (top_Round_y + 2 == top_Round_y_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				break;

			case R.id.img_danfan:
				if (MyApplication.indanfan) {
					img_danfan.setSelected(true);// 单发舵机
					if (sanshi == 1) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 9;
						} else
							MyApplication.data5 = 41;

					} else if (sanshi == 2) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 10;
						} else
							MyApplication.data5 = 42;

					} else if (sanshi == 3) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 12;
						} else
							MyApplication.data5 = 44;
					}

					MyApplication.indanfan = false;
				} else {
					MyApplication.indanfan = true;
					if (sanshi == 1) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 1;
						} else
							MyApplication.data5 = 33;

					} else if (sanshi == 2) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 2;
						} else
							MyApplication.data5 = 34;

					} else if (sanshi == 3) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 4;
						} else
							MyApplication.data5 = 36;
					}
					img_danfan.setSelected(false);// 单发舵机
				}
				break;

			}

		}
	}


	/**
	 * Command 81, the control request, with the stream port; the answer is QOKEOF or QNOEOF.
	 */
	private void sendQ() {
		byte[] aCmd = new byte[] { 81, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * Command 82, the control release, with the stream port.
	 */
	private void sendR() {
		byte[] aCmd = new byte[] { 82, (byte) (MyApplication.SPC_PORT & 0xff), (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8), 69, 79, 70 };
		sendCmd(aCmd, PUB_PORT);
	}

    /**
     * Runs on the UI thread once control is granted. It lays out the sticks, which also records
     * the trim home positions, shows the panel, zeroes the throttle, sets data5 for the current
     * attitude and single-servo state, starts Detect's stream and updates the upgrade button.
     */
    private void setNO() {
        layoutSticks();
        imageView3.setSelected(true);
        Settings_menu.setVisibility(View.GONE);
        Operating_aircraft_bg.setVisibility(View.VISIBLE);
        MyApplication.data3 = 0;
        if (sanshi == 1) {
            if (MyApplication.indanfan) {
                MyApplication.data5 = 33;
            } else
                MyApplication.data5 = 41;

        } else if (sanshi == 2) {
            if (MyApplication.indanfan) {
                MyApplication.data5 = 34;
            } else
                MyApplication.data5 = 42;

        } else if (sanshi == 3) {
            if (MyApplication.indanfan) {
                MyApplication.data5 = 36;
            } else
                MyApplication.data5 = 44;
        }

        dataSta = true;
        sjjc();
    }

	/**
	 * Undoes setNO. It zeroes the trims, moves the indicators back to the homes saved by getXY,
	 * turns off automatic and gravity modes, picks data5 from sanshi and indanfan, and stops the
	 * control stream before hiding the panel.
	 */
	private void setOFF() {

		Accelerator_FineTuning_Value = 0;
		About_FineTuning_Value = 0;
		Up_down_FineTuning_Value = 0;

		lw_ufo_wt_index.setX(fy_x);
		lw_ufo_s_index.setX(fx_x);
		lw_ufo_middom_index.setY(sx_y);
		MyApplication.AutomaticMode = false;
		imageView4.setSelected(false);//自动
		if (Aircraft_Car_Status == 0) {
			if (MyApplication.Throttle_Baseline_y > 1)
				MyGridLayout.intMoveView();
		} else {
			if (MyApplication.Throttle_Baseline_y > 1)
				MyGridLayout.resetMoveView(1);
		}

		indans_fg = true;
		MyApplication.indans_fg = false;
		if (Aircraft_Car_Status == 1) {
			MyApplication.indans_Myfg = false;
		} else
			MyApplication.indans_Myfg = true;
		img_zhongliganying.setSelected(false);
		RGridLayout.resetMoveView();

		imageView3.setSelected(false);
		if (sanshi == 1) {
			if (MyApplication.indanfan) {
				MyApplication.data5 = 1;
			} else
				MyApplication.data5 = 41;
		} else if (sanshi == 2) {
			if (MyApplication.indanfan) {
				MyApplication.data5 = 2;
			} else
				MyApplication.data5 = 42;
		} else if (sanshi == 3) {
			if (MyApplication.indanfan) {
				MyApplication.data5 = 4;
			} else
				MyApplication.data5 = 44;
		}
		dataSta = false;

		try {
			Thread.sleep(100);
			Operating_aircraft_bg.setVisibility(View.GONE);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Shows the upgrade button only when one of the upgrade sets was found by jcSDTF.
	 */
	private void sjjc() {
		if (sdfile || sdfilefh) {
			button1.setVisibility(View.VISIBLE);
			button1.setText("升级");
		} else {
			button1.setVisibility(View.GONE);
		}
	}

	// 保存相片
	public void saveScreenshot() {
		// Runs on the video thread. A write failure is only logged, with no media scan or success
		// toast.
		if (abmp != null) {
			fileNameTate = format1.format(new Date());
			String fileName = "/mnt/sdcard/DCIM/DRONECAM/" + fileNameTate + ".jpg";
			File file = new File(fileName);
			try {
				if (!fileDirectory.exists() && !fileDirectory.isDirectory()) {
					fileDirectory.mkdirs();
				}

				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(file);
				abmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				Log.e("Panel", "FileNotFoundException", e);
				return;
			} catch (IOException e) {
				Log.e("Panel", "IOEception", e);
				return;
			}

			baocunsta = true;
			fileScan("/mnt/sdcard/DCIM/DRONECAM/" + fileNameTate + ".jpg");
			Message msg2 = new Message();
			Bundle b2 = new Bundle();// 存放数据
			b2.putString("photo", "yes");
			msg2.setData(b2);
			handler.sendMessage(msg2);
		}
	}

	/**
	 * Asks the media scanner to index the file so that it appears in the gallery.
	 */
	public void fileScan(String file) {
		File f = new File(file);
		Uri mUri = Uri.fromFile(f);
		Intent mIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);
		sendBroadcast(mIntent);
	}

	/**
	 * Formats elapsed milliseconds as HH:MM:SS with two-digit fields: 3,725,000 ms gives 01:02:05.
	 */
	private String toTime(int time) {

		long hour = time / (1000 * 60 * 60);
		long minute = (time - (60 * hour * 60 * 1000)) / (60 * 1000);
		long second = (time - 60 * hour * 60 * 1000 - 60 * minute * 1000) / 1000;
		if (second >= 60) {
			second = second % 60;
			minute += second / 60;
		}
		if (minute >= 60) {
			minute = minute % 60;
			hour += minute / 60;
		}

		String sh;
		if (hour < 10)
			sh = "0" + String.valueOf(hour);
		else
			sh = String.valueOf(hour);

		String sm;
		if (minute < 10)
			sm = "0" + String.valueOf(minute);
		else
			sm = String.valueOf(minute);

		String ss;
		if (second < 10)
			ss = "0" + String.valueOf(second);
		else
			ss = String.valueOf(second);

		return String.format(sh + ":" + sm + ":" + ss);
	}

	// 读取画面
	private int getVideo() {
		// Loads the saved rotation, 0 or 360, into angle at start-up; img_rev toggles it.
		preferences = getSharedPreferences("SeebVideo", MODE_WORLD_READABLE);
		SeebVideo = preferences.getString("videoVar", null);
		if (SeebVideo != null) {
			angle = Integer.valueOf(SeebVideo);
		}

		return angle;
	}

	private Bitmap rotaingImageView(Bitmap bitmap) {
		Matrix m = new Matrix();
		if (angle == 90) {
			m.setScale(-1, 1);
			m.postTranslate(bitmap.getWidth(), 0);
		} else if (angle == 180) {
			m.setScale(1, -1);
			m.postTranslate(bitmap.getWidth(), 0);
		} else if (angle == 360) {
			m.postRotate(180);
		}

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * Final teardown. It sends 78 and closes the UDP socket, which ends DataCmd's loop, cancels
	 * the timer, clears the run flags, frees the native queues and the still decoder only if they
	 * are still held, clears the views and unregisters the receiver.
	 */
	@Override
	public void onDestroy() {
		if (dscmd != null) {
			sendN();
			dscmd.close();
		}

		if (mTimer_s != null) {
			mTimer_s.cancel();
			mTimer_s = null;
		}

		dataSta = false;
		DRefresh = false;

		if (queue_handle != 0) {
			queue.QueueDestroy(queue_handle);
			queue_handle = 0;
		}
		if (queue_handle_LX != 0) {
			queue.QueueDestroy(queue_handle_LX);
			queue_handle_LX = 0;
		}

		if (Decoding != 0) {
			FfmpegIF.DecodeDestroy(Decoding);
			Decoding = 0;
		}

		Log.e("======", "RemoteVideo.onDestroy");

		ReleaseBmps((ViewGroup) getWindow().getDecorView());
		if (receiverHome != null)
			unregisterReceiver(receiverHome);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first and drops backgrounds, texts and list adapters and dividers,
	 * so that their drawables can be freed after leaving.
	 */
	protected void ReleaseBmps(ViewGroup vg) {
		if (vg != null && vg instanceof ViewGroup)// 设置大图片空间背景为空.
		{
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				v.setBackgroundDrawable(null);
				if (v instanceof ViewGroup)
					ReleaseBmps((ViewGroup) v);
				if (v instanceof TextView) {
					((TextView) v).setText(null);
				}
				if (v instanceof ListView) {
					if (v instanceof ExpandableListView) {
						((ExpandableListView) v).setDivider(null);
						((ExpandableListView) v).setChildDivider(null);
					} else {
						((ListView) v).setAdapter(null);
						((ListView) v).setDivider(null);
					}
				}
			}
		}
	}
	/**
	 * Builds the decoder once, on the first surface. Later size changes keep it, and
	 * surfaceDestroyed does nothing.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (surface == null) {
			surface = holder.getSurface();
			csh();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * Command 85 with the low three bytes of Car_val, low byte first: 0x012345 goes out as 0x45
	 * 0x23 0x01.
	 */
	private void Send_Car() {
		byte[] aCmd = new byte[] { 85, (byte) (MyApplication.Car_val & 0xff), (byte) ((MyApplication.Car_val & 0xff00) >> 8),
				(byte) ((MyApplication.Car_val & 0xff0000) >> 16), 69, 79, 70 };

		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * A 13-byte stick packet: 73, 102, the five channel values, an XOR check of those five, 0x99,
	 * the low byte of Car_val and the trailer. Statistics runs first so that the values include
	 * the current trims.
	 */
	private void Send_control_commands() {
		Statistics();
		byte[] aCmd = new byte[13];
		aCmd[0] = 73;
		aCmd[1] = 102;
		aCmd[2] = (byte) About_FineTuning;
		aCmd[3] = (byte) Up_down_FineTuning;
		aCmd[4] = (byte) (MyApplication.data3 & 0xff);
		aCmd[5] = (byte) aileron;
		aCmd[6] = (byte) MyApplication.data5;
		// 异或校验位
		aCmd[7] = (byte) ((aCmd[2] ^ aCmd[3] ^ aCmd[4] ^ aCmd[5] ^ aCmd[6]) & (0xff));
		// With 128, 128, 0, 128 and 41, the check byte is 128 ^ 41 = 169.
		aCmd[8] = (byte) (0x99);
		aCmd[9] = (byte) (MyApplication.Car_val & 0xff);
		aCmd[10] = 69;
		aCmd[11] = 79;
		aCmd[12] = 70;
		sendCmd(aCmd, PUB_PORT);

	}

	/**
	 * Command 87 with the low byte of Car_val, used in the non-car mode to send lens motor changes
	 * at once.
	 */
	private void sendW() {
		byte[] aCmd = new byte[10];
		aCmd[0] = 87;
		aCmd[1] = (byte) (MyApplication.Car_val & 0xff);
		aCmd[2] = 69;
		aCmd[3] = 79;
		aCmd[4] = 70;
		sendCmd(aCmd, PUB_PORT);
	}

    /*判断是否切换舵机    当前状态*/

    private void Statistics() {
        // First, it turns single-servo mode back on: at once when the throttle is 80 or more and
        // one of the middle stick values plus its trim is 78 or less (data3 100, data2 70 and
        // data1 128 qualify); after 100 ms on the UI thread when the throttle is below 80 or a
        // value reaches 178 or more.
        if (MyApplication.data2 + Up_down_FineTuning_Value < 78 + 100 && MyApplication.data1 + About_FineTuning_Value < 78 + 100 //中遥杆上下左右取值判断，判别是否切换舵机
                && MyApplication.data3 >= 80) {
            if (MyApplication.data2 + Up_down_FineTuning_Value <= 78 || MyApplication.data1 + About_FineTuning_Value <= 78
                    || MyApplication.data3 < 80) {
                if (!MyApplication.indanfan) {
                    MyApplication.indanfan = true;
                    if (sanshi == 1) {//sanshi  为姿态选择
                        if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                            MyApplication.data5 = 1;
                        } else
                            MyApplication.data5 = 33;

                    } else if (sanshi == 2) {
                        if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                            MyApplication.data5 = 2;
                        } else
                            MyApplication.data5 = 34;

                    } else if (sanshi == 3) {
                        if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                            MyApplication.data5 = 4;
                        } else
                            MyApplication.data5 = 36;
                    }

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            img_danfan.setSelected(false);// 单发舵机
                        }
                    }, 500);
                }
            }
        } else {
            if (!MyApplication.indanfan) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        MyApplication.indanfan = true;
                        if (sanshi == 1) {
                            if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                                MyApplication.data5 = 1;
                            } else
                                MyApplication.data5 = 33;

                        } else if (sanshi == 2) {
                            if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                                MyApplication.data5 = 2;
                            } else
                                MyApplication.data5 = 34;

                        } else if (sanshi == 3) {
                            if (Operating_aircraft_bg.getVisibility() == View.GONE) {
                                MyApplication.data5 = 4;
                            } else
                                MyApplication.data5 = 36;
                        }

                    }

                }, 100);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        img_danfan.setSelected(false);// 单发舵机
                    }
                }, 500);
            }

        }

        // Each channel plus its trim is clamped to 0..255: data4 250 with trim 10 sends 255, and
        // 128 with trim -130 sends 0.
        if (MyApplication.data4 + Accelerator_FineTuning_Value < 256 && MyApplication.data4 + Accelerator_FineTuning_Value > -1) {
            aileron = MyApplication.data4 + Accelerator_FineTuning_Value;
        } else if (MyApplication.data4 + Accelerator_FineTuning_Value > 255) {
            aileron = 0xFF;
        } else if (MyApplication.data4 + Accelerator_FineTuning_Value < 0) {
            aileron = 0x00;
        }

        if (MyApplication.data4 + Accelerator_FineTuning_Value < 0) {
            aileron = 0x00;
        }

        if (MyApplication.data2 + Up_down_FineTuning_Value < 256 && MyApplication.data2 + Up_down_FineTuning_Value > -1) {
            Up_down_FineTuning = MyApplication.data2 + Up_down_FineTuning_Value;
        } else if (MyApplication.data2 + Up_down_FineTuning_Value < 0) {
            Up_down_FineTuning = 0x00;
        } else if (MyApplication.data2 + Up_down_FineTuning_Value > 255) {
            Up_down_FineTuning = 0xFF;
        }

        if (MyApplication.data1 + About_FineTuning_Value < 256 && MyApplication.data1 + About_FineTuning_Value > -1) {
            About_FineTuning = MyApplication.data1 + About_FineTuning_Value;
        } else if (MyApplication.data1 + About_FineTuning_Value < 0) {
            About_FineTuning = 0x00;
        } else if (MyApplication.data1 + About_FineTuning_Value > 255) {
            About_FineTuning = 0xFF;
        }

    }

	/**
	 * Handles press and release of the lens buttons, the trim buttons and the single-servo toggle.
	 * It always returns true, so the touch is consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.imageView13:
				Status_UP = true;
				imageView9.setImageResource(R.drawable.lensbtnup);
				imageView13.setImageResource(R.drawable.lensuppress);
				LiftingMotor = 1;
				if (Aircraft_Car_Status == 1) {
					MyUtils.Set_Bit_Val(0x0A,1,0);
					MyUtils.Set_Bit_Val(0x0B,3,LiftingMotor);
					Send_Car();
				}else{
					MyUtils.Set_Bit_Val(0,1,0);
					MyUtils.Set_Bit_Val(1,4,LiftingMotor);
					sendW();
				}
				break;
			case R.id.imageView10:
				Status_DOWN = true;
				imageView9.setImageResource(R.drawable.lensbtndown);
				imageView10.setImageResource(R.drawable.lensdownpress);
				LiftingMotor = 1;
				if (Aircraft_Car_Status == 1) {
					MyUtils.Set_Bit_Val(0x0A,1,1);
					MyUtils.Set_Bit_Val(0x0B,3,LiftingMotor);
					Send_Car();
				}else{
					MyUtils.Set_Bit_Val(0,1,1);
					MyUtils.Set_Bit_Val(1,4,LiftingMotor);
					sendW();
				}
				break;
			case R.id.imageView11:
				Status_RIGHT = true;
				imageView9.setImageResource(R.drawable.lensbtndown);
				imageView11.setImageResource(R.drawable.lensrightpress);
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(0x0E,1,1);
				MyUtils.Set_Bit_Val(0x0F,3,webcamMotor);
				Send_Car();
				break;
			case R.id.imageView12:
				Status_LEFT = true;
				imageView9.setImageResource(R.drawable.lensbtnup);
				imageView12.setImageResource(R.drawable.lensleftpress);
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(0x0E,1,0);
				MyUtils.Set_Bit_Val(0x0F,3,webcamMotor);
				Send_Car();
				break;
			// A left trim step moves the indicator 2 px while it is at or past the left limit, the
			// background's x plus the right button's width minus half the left button's. For
			// example, 100 + 40 - 20 gives 120.
			case R.id.lw_ufo_bottom_left:
				right_Round_x = lw_ufo_s_index.getX();
				int wt_bottomScope = (int) lw_ufo_wt_bg.getX()
						+ lw_ufo_bottom_retg.getWidth()
						+ lw_ufo_s_index.getWidth() / 2
						- lw_ufo_s_index.getWidth() / 2 - lw_ufo_bottom_left
						.getWidth() / 2;
                if (right_Round_x_tmp == 0)
                    right_Round_x_tmp = right_Round_x;

                if (right_Round_x >= wt_bottomScope) {
                    lw_ufo_s_index.setX(right_Round_x - 2);
                    if (MyApplication.data1 - 2 > 0)
                        About_FineTuning_Value -= 2;// 中遥杆
                    if (right_Round_x - 2 == right_Round_x_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				
				break;
			// The right limit is the background's right edge minus the button and indicator widths
			// plus half the left button: 100 + 300 - 40 - 30 + 20 gives 350.
			case R.id.lw_ufo_bottom_retg:// 右
				int wt_bottom_Total_length = lw_ufo_wt_bg.getWidth();
				int wt_bottom_retgScope = (int) (lw_ufo_wt_bg.getX()
						+ wt_bottom_Total_length - lw_ufo_bottom_retg
						.getWidth()
						- lw_ufo_s_index.getWidth() + lw_ufo_bottom_left
						.getWidth() / 2);
				 right_Round_x = lw_ufo_s_index.getX();
                if (right_Round_x_tmp == 0)
                    right_Round_x_tmp = right_Round_x;
                if (right_Round_x <= wt_bottom_retgScope) {
                    lw_ufo_s_index.setX(right_Round_x + 2);
                    if (MyApplication.data1 + 2 < 255)
                        About_FineTuning_Value += 2;
                    if (right_Round_x + 2 == right_Round_x_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				
				break;

			case R.id.lw_ufo_wt_left:// 左
				int wt_leftScope = (int) lw_ufo_wt_bg.getX()
						+ lw_ufo_wt_right.getWidth()
						+ lw_ufo_s_index.getWidth() / 2
						- lw_ufo_wt_index.getWidth() / 2 - lw_ufo_bottom_left
						.getWidth() / 2;
                left_Round_x = lw_ufo_wt_index.getX();
                if (left_Round_x_tmp == 0)
                    left_Round_x_tmp = left_Round_x;

                if (left_Round_x >= wt_leftScope) {
                    lw_ufo_wt_index.setX(left_Round_x - 2);
                    if (MyApplication.data4 - 2 > 0)
                        Accelerator_FineTuning_Value -= 2;// 左遥杆
                    if (left_Round_x - 2 == left_Round_x_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				Log.d("id","lw_ufo_wt_left==" + left_Round_x);
				
				break;

			case R.id.lw_ufo_wt_right:// 右
				int wt_right_Total_length = lw_ufo_wt_bg.getWidth();
				int wt_rightScope = (int) (lw_ufo_wt_bg.getX()
						+ wt_right_Total_length - lw_ufo_wt_right.getWidth()
						- lw_ufo_s_index.getWidth() + lw_ufo_bottom_left
						.getWidth() / 2);
                left_Round_x = lw_ufo_wt_index.getX();
                if (left_Round_x_tmp == 0)
                    left_Round_x_tmp = left_Round_x;

                if (left_Round_x <= wt_rightScope) {
                    lw_ufo_wt_index.setX(left_Round_x + 2);
                    if (MyApplication.data4 + 2 < 255)
                        Accelerator_FineTuning_Value += 2;// 左遥杆
                    if (left_Round_x + 2 == left_Round_x_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				Log.d("id","lw_ufo_wt_right==" + left_Round_x);
				
				break;

			// Moving up on screen (y minus 2) raises the up/down trim by 2. It stops at the
			// background's top plus 1.1 indicator widths: 50 + 33 gives 83.
			case R.id.lw_ufo_middom_top:
				int middom_topScope = (int) lw_ufo_middom_bg.getY() + (int) (lw_ufo_middom_index
						.getWidth() * 1.1);
                top_Round_y = lw_ufo_middom_index.getY();
                if (top_Round_y_tmp == 0)
                    top_Round_y_tmp = top_Round_y;

                if (top_Round_y >= middom_topScope) {
                    lw_ufo_middom_index.setY(top_Round_y - 2);
                    if (MyApplication.data2 + 2 < 255)
                        Up_down_FineTuning_Value += 2;// 中遥杆
                    if (top_Round_y - 2 == top_Round_y_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				break;

			// Moving down lowers the trim by 2. It stops at the background's bottom minus 1.1
			// button widths.
			case R.id.lw_ufo_middom_button:
				int middom_button_Total_length = lw_ufo_middom_bg.getHeight();
				int middom_bottom_retgScope = (int) (lw_ufo_middom_bg.getY()
						+ middom_button_Total_length - lw_ufo_middom_button
						.getWidth() * 1.1);
                top_Round_y = lw_ufo_middom_index.getY();
                if (top_Round_y_tmp == 0)
                    top_Round_y_tmp = top_Round_y;

                if (top_Round_y <= middom_bottom_retgScope) {
                    lw_ufo_middom_index.setY(top_Round_y + 2);
                    if (MyApplication.data2 - 2 > 0)
                        Up_down_FineTuning_Value -= 2;// 中遥杆
                    if (top_Round_y + 2 == top_Round_y_tmp) {
                        duYin.Play();
                    } else {
                        media.Play();
                    }
                }
				
				break;
			// Toggles single-servo mode on press. Off gives 9, 10 or 12, or 41, 42 or 44 with the
			// panel shown; on gives 1, 2 or 4, or 33, 34 or 36 with the panel shown. The selected
			// state marks it as off.
			case R.id.img_danfan:
				if (MyApplication.indanfan) {
					MyApplication.indanfan = false;
					img_danfan.setSelected(true);// 单发舵机
					if (sanshi == 1) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 9;
						} else
							MyApplication.data5 = 41;

					} else if (sanshi == 2) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 10;
						} else
							MyApplication.data5 = 42;

					} else if (sanshi == 3) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 12;
						} else
							MyApplication.data5 = 44;
					}

				} else {
					MyApplication.indanfan = true;
					if (sanshi == 1) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 1;
						} else
							MyApplication.data5 = 33;

					} else if (sanshi == 2) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 2;
						} else
							MyApplication.data5 = 34;

					} else if (sanshi == 3) {
						if (Operating_aircraft_bg.getVisibility() == View.GONE) {
							MyApplication.data5 = 4;
						} else
							MyApplication.data5 = 36;
					}
					img_danfan.setSelected(false);// 单发舵机
				}
				break;
			}
			break;

		// Release only zeroes the motor level in Car_val and clears the hold flag. No packet is
		// sent here, so the change goes out with a later command that carries Car_val.
		case MotionEvent.ACTION_UP:
			// 松开的代码
			switch (v.getId()) {
			case R.id.imageView13:
				Status_UP = false;
				LiftingMotor = 1;
				if (Aircraft_Car_Status == 1) {
					MyUtils.Set_Bit_Val(0x0B,3,0);
				}else{
					MyUtils.Set_Bit_Val(1,4,0);
				}
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView13.setImageResource(R.drawable.lensupen);
				break;
			case R.id.imageView10:
				Status_DOWN = false;
				LiftingMotor = 1;
				if (Aircraft_Car_Status == 1) {
					MyUtils.Set_Bit_Val(0x0B,3,0);
				}else{
					MyUtils.Set_Bit_Val(1,4,0);
				}
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView10.setImageResource(R.drawable.lensdownen);
				break;
			case R.id.imageView11:
				Status_RIGHT = false;
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(0x0F,3,0);
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView11.setImageResource(R.drawable.lensrighten);
				break;
			case R.id.imageView12:
				Status_LEFT = false;
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(0x0F,3,0);
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView12.setImageResource(R.drawable.lensleften);
				break;
			default:
				break;
			}
			break;
		}

		return true;
	}

	/**
	 * Command 68 with the given value, sent only while WiFi shows an address.
	 */
	private void setRotation(int i) {
		if (wi.getIpAddress() != 0) {
			byte[] aCmd = new byte[] { 68, (byte) (i & 0xff), 69, 79, 70 };
			sendCmd(aCmd, PUB_PORT);
		}
	}
	
	/**
	 * True when any network whose type name is WIFI reports connected.
	 */
	private boolean isWiFiActive(Context inContext) {
        Context context = inContext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getTypeName().equals("WIFI")
                            && info[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
	}

}
