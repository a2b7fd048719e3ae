/*
 * Runs the live camera and remote-control screen for a device reached over Wi-Fi. A UDP socket on
 * PUB_PORT carries the command handshake, heartbeats and status replies, and a TCP connection to
 * the port the device reports carries the video packets. udp_Command probes the device, agrees a
 * session token and stream port, and then starts DataCmd. DataCmd rebuilds frames and pushes them
 * into two native queues: DisplayRefresh decodes one into decodebuf and posts showui to draw it,
 * and DisplayLX writes the other into an MP4 while recording. Detect sends stick state, a
 * one-second Timer polls and watches the link, and shutdown clears shared flags and closes the UDP
 * socket, which ends the video loops.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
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

public class HVideo extends Activity implements View.OnClickListener, View.OnTouchListener,
		SurfaceHolder.Callback {

	/**
	 * Buffer sizes for frames. DataCmd and the 0x42 reply use FRAME_SIZE_B when the reported width
	 * is 1280 and FRAME_SIZE_H otherwise. decodebuf must hold a whole decoded bitmap, because
	 * showui copies all of it into abmp.
	 */
	private int FRAME_SIZE_B = 2764800;
	private int FRAME_SIZE_H = 1228800;
	private int FRAME_SIZE_H_s = 921600;
	/**
	 * Length of one TCP video packet. It has a 14-byte header (marker, picture id, picture length,
	 * packet index, payload size) followed by at most 1031 payload bytes. DataCmd also reads a
	 * timestamp at offset 1038.
	 */
	private int PACKET_SIZE = 1045;
	/**
	 * The same port binds the local command socket in onCreate and is the destination of every
	 * sendCmd, so the device's replies arrive on that socket.
	 */
	private int PUB_PORT = 1024;
	/**
	 * Device address, which can be overridden with the device.ip system property. The UDP commands
	 * and the TCP video connection both use it.
	 */
	private String VIDEO_IP_ADDRESS = System.getProperty("device.ip", "10.42.0.1");

	private SurfaceView sv;
	private View vbmp;
	private SurfaceHolder mSurfaceHolder;
	private Chronometer mChr;

	private InetAddress iaIP = null;
	/**
	 * Command socket. Once it is closed, DataCmd and DisplayRefresh leave their loops and sendCmd
	 * stops sending.
	 */
	private DatagramSocket dscmd = null;

	private WifiManager wm = null;
	private WifiInfo wi = null;

	/**
	 * Bitmap that each decoded frame is copied into for drawing and for screenshots. initPlayer
	 * creates it lazily, so it stays null until the first frame arrives.
	 */
	private Bitmap abmp = null;
	/**
	 * is_lx means a local recording is wanted. beglx means DataCmd also fills queue_handle_LX and
	 * DisplayLX should drain it. Stopping clears is_lx first; DisplayLX then calls Video_release,
	 * which clears beglx.
	 */
	private boolean is_lx = false;
	private boolean beglx = false;

	private String fileName = "";
	private String fileNameTate = "";
	private File fileDirectory;
	private SimpleDateFormat format1;
	private float left_Round_x;
	private float right_Round_x;
	private float top_Round_y;
	private float left_Round_x_tmp = 0;
	private float right_Round_x_tmp = 0;
	private float top_Round_y_tmp = 0;
	private SeekBar video_quality_seekbar;
	private ImageView video_screen_180_img;
	private ImageView video_screen_horizontal_img;
	private ImageView video_screen_upright_img;
	private ImageView video_screen_vertical_img;
	private int ivar = 0;
	/**
	 * Native handles: Coding is the open MP4 muxer (0 when no file is open) and Decoding is the
	 * FfmpegIF decoder. Several threads use both, so they are only freed under the activity's
	 * monitor.
	 */
	private int Coding = 0, Decoding = 0;
	private boolean VideoInited = false;

	private boolean indans_fg = true;
	private boolean shezhi_sta = true;
	private boolean truekz = false;

	private int About_FineTuning_Value;// 左右微调值
	private int Accelerator_FineTuning_Value;// 油门微调值
	private int Up_down_FineTuning_Value;// 前进后退微调值
	/**
	 * Selector with the values 1, 2 and 3, cycled by img_sanshi. Together with indanfan and
	 * whether the control overlay is shown, it picks MyApplication.data5.
	 */
	private int sanshi = 1;
	private Media media = null;// 按键声音
	private Media media_paizhao = null;// 拍照声音
	private Media duYin = null;

	/**
	 * Value sent by Send_control_commands. Statistics recomputes it, and the two fields below, as
	 * a stick value plus its trim clamped to 0..255, and 128 is the midpoint.
	 */
	private int aileron = 128;

	private int Up_down_FineTuning = 128;// 前进后退

	private int About_FineTuning = 128;// 左右

	private FrameLayout f_pb;
	private ProgressBar pb;

	private String Spotsta;

	private void getPort() {
		preferences = getSharedPreferences("port", MODE_WORLD_READABLE);
		Spotsta = preferences.getString("spcport", null);
		if (Spotsta != null) {
			MyApplication.SPC_PORT = Integer.valueOf(Spotsta);
		}
	}

	private RelativeLayout Settings_menu;
	private RelativeLayout Operating_aircraft_bg;

	private int fps = 16;
	private int curwidth = 0;
	private int curheight = 0;

	private Surface surface = null;

	private long time_S = 0;

	private float fx_x;
	private float sx_y;
	private float fy_x;

	/**
	 * Cleared by exit and by the gallery button. onWindowFocusChanged releases the recording and
	 * closes the app only while it is still true.
	 */
	private boolean Upback = true;
	/**
	 * Gate shared by udp_Command, DisplayRefresh and DisplayLX. DisplayLX also ends its loop once
	 * it turns false.
	 */
	private boolean DRefresh = true;
	/**
	 * Lets DataCmd try once, after each resume, to start DisplayRefresh when a frame completes.
	 */
	private boolean ThreadRefresh = true;

	/**
	 * Handles returned by queue.QueueInit, with 0 meaning already destroyed. Every shutdown path
	 * checks this before QueueDestroy, so a second path does not destroy a queue twice.
	 */
	private int queue_handle = 0;
	private int queue_handle_LX = 0;

	/**
	 * While true, the timer resends the probe every fourth tick. The first heartbeat reply clears
	 * it.
	 */
	private boolean Resend = true;

	/**
	 * Decoder output for one frame. It is allocated when the 0x42 reply gives the width, and the
	 * draw and photo paths copy it whole into abmp.
	 */
	private byte[] decodebuf = null;
	private String SeebBar;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editorv;
	private ImageView img_rev, img_zhaopian, img_zhongliganying, img_sanshi,
			img_danfan;
	private TextView textView1;

	private String zfc = null;
	/**
	 * True until the first onResume. It guards the one-time work there and the delayed first probe
	 * in onStart.
	 */
	private boolean one = true;
	private ImageView fanhui;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;
	private ImageView imageView9;
	private ImageView imageView10;
	private ImageView imageView11;
	private ImageView imageView12;

	private RelativeLayout lw_ufo_bottom;
	private RelativeLayout lw_ufo_middom;
	private RelativeLayout lw_ufo_bottomtops;
	private RelativeLayout leftLayout1;
	private RelativeLayout relativeLayout1;

	private ImageView lw_ufo_wt_bg;
	private ImageView lw_ufo_middom_bg;

	private ImageView lw_ufo_wt_left;
	private ImageView lw_ufo_wt_right;
	private ImageView lw_ufo_wt_index;

	private ImageView lw_ufo_bottom_left;
	private ImageView lw_ufo_bottom_retg;
	private ImageView lw_ufo_s_index;
	private ImageView imageView13;

	private ImageView lw_ufo_middom_top;
	private ImageView lw_ufo_middom_index;
	private ImageView lw_ufo_middom_button;
	private Button dianliang;
	private Button button1;
	private WLANCfg mWifiAdmin;
	private MyUtils MyUtils;

	private int strength = 0;

	private String SeebVideo;

	private String Videosta;

	private int angle = 0;

	private int Hand_Flag;

	/**
	 * Runs on the UI thread and turns worker-thread events into UI work. A bundle key "photo"
	 * carries the screenshot and recording-saved notices, and msg.what selects the rest: 1 signal
	 * strength, 3 battery, 4 to 9 photo and recording replies, 10 first frame drawn, 11 and 12 the
	 * control request result, 13 and 14 wrong model, 15 and 16 upgrade result, 17 lost stream.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String photo = msg.getData().getString("photo");
			if (photo != null) {
				if (photo.equals("yes")) {
					// Builds abmp from the width and height the decoder wrote into wb and hb, so
					// the pixel copy below has a target.
					if (!VideoInited) {
						curwidth = MyUtils.byte2int(wb, 0);
						curheight = MyUtils.byte2int(hb, 0);
						initPlayer(curwidth, curheight);
					}
					ByteBuffer buf = ByteBuffer.wrap(decodebuf);
					buf.position(0);
					abmp.copyPixelsFromBuffer(buf);
					saveScreenshot();
					Photographing = true;
				}
				if (photo.equals("lxtoast")) {
					Aircraft_Recording_Status = true;
					Toast.makeText(getApplicationContext(), getString(R.string.Save_Recording_Success), 1000)
							.show();
				}
			}
			switch (msg.what) {
			case 1:
				wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wi = wm.getConnectionInfo();
				// getBSSID is null when the phone is not associated, and the last known strength
				// is then shown again.
				if (wi.getBSSID() != null) {
					strength = wi.getRssi();
				}
				textView1.setText("wifi信号强度：" + strength);
				break;
			case 2:
				break;
			case 3:
				// At 10 percent or less the label turns red, and a warning prefixed with the model
				// name appears.
				if (BatteryPower <= 10) {
					dianliang.setTextColor(Color.RED);
					Toast.makeText(getApplicationContext(),zfc+ getString(R.string.battery_charge), 1000)
							.show();
				} else {
					dianliang.setTextColor(Color.WHITE);
				}
				dianliang.setText(BatteryPower + "%");
				break;
			case 4:
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Photograph_Success), 1000)
						.show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Photograph_Fails), 1000).show();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Start_recording), 1000)
						.show();
				// The device has started recording, so the chronometer starts counting from now.
				mChr.setVisibility(View.VISIBLE);
				mChr.setBase(SystemClock.elapsedRealtime());
				mChr.setTextColor(Color.RED);
				mChr.start();
				break;
			case 7:
				// Recording failed to start, so the next tap on the record button sends a start
				// command again.
				Aircraft_Recording_Status = true;
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Begin_Recording_Failure),
						1000).show();
				break;
			case 8:
				if (mChr != null) {
					mChr.stop();
					mChr.setVisibility(View.GONE);
				}
				Aircraft_Recording_Status = true;
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Save_Recording_Success), 1000)
						.show();
				break;
			case 9:
				if (mChr != null) {
					mChr.stop();
					mChr.setVisibility(View.GONE);
				}
				Aircraft_Recording_Status = true;
				Toast.makeText(getApplicationContext(), zfc+ getString(R.string.Save_video_fails), 1000)
						.show();
				break;
			case 10:
				pb.setVisibility(View.GONE);
				f_pb.setVisibility(View.GONE);
				break;
			case 11:
				setNO();
				break;
			case 12:
				Toast.makeText(getApplicationContext(), getString(R.string.Request_control_phone_failed),
						1000).show();
				break;
			case 13:
				Toast.makeText(getApplicationContext(), getString(R.string.current_side_wifi_car), 1500)
						.show();
				break;
			case 14:
				Toast.makeText(getApplicationContext(), getString(R.string.current_wifi_aircraft), 1500)
						.show();
				break;
			case 15:
				button1.setText(getString(R.string.Upgrade));
				Toast.makeText(getApplicationContext(), getString(R.string.File_upgrade), 1500).show();
				SendFile.StopSendFile();
				// first_s stays true only when jcSDTF found the marker file. In that case all six
				// upgrade files are deleted after a successful transfer.
				if (first_s) {
					file1.delete();
					file2.delete();
					file3.delete();
					file4.delete();
					file5.delete();
					file6.delete();
					Log.d("hvideo","===first_s==");
				}
				try {
					// Sleeps half a second on the UI thread before leaving, with the upgrade
					// notice already queued.
					Thread.sleep(500);
					exitActivity(0);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				break;
			case 16:
				button1.setText(getString(R.string.Upgrade));
				Toast.makeText(getApplicationContext(), getString(R.string.File_transfer_failed), 1500)
						.show();
				SendFile.StopSendFile();
				break;
			case 17:
				// NOWifi makes exit return to the device search screen instead of the mode screen.
				NOWifi = true;
				exitActivity(0);
				break;
			default:
				break;
			}
		}
	};

	private long ts_tmp = 0;
	private int packetID = 0;
	private long count_ts = 0;
	private long pre_ts = 0;
	private long ts = 0;

	private int BatteryPower = 0;
	/**
	 * Width and height written by FfmpegIF.DecodeData. The photo branch of handler reads them with
	 * MyUtils.byte2int.
	 */
	byte[] wb = new byte[4];
	byte[] hb = new byte[4];

	/**
	 * While true, DataCmd keeps its TCP connection open. Once false, DataCmd closes the socket and
	 * streams on its next pass.
	 */
	private boolean sta_decde = true;

	private int Photograph = 0;

	private String lastpicID_String = "";

	private Socket socketTCP = null;

	/**
	 * Counts failed reconnects after read timeouts in a row. A successful read resets it, and the
	 * fifth failure ends the activity.
	 */
	private int SocketTimeout = 0;

	/**
	 * Counts consecutive reads that hit end of stream, each followed by a 5 ms sleep. The timer's
	 * check for 2000 therefore fires after at least about 10 seconds of a closed stream, and then
	 * sends message 17 to leave.
	 */
	private int statem = 0;

	/**
	 * Receives the video over TCP and rebuilds frames from fixed-size packets. It connects on
	 * first use to the port from the 0x42 reply and reads until a whole packet is present. It
	 * checks the sizes, copies each payload to its offset in framebuf, and queues the frame for
	 * display (and for recording while beglx) once the offset reaches the picture length. It runs
	 * until the UDP command socket is closed.
	 */
	private Thread DataCmd = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		public void run() {
			byte[] packetbuf = new byte[PACKET_SIZE];
			DataInputStream input = null;
			InputStream inputStream = null;
			int length = packetbuf.length;
			int offset_s = 0;
			int offset = 0;
			int picID = 0;
			int picLen = 0;
			int packetID = 0;
			int packetSize = 0;
			long ts = 0;
			int first = 1;
			int tmp_lastpicID = 0;
			long ts_tmp = 0;
			long count_ts = 0;
			long pre_ts = 0;
			int lastpicID = 0;
			byte[] framebuf;
			// Uses the same size rule as decodebuf in the 0x42 handler, so a picture accepted here
			// fits the decoder's buffers.
			if (MyApplication.width == 1280)
				framebuf = new byte[FRAME_SIZE_B];
			else
				framebuf = new byte[FRAME_SIZE_H];

			// codecInit here is paired with codecDeAlloc at the end of DisplayRefresh.
			VideoActivity.codecInit();
			while (!dscmd.isClosed()) {
				if (sta_decde) {
					try {
						if (null == socketTCP) {
							Log.d("hvideo", "set port = " + MyApplication.SPC_PORT);
							socketTCP = new Socket(VIDEO_IP_ADDRESS,
									MyApplication.SPC_PORT);
							// A 2-second read timeout turns a silent device into a
							// SocketTimeoutException, which the catch below handles.
							socketTCP.setSoTimeout(2000);
							inputStream = socketTCP.getInputStream();
							input = new DataInputStream(inputStream);
						}
						int tmplen = input.read(packetbuf, offset_s, length);
						// read returns -1 at end of stream. statem counts these for the timer's
						// exit check.
						if (tmplen < 0) {
							Thread.sleep(5);
							statem++;
							continue;
						}
						if (tmplen == 0) {
							Thread.sleep(5);
							continue;
						}
						statem = 0;
						SocketTimeout = 0;
						// Data is treated as a packet only when its buffer starts with the 0x4b
						// marker. Otherwise the read is dropped and offset_s stays where it was.
						if (0x4b == packetbuf[0]) {
							if (tmplen > 0) {
								offset_s += tmplen;
							}
							// A partial packet waits for the next read to fill the rest. Example:
							// a 600-byte read leaves offset_s at 600 and length at 445, and a
							// following 445-byte read completes the 1045-byte packet.
							if (offset_s < packetbuf.length) {
								length = packetbuf.length - offset_s;
								continue;
							}
							length = packetbuf.length;
							offset_s = 0;

							// Header fields read with MyUtils.byte2int: picture id at 1, picture
							// length at 5, packet index at byte 9 as unsigned, payload size at 10,
							// and timestamp at 1038.
							picID = MyUtils.byte2int(packetbuf, 1);
							picLen = MyUtils.byte2int(packetbuf, 5);
							packetID = packetbuf[9] & 0xff;
							packetSize = MyUtils.byte2int(packetbuf, 10);
							ts = MyUtils.byte2int(packetbuf, 1038);
							// A picture id different from the current one starts a new frame.
							if (lastpicID != picID) {
								// The previous frame was left incomplete, so its timestamp gap
								// goes into count_ts and shifts later timestamps back. Example:
								// with pre_ts 1000 and a new ts of 1100, count_ts grows by 100,
								// and that frame is queued with ts 1000.
								if (offset != 0) {
									if (picID != tmp_lastpicID) {
										tmp_lastpicID = picID;
									}
									if (ts != ts_tmp) {
										ts_tmp = ts;
										count_ts += ts - pre_ts;
										pre_ts = ts;
									}
									// While a partial frame is pending, packets of the new picture
									// with index 0 are skipped. The first one with a non-zero
									// index resets offset and adopts the new id.
									if (packetID == 0) {
										continue;
									}
									offset = 0;
								} else {
									// Before the first frame, packets with index 0 are skipped.
									// The first packet with a non-zero index clears first, and its
									// picture is adopted.
									if (first != 0) {
										if (packetID == 0) {
											continue;
										} else {
											first = 0;
										}
									}
								}
								lastpicID = picID;
								tmp_lastpicID = picID;
							}
							// Rejects a payload larger than the 1031 bytes after the header, or a
							// picture longer than framebuf, and restarts assembly, so arraycopy
							// never runs past either buffer.
							if (packetSize < 0 || packetSize > packetbuf.length - 14
									|| picLen < 0 || picLen > framebuf.length) {
								offset = 0;
								continue;
							}
							// A payload that would run past the declared picture length is
							// dropped, and offset does not move.
							if ((offset + packetSize) > picLen) {
								lastpicID = picID;
								continue;
							}
							// pre_ts keeps the raw timestamp, while the queued value is shifted
							// back by the gaps gathered so far.
							pre_ts = ts;
							ts -= count_ts;

							System.arraycopy(packetbuf, 14, framebuf, offset,
									packetSize);
							offset += packetSize;

							// The frame is complete. Example: a 2500-byte picture sent as payloads
							// of 1031, 1031 and 438 bytes reaches offset 2500 and is queued.
							if (offset == picLen) {
								offset = 0;

								queue.QueueSet(queue_handle, framebuf, picLen,
										(int) ts);
								if (beglx)
									queue.QueueSet(queue_handle_LX, framebuf,
											picLen, (int) ts);

								if (ThreadRefresh) {
									ThreadRefresh = false;
									// onResume sets ThreadRefresh again, so the thread may have
									// started already.
									if (DisplayRefresh.getState() == Thread.State.NEW)
										DisplayRefresh.start();
								}
							}
						}
					} catch (Exception e) {
						// On a read timeout the same socket tries to connect again. If that
						// throws, a message containing "closed" ends the activity, and so does the
						// fifth failure in a row; otherwise the loop retries.
						if (e.toString().contains("SocketTimeoutException")) {
							try {
								socketTCP.connect(new InetSocketAddress(
										VIDEO_IP_ADDRESS,
										MyApplication.SPC_PORT), 0);
							} catch (IOException e1) {
								if (e1.toString().contains("closed")) {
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
								e1.printStackTrace();
								continue;
							}
						} else if (e.toString().contains("SocketException")) {
							// Socket, connect, "Already" and "closed" failures end the activity
							// with NOWifi set, and any other exception is only logged. exit's
							// one-second debounce keeps repeated failures from repeating the
							// teardown.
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
						Log.d("work", "work==" + e.toString());
						e.printStackTrace();

					}
					continue;
				} else {
					// sta_decde is false, so the streams and socket are closed once. Setting
					// socketTCP to null keeps later passes from closing them again.
					try {
						if (null != socketTCP) {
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

	/**
	 * Every 50 ms while DRefresh is set, receives a UDP reply from the device and drives the
	 * session handshake and the status replies. It runs until the activity is destroyed. An
	 * exception from a receive or a handler step is logged and the loop continues.
	 */
	private Thread udp_Command = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		public void run() {
			byte[] packetbuf = new byte[PACKET_SIZE];
			DatagramPacket dp = null;
			while (!isDestroyed()) {
				if (dscmd != null && !dscmd.isClosed() && DRefresh) {
					try {
						// The packet is created once. setData resets its length to the whole
						// buffer, because each receive shrinks the length to the size of the last
						// datagram.
						if (dp == null)
							dp = new DatagramPacket(packetbuf,
									packetbuf.length, iaIP, PUB_PORT);
						dp.setData(packetbuf);
						dscmd.receive(dp);
						// 0x41 is the device announcement, and byte 1 gives its model. A device
						// that does not match the saved model shows a notice and ends the
						// activity.
						if (0x41 == packetbuf[0]) {
							int carFlag = packetbuf[1] & 0xff;
							int car = preferenServer.Get_Aircraft_Car();
							if (carFlag != car) {
								if(carFlag == 1){
									Message msg = new Message();
									msg.what = 13;
									handler.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 14;
									handler.sendMessage(msg);
								}
								exitActivity(0);
								continue;
							} else {
								preferenServer.Set_Aircraft_Car(carFlag);
							}
							// Sends the resolution command chosen by the saved HD flag before the
							// handshake goes on.
							if (hd_flag == 1) {
								setYJ();
							} else {
								setRJ();
							}
							// The session token is the low 32 bits of the current time. It is sent
							// low byte first in a 0x4a command and must come back in the 0x42
							// reply.
							MyApplication.time_PORT = (int) System
									.currentTimeMillis();
							byte[] aCmd = new byte[8];
							aCmd[0] = 0x4a;
							aCmd[1] = (byte) (MyApplication.time_PORT & 0xff);
							aCmd[2] = (byte) ((MyApplication.time_PORT & 0xff00) >> 8);
							aCmd[3] = (byte) ((MyApplication.time_PORT & 0xff0000) >> 16);
							aCmd[4] = (byte) ((MyApplication.time_PORT & 0xff000000) >> 24);
							aCmd[5] = 0x45;
							aCmd[6] = 0x4f;
							aCmd[7] = 0x46;
							sendCmd(aCmd, PUB_PORT);
						} else if (0x42 == packetbuf[0]) {
							// 0x42 is the session reply, accepted only when bytes 1..4 echo the
							// token. It then gives the stream port, width and height, each as two
							// bytes with the low byte first. Example: width bytes 0x00 and 0x05
							// give 0x0500, which is 1280.
							int replyToken = MyUtils.byte2int(packetbuf, 1);
							if (MyApplication.time_PORT == replyToken) {
								MyApplication.SPC_PORT = (packetbuf[5] & 0xff)
										+ ((packetbuf[6] & 0xff) << 8);
								MyApplication.width = (packetbuf[7] & 0xff)
										+ ((packetbuf[8] & 0xff) << 8);
								MyApplication.height = (packetbuf[9] & 0xff)
										+ ((packetbuf[10] & 0xff) << 8);
								// The width picks the size of decodebuf and saves the matching
								// video setting and HD flag.
								if (MyApplication.width == 1280) {
									decodebuf = new byte[FRAME_SIZE_B];
									SharedPreferences.Editor editor2 = getSharedPreferences(
											"video", MODE_WORLD_READABLE).edit();
									editor2.putString("spVar", "2");
									editor2.commit();
									preferenServer.Save_HD_Date(1);
								} else {
									decodebuf = new byte[FRAME_SIZE_H];
									SharedPreferences.Editor editor3 = getSharedPreferences(
											"video", MODE_WORLD_READABLE).edit();
									editor3.putString("spVar", "1");
									editor3.commit();
									preferenServer.Save_HD_Date(0);
								}
								// Bits 0 and 1 of byte 11 are saved as two separate flags through
								// preferenServer.
								if(((packetbuf[11] & 0x1) == 0x1))
								{
									preferenServer.Save_VP_Date(1);
								}else{
									preferenServer.Save_VP_Date(0);
								}
								if(((packetbuf[11] & 0x2) == 0x2))
								{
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
								// Acknowledges the reply with a 0x47 command carrying the stream
								// port, low byte first.
								byte[] aCmd = new byte[6];
								aCmd[0] = 0x47;
								aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
								aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
								aCmd[3] = 0x45;
								aCmd[4] = 0x4f;
								aCmd[5] = 0x46;
								sendCmd(aCmd, PUB_PORT);
								
								// A repeated reply finds the thread already running.
								if (DataCmd.getState() == Thread.State.NEW)
									DataCmd.start();
								// Asks for control at once. A QOKEOF reply then opens the control
								// overlay through setNO.
								sendQ();
								continue;
							}
						} else if (0x5a == packetbuf[0]) {
							// 0x5a carries version text, taken from three bytes after the first
							// "ZC" up to the first NUL. If the NUL is missing, substring throws
							// and the catch below logs it.
							String data = new String(packetbuf);
							MyApplication.Device_VER = data.substring(data.indexOf("ZC")+3, data.indexOf("\000"));
							preferenServer.Save_Aircraft_Date(MyApplication.Device_VER);
						}

						// These text matches test only the leading bytes of packetbuf, which is
						// not cleared between receives.
						if (0 == Cmd_Str_Cmp("HEOF", packetbuf)) { // Heart

							// The first heartbeat stops the periodic probe. Each heartbeat is
							// answered with a 0x4d command carrying the stream port.
							Resend = false;

							byte[] aCmd = new byte[6];
							aCmd[0] = 0x4d;
							aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
							aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
							aCmd[3] = 0x45;
							aCmd[4] = 0x4f;
							aCmd[5] = 0x46;
							sendCmd(aCmd, PUB_PORT);

						} else if (0 == Cmd_Str_Cmp("FXXXEOF", packetbuf)) {// 读电池电量

							// Battery percentage is byte 1, read as unsigned.
							BatteryPower = packetbuf[1] & 0xff;

							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("POKEOF", packetbuf)) {

							// The remaining replies come in OK/NO pairs, and each maps to one
							// handler message: photo 4/5, recording start 6/7, recording stop 8/9,
							// control request 11/12, upgrade 15/16.
							Message msg = new Message();
							msg.what = 4;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("PNOEOF", packetbuf)) {

							Message msg = new Message();
							msg.what = 5;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("SOKEOF", packetbuf)) {

							Message msg = new Message();
							msg.what = 6;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("SNOEOF", packetbuf)) {

							Message msg = new Message();
							msg.what = 7;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("TOKEOF", packetbuf)) {

							Message msg = new Message();
							msg.what = 8;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("TNOEOF", packetbuf)) {

							Message msg = new Message();
							msg.what = 9;
							handler.sendMessage(msg);

						} else if (0 == Cmd_Str_Cmp("QOKEOF", packetbuf)) {
							Message msg = new Message();
							msg.what = 11;
							handler.sendMessage(msg);
						} else if (0 == Cmd_Str_Cmp("QNOEOF", packetbuf)) {
							Message msg = new Message();
							msg.what = 12;
							handler.sendMessage(msg);
						} else if (0 == Cmd_Str_Cmp("YOKEOF", packetbuf)) {
							Message msg = new Message();
							msg.what = 15;
							handler.sendMessage(msg);
						} else if (0 == Cmd_Str_Cmp("YNOEOF", packetbuf)) {
							Message msg = new Message();
							msg.what = 16;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private boolean sta_sj = true;
	long timestamp = 0;
	/**
	 * Decodes queued frames for display. It takes each frame from queue_handle into pData and
	 * decodes it into decodebuf, with VideoActivity.frameDecodeFast for width 1280 and FfmpegIF
	 * otherwise, then posts showui to draw. An empty queue costs a 5 ms sleep. DataCmd starts it
	 * after the first complete frame, and it frees the codec after the command socket closes.
	 */
	private Thread DisplayRefresh = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		public void run() {

			byte[] pData = new byte[1024 * 200];
			byte[] plen = new byte[4];
			byte[] pts = new byte[4];

			while (!dscmd.isClosed()) {
				if (DRefresh) {

					// plen is written with the buffer capacity before each QueueGet and read back
					// afterwards as the frame length. A negative index means no frame was
					// available.
					MyUtils.int2byte(plen, 0, pData.length);
					int index = queue.QueueGet(queue_handle, pData, plen, pts);
					int len = MyUtils.byte2int(plen, 0);

					if (index >= 0) {
						if (MyApplication.width == 1280) {
							int Size = VideoActivity.frameDecodeFast(pData,
									len, decodebuf);
							if (Size > 0) {
								vbmp.post(showui);
							}
						} else {
							int Size = -1;
							// onDestroy may free the decoder from the UI thread.
							synchronized (HVideo.this) {
								if (Decoding != 0)
									Size = FfmpegIF.DecodeData(Decoding, pData,
											len, decodebuf, null, wb, hb);
							}
							// Unlike the branch above, a size of 0 still posts a draw here. Size
							// stays -1 once onDestroy has freed the decoder, and nothing is drawn.
							if (Size >= 0) {
								vbmp.post(showui);
							}
						}
					} else {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			VideoActivity.codecDeAlloc();
		}
	};

	/**
	 * Writes recorded frames to an MP4 file while beglx is set. While is_lx is true, it opens a
	 * muxer on the first frame, names the file after the current time, and feeds each frame with
	 * timestamps counted from the first one. Once is_lx turns false, Video_release closes the file
	 * and clears beglx. It loops until DRefresh is cleared and sleeps 100 ms while idle.
	 */
	private Thread DisplayLX = new Thread("udpdatacmd") {
		@SuppressLint("NewApi")
		public void run() {

			byte[] pData = new byte[1024 * 200];
			byte[] plen = new byte[4];
			byte[] pts = new byte[4];
			long time_LX = 0;

			while (DRefresh) {
				if (beglx) {

					MyUtils.int2byte(plen, 0, pData.length);
					int index = queue.QueueGet(queue_handle_LX, pData, plen,
							pts);
					int len = MyUtils.byte2int(plen, 0);
					int ts = MyUtils.byte2int(pts, 0);
					if (index >= 0) {
						try {
							if (is_lx) {
								if (Coding == 0) {
									// Each new file starts its own time base.
									time_LX = 0;
									fileNameTate = format1
											.format(new Date());
									fileName = "/mnt/sdcard/DCIM/SKYVIEWCAM/VIDEO_"
											+ fileNameTate + ".mp4";
									// Passes 20 and the reported width and height. If opening
									// fails, Coding stays 0 and the next frame tries again.
									Coding = Mp4Muxer.EncodeInit(null, null,
											fileName, 20, MyApplication.width, MyApplication.height);
								}
								if (Coding != 0) {
									// Example: a first frame with ts 5000 sets the base and is
									// written as 0, so a later 5050 is written as 50.
									if (time_LX == 0) {
										time_LX = ts;
										ts = 0;
									} else {
										ts = (int) (ts - time_LX);
									}
									// Video_release may close the muxer from another thread.
									synchronized (HVideo.this) {
										if (Coding != 0)
											Mp4Muxer.EncodeDataStream(Coding, null, 0,
													0, pData, len, ts);
									}
								}
							} else {
								Video_release();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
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
	 * Receives close-dialog, screen-off and call broadcasts. It is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private HomeReceiver receiverHome = new HomeReceiver();
	private IntentFilter filterHome = null;

	/**
	 * Acts only when focus is lost while MyApplication.homeKey is set, and clears that flag so it
	 * acts once. It stops every loop, sends the disconnect notice, cancels the timer and destroys
	 * the queues and the muxer. If the activity has not already left through exit (Upback still
	 * true), it also finishes any recording and calls exitfinish, unless the gallery was
	 * requested.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus && MyApplication.homeKey) {
			MyApplication.homeKey = false;
			sta_decde = false;
			DRefresh = false;
			dataSta = false;
			if (null != dscmd) {
				sendN();
				// The port is reset only after sendN has copied it into its command bytes.
				MyApplication.SPC_PORT = 1024;
			}
			if (null != fileDirectory) {
				fileDirectory = null;
			}
			if (null != mTimer_s) {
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
			// Shares the activity's monitor with DisplayLX and Video_release, so the muxer is not
			// closed in the middle of a frame write.
			synchronized (this) {
				if (Coding != 0) {
					Mp4Muxer.EncodeDestroy(Coding);
					Coding = 0;
				}
			}

			if (Upback) {
				Video_release();
				if (!photo_sta) {
					MyApplication.getInstance().exitfinish();
				}
			}
			if (null != dscmd) {
				dscmd.close();
			}
		}
	}

	/**
	 * Disconnect notice: 0x4e, the stream port low byte first, the session token low byte first,
	 * and the EOF trailer. Example: port 8080 (0x1F90) gives the bytes 0x90 and 0x1F.
	 */
	private void sendN() {
		byte[] aCmd = new byte[10];

		aCmd[0] = 0x4e;
		aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
		aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
		aCmd[3] = (byte) MyApplication.time_PORT;
		aCmd[4] = (byte) ((MyApplication.time_PORT & 0xff00) >> 8);
		aCmd[5] = (byte) ((MyApplication.time_PORT & 0xff0000) >> 16);
		aCmd[6] = (byte) ((MyApplication.time_PORT & 0xff000000) >> 24);
		aCmd[7] = 0x45;// 'E'
		aCmd[8] = 0x4f;// 'O'
		aCmd[9] = 0x46;// 'F'

		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * Closes the local recording and does nothing when no muxer is open. It tells the device to
	 * stop recording when tf_k is 1 or 2, asks the media scanner to index the file, and posts the
	 * saved notice. Clearing beglx stops DataCmd filling the recording queue. Because it is
	 * synchronized, it cannot close the muxer during a write in DisplayLX.
	 */
	private synchronized void Video_release() {
		if (Coding != 0) {
			if (Coding != 0) {
				Mp4Muxer.EncodeDestroy(Coding);
				Coding = 0;
			}
			is_lx = false;
			byte[] aCmd = new byte[6];
			aCmd[0] = 0x54;
			aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
			aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
			aCmd[3] = 0x45;// 'E'
			aCmd[4] = 0x4f;// 'O'
			aCmd[5] = 0x46;// 'F'
			if(tf_k == 1){
				sendCmd(aCmd, PUB_PORT);
			}else if(tf_k == 2){
				sendCmd(aCmd, PUB_PORT);
			}
			fileScan(fileName);
			
			Message msg2 = new Message();
			Bundle b2 = new Bundle();
			b2.putString("photo", "lxtoast");// 往Bundle中存放数据
			msg2.setData(b2);
			handler.sendMessage(msg2);
			beglx = false;
			
		}
	}

	/**
	 * Restores the saved quality slider position. With nothing saved, ivar keeps its current
	 * value, and a non-numeric saved string makes Integer.valueOf throw.
	 */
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
			aCmd[0] = 0x54;
			aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
			aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
			aCmd[3] = 0x45;// 'E'
			aCmd[4] = 0x4f;// 'O'
			aCmd[5] = 0x46;// 'F'
			sendCmd(aCmd, PUB_PORT);
		}
	}

	private int Height;

	private int Width;

	private int getDraw(int level) {
		int iLevel = 1;
		if (level <= 0 && level >= -55) {
			textView1.setText(Integer.valueOf(4).toString());
			iLevel = 4;
		} else if (level < -55 && level >= -70) {
			textView1.setText(Integer.valueOf(3).toString());
			iLevel = 3;
		} else if (level < -70 && level >= -85) {
			textView1.setText(Integer.valueOf(2).toString());
			iLevel = 2;
		} else if (level < -85 && level >= -100) {
			textView1.setText(Integer.valueOf(1).toString());
			iLevel = 1;
		} else {
			textView1.setText(Integer.valueOf(0).toString());
			iLevel = 0;
		}
		return iLevel;
	}
	
	private RectF RectOfScale;
	private Rect RectOfRegion;
	/**
	 * Chooses RGB_565 when the reported width is 1280 and ARGB_8888 otherwise. decodebuf must then
	 * hold width × height × 2 or × 4 bytes for copyPixelsFromBuffer. A null RectOfRegion draws the
	 * whole bitmap, and RectOfScale stretches it over the full display size.
	 */
	private void initPlayer(int width, int height) {
		VideoInited = true;
		
		if (MyApplication.width == 1280) {
			abmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
		} else {
			abmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
		}
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		Width = display.widthPixels;
		Height = display.heightPixels;
		RectOfRegion = null;
		RectOfScale = new RectF(0,0,Width,Height);
	}

	/**
	 * Saves video setting "2" and HD flag 1. If the phone has an IP address, it then sends the
	 * 0x4c command with this mode's fixed parameter bytes.
	 */
	@SuppressLint("NewApi")
	private void setYJ() {
		SharedPreferences.Editor editor1 = getSharedPreferences("video", MODE_WORLD_READABLE)
				.edit();
		editor1.putString("spVar", "2");
		editor1.commit();
		preferenServer.Save_HD_Date(1);
		if (wi.getIpAddress() != 0) {
			byte[] aCmd = new byte[8];
			aCmd[0] = 0x4c;
			aCmd[1] = 0;
			aCmd[2] = 5;
			aCmd[3] = (byte) -48;
			aCmd[4] = (byte) 2;
			aCmd[5] = 69;
			aCmd[6] = 79;
			aCmd[7] = 70;
			sendCmd(aCmd, PUB_PORT);
		}
	}

	/**
	 * Counterpart of setYJ: saves "1" and HD flag 0, then sends 0x4c with the other fixed
	 * parameter bytes.
	 */
	private void setRJ() {
		SharedPreferences.Editor editor1 = getSharedPreferences("video", MODE_WORLD_READABLE)
				.edit();
		editor1.putString("spVar", "1");
		editor1.commit();
		preferenServer.Save_HD_Date(0);
		if (wi.getIpAddress() != 0) {
			byte[] aCmd = new byte[8];
			aCmd[0] = 0x4c;
			aCmd[1] = (byte) -128;
			aCmd[2] = 2;
			aCmd[3] = (byte) -32;
			aCmd[4] = (byte) 1;
			aCmd[5] = 69;
			aCmd[6] = 79;
			aCmd[7] = 70;
			sendCmd(aCmd, PUB_PORT);
		}
	}

	// Compares src against the start of dst; an 'X' (0x58) in src matches any byte
	private int Cmd_Str_Cmp(String src, byte[] dst) {
		// Returns 0 on a match and -1 otherwise, and dst must be at least src.length() bytes long.
		// Example: "FXXXEOF" matches a packet that starts with 'F', has any three bytes, then
		// "EOF", which is why the battery reply can carry its value in byte 1.
		int len;
		int i;
		byte[] srtbyte = src.getBytes();
		len = src.length();
		for (i = 0; i < len; i++) {
			if ((0x58 == srtbyte[i]) || (srtbyte[i] == dst[i]))
				continue;
			else
				break;
		}
		return (i >= len) ? 0 : -1;
	}

	private void writeFrameToSDCard(byte[] bytes, int i, int sampleSize) {
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, sampleSize);
			File file = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/" + i + ".png");
			if (file.exists()) {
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
	 * Sends each command from a new short-lived thread, which keeps network I/O off the UI thread,
	 * where Android forbids it. Commands sent in quick succession may therefore leave in any
	 * order. Nothing is sent once dscmd is closed, and a null dscmd ends in the outer catch.
	 */
	private void sendCmd(final byte[] aCmd, final int port) {
		new Thread("udpcmd") {
			@Override
			public void run() {
				try {
					try {
						if (!dscmd.isClosed()) {
							DatagramPacket dp = new DatagramPacket(aCmd,
									aCmd.length, iaIP, port);

							dscmd.send(dp);
						}
					} catch (SocketException e) {
						if (e.toString().contains("SocketTimeout")
								&& Network) {
							Network = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Tick counters: Timer_One wraps at 4 for the probe and Timer_Two at 2 for the battery
	 * request.
	 */
	private Timer mTimer_s = null;
	private int Timer_Two = 0;
	private int Timer_One = 0;

	/**
	 * Runs a one-second tick, first after 3 seconds. While the phone has an IP, it resends the
	 * probe every fourth tick while Resend holds, posts signal strength in device mode, asks for
	 * battery every second tick and ramps held lens buttons. Every tick it leaves when Wi-Fi is
	 * down, the network name lacks the expected marker, or statem shows a closed stream. It also
	 * forces data3 to 0 while the throttle view's Y is at least Throttle_Baseline_y.
	 */
	private void startTimer_s() {
		if (null == mTimer_s) {
			mTimer_s = new Timer();
		}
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
				boolean wifi_Connection = isWiFiActive(HVideo.this);
				if (!wifi_Connection) {
					NOWifi = true;
					exitActivity(0);
				} else {
					if (!mWifiAdmin.getWifiName().contains("SKYVIEWCAM")) {
						NOWifi = true;
						exitActivity(0);
					}
				}
				if (statem >= 2000) {
					Message msg = new Message();
					msg.what = 17;
					handler.sendMessage(msg);
				}
				TemporaryY=(int) MyGridLayout.mCenterView.getY();
				if(TemporaryY >= MyApplication.Throttle_Baseline_y){
					MyApplication.data3 = 0;
				}
			}

		}, 3000, 1000);
	}

	private boolean Network = true;

	/**
	 * Runs once per timer tick. While a lens button is held, its motor gear climbs by one up to 7,
	 * so a press that starts at 1 reaches 7 after six ticks. Only one direction is served per
	 * tick, in the order up, down, left, right. In aircraft mode the lift gear is also sent at
	 * once with sendW; otherwise the value is only stored here.
	 */
	private void setUP_DOWN_LEFT_RIGHT() {

		if (Status_UP) {
			if (LiftingMotor < 7) {
				LiftingMotor++;
			}
			if(Aircraft_Car_Status == 1){
				MyUtils.Set_Bit_Val(11, 3, LiftingMotor); //电机档位
			}else{
				MyUtils.Set_Bit_Val(1, 4, LiftingMotor); //电机档位
				sendW();
			}
		} else if (Status_DOWN) {
			if (LiftingMotor < 7) {
				LiftingMotor++;
			}
			if(Aircraft_Car_Status == 1){
				MyUtils.Set_Bit_Val(11, 3, LiftingMotor);
			}else{
				MyUtils.Set_Bit_Val(1, 4, LiftingMotor);
				sendW();
			}
		} else if (Status_LEFT) {
			if (webcamMotor < 7) {
				webcamMotor++;
			}
			MyUtils.Set_Bit_Val(15, 3, webcamMotor);
		} else if (Status_RIGHT) {
			if (webcamMotor < 7) {
				webcamMotor++;
			}
			MyUtils.Set_Bit_Val(15, 3, webcamMotor);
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

	private int VideoAngle = 1;
	/**
	 * Makes showui send message 10 only for the first frame drawn.
	 */
	private boolean MessageTrue = true;
	/**
	 * Draws the latest decoded frame on the UI thread after DisplayRefresh posts it. lockCanvas
	 * returns null while the surface is not ready, and that frame is then skipped.
	 */
	private Runnable showui = new Runnable() {

		@SuppressLint("NewApi")
		public void run() {
			if (!VideoInited) {
				initPlayer(MyApplication.width,
						MyApplication.height);
			}
			Canvas canvas = mSurfaceHolder.lockCanvas(null);
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				ByteBuffer buf1 = ByteBuffer.wrap(decodebuf);
				buf1.position(0);
				abmp.copyPixelsFromBuffer(buf1);
				if(abmp != null){
					canvas.drawBitmap(abmp, RectOfRegion, RectOfScale, null);
				}
				mSurfaceHolder.unlockCanvasAndPost(canvas);
				if (MessageTrue) {
					MessageTrue = false;
					Message msg = new Message();
					msg.what = 10;
					handler.sendMessage(msg);
				}
			}
		}
	};

	private int flag = 0;
	/**
	 * Saved storage mode from preferences. The values 1 and 2 decide how the photo and record
	 * buttons involve the device.
	 */
	private int tf_k = 0;

	/**
	 * Sizes and places the two stick areas and trim bars as fractions of ScreenWidth. Hand_Flag 0
	 * uses one arrangement and any other value swaps the sides, and car mode narrows the left
	 * area. Example for a 1920-pixel aircraft screen: the right area is 685 wide and the left 662,
	 * with Left_X 192, Left_WT 320, Right_WT 1200 and Right_X 1066.
	 */
	private void layoutSticks() {
		int Right_X = 0;
		int Right_WT = 0;
		int Left_X = 0;
		int Left_WT = 0;
		int rightWidth = (int) (ScreenWidth / 2.8);
		int leftWidth = 0;
		if(Aircraft_Car_Status == 1){
			leftWidth = ScreenWidth / 5;
		}else{
			leftWidth = (int) (ScreenWidth / 2.9);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(leftWidth, leftLayout1.getHeight());
		leftLayout1.setLayoutParams(lp);
		RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(rightWidth, relativeLayout1.getHeight());
		relativeLayout1.setLayoutParams(lpr);
		if (Hand_Flag == 0) {
			if(Aircraft_Car_Status == 1){
				Right_X = (int) (ScreenWidth / 1.6);
				Right_WT =  (int) (ScreenWidth / 1.6);
				Left_X = ScreenWidth / 9;
				Left_WT = ScreenWidth / 6;
			}else{
				Right_X = (int) (ScreenWidth / 1.8);
				Right_WT =  (int) (ScreenWidth / 1.6);
				Left_X = ScreenWidth / 10;
				Left_WT = ScreenWidth / 6;
			}
			leftLayout1.setX(Left_X);
			lw_ufo_bottomtops.setX(Left_WT);
			lw_ufo_bottom.setX(Right_WT);
			relativeLayout1.setX(Right_X);
		} else {
			if(Aircraft_Car_Status == 1){
				Right_X = (int) (ScreenWidth / 1.3);
				Right_WT =  (int) (ScreenWidth / 1.6);
				Left_X = 0;
				Left_WT = ScreenWidth / 6;
			}else{
				Right_X = (int) (ScreenWidth / 1.8);
				Right_WT =  (int) (ScreenWidth / 1.6);
				Left_X = ScreenWidth / 10;
				Left_WT = ScreenWidth / 6;
			}
			leftLayout1.setX(Right_X);
			lw_ufo_bottomtops.setX(Right_WT);
			lw_ufo_bottom.setX(Left_WT);
			relativeLayout1.setX(Left_X);
		}
		getXY();
	}

	/**
	 * Saves the indicator positions that setOFF restores when control ends.
	 */
	private void getXY() {
		fy_x = lw_ufo_wt_index.getX();
		fx_x = lw_ufo_s_index.getX();
		sx_y = lw_ufo_middom_index.getY();
	}

	private gx_PreferenServer preferenServer;

	/**
	 * Saved HD choice. On the device announcement, 1 sends setYJ and any other value sends setRJ.
	 */
	private int hd_flag = 0;

	private int ScreenWidth = 0;

	/**
	 * Opens the next screen with a slide animation, then calls exitfinish on the application.
	 */
	private void StartIntent(Context context, Class<?> myclass) {
		Intent intent = new Intent();
		intent.setClass(context, myclass);
		startActivity(intent);
        overridePendingTransition(
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		MyApplication.getInstance().exitfinish();
	}

	/**
	 * Sets up the screen, codecs and sockets, and starts the background threads. The layout
	 * depends on the saved Hand_Flag. The UDP socket is opened before udp_Command, Detect and
	 * DisplayLX start, since all three use it; DataCmd waits for the session reply and
	 * DisplayRefresh for the first frame. A failure to open the socket is only logged, which
	 * leaves dscmd null.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		SharedPreferences preferences_replaceMent = getSharedPreferences(
				"replacement", Context.MODE_PRIVATE);
		Hand_Flag = preferences_replaceMent.getInt("Hand_Flag", 0);
		if (Hand_Flag == 0) {
			setContentView(R.layout.activity_video);
		} else {
			setContentView(R.layout.activity_danale_video);
		}

		MyApplication.getInstance().addActivity(HVideo.this);
		preferenServer = new gx_PreferenServer(this);
		MyUtils = new MyUtils(this);
		tf_k = preferenServer.Get_TF_Flag();
		hd_flag = preferenServer.Get_HD_Flag();
		sta_decde = true;
		sv = (SurfaceView) findViewById(R.id.surface_view);

		vbmp = findViewById(R.id.vbmp);

		mSurfaceHolder = sv.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		pb = (ProgressBar) findViewById(R.id.pb);
		f_pb = (FrameLayout) findViewById(R.id.f_pb);

		// Creates the decoder used for widths other than 1280. onDestroy frees it under the
		// monitor.
		Decoding = FfmpegIF.DecodeInit(null, 2, null);
		media = new Media(HVideo.this, R.drawable.anjian2);
		media_paizhao = new Media(HVideo.this, R.drawable.shutter);
		duYin = new Media(HVideo.this, R.drawable.anjian3);
		
		mWifiAdmin = new WLANCfg(HVideo.this);
		Operating_aircraft_bg = (RelativeLayout) findViewById(R.id.Operating_aircraft_bg);
		lw_ufo_wt_index = (ImageView) findViewById(R.id.lw_ufo_wt_index);
		lw_ufo_s_index = (ImageView) findViewById(R.id.lw_ufo_s_index);
		lw_ufo_middom_index = (ImageView) findViewById(R.id.lw_ufo_middom_index);
		// 底部
		lw_ufo_bottom = (RelativeLayout) findViewById(R.id.lw_ufo_bottom);
		lw_ufo_bottomtops = (RelativeLayout) findViewById(R.id.lw_ufo_bottomtops);
		lw_ufo_wt_left = (ImageView) findViewById(R.id.lw_ufo_wt_left);
		lw_ufo_wt_right = (ImageView) findViewById(R.id.lw_ufo_wt_right);
		// 左右微调按钮
		lw_ufo_bottom_left = (ImageView) findViewById(R.id.lw_ufo_bottom_left);
		lw_ufo_bottom_retg = (ImageView) findViewById(R.id.lw_ufo_bottom_retg);

		// 上半面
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

		lw_ufo_wt_bg = ((ImageView) findViewById(R.id.lw_ufo_wt_bg));
		lw_ufo_middom_bg = ((ImageView) findViewById(R.id.lw_ufo_middom_bg));

		fanhui = (ImageView) findViewById(R.id.fanhui);
		// 固定保持按钮
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		// 拍照
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		// 录像
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView13 = (ImageView) findViewById(R.id.imageView13);
		
		imageView9 = (ImageView) findViewById(R.id.imageView9);
		imageView10 = (ImageView) findViewById(R.id.imageView10);
		imageView11 = (ImageView) findViewById(R.id.imageView11);
		imageView12 = (ImageView) findViewById(R.id.imageView12);
		
		textView1 = (TextView) findViewById(R.id.textView1);
		img_rev = (ImageView) findViewById(R.id.img_rev);
		img_zhongliganying = (ImageView) findViewById(R.id.img_zhongliganying);
		img_sanshi = (ImageView) findViewById(R.id.img_sanshi);
		img_danfan = (ImageView) findViewById(R.id.img_danfan);
		img_zhaopian = (ImageView) findViewById(R.id.img_zhaopian);
		dianliang = (Button) findViewById(R.id.dianliang);
		button1 = (Button) findViewById(R.id.button1);

		button1.setOnClickListener(this);
		fanhui.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
		imageView4.setOnClickListener(this);
		imageView4.setSelected(false);
		
		imageView13.setOnTouchListener(this);
		imageView10.setOnTouchListener(this);
		imageView11.setOnTouchListener(this);
		imageView12.setOnTouchListener(this);
		// 左右翻转按钮
		img_rev.setOnClickListener(this);
		img_zhaopian.setOnClickListener(this);
		img_sanshi.setOnClickListener(this);
		img_zhongliganying.setOnClickListener(this);
		img_zhongliganying.setSelected(false);
		img_danfan.setOnTouchListener(this);

		if (MyApplication.deviceMode) {
			textView1.setVisibility(View.VISIBLE);
		}

		Settings_menu = (RelativeLayout) findViewById(R.id.Settings_menu);

		// 录制时间
		mChr = (Chronometer) findViewById(R.id.chronometer1);
		// Shows elapsed time as hh:mm:ss through toTime instead of the default format.
		mChr.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				mChr.setText(toTime((int) (SystemClock.elapsedRealtime() - chronometer
						.getBase())));
			}
		});
		mChr.setVisibility(View.GONE);

		fileDirectory = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/");
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}

		format1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		getValeBar();

		getVideo();

		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			wi = wm.getConnectionInfo();
		}

		// Binding the same port that commands go to lets the device's replies arrive on this
		// socket.
		try {
			iaIP = InetAddress.getByName(VIDEO_IP_ADDRESS);
			dscmd = new DatagramSocket(PUB_PORT);
			dscmd.setReuseAddress(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Resend = true;
		// DataCmd fills both queues: one feeds DisplayRefresh and the other DisplayLX.
		queue_handle = queue.QueueInit(100);
		queue_handle_LX = queue.QueueInit(100);
		DRefresh = true;
		udp_Command.start();
		Detect.start();
		DisplayLX.start();
		angle = 0;

		WindowManager wm = this.getWindowManager();

		// The screen width drives the stick layout in layoutSticks.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		intData();
		Aircraft_Car_Status = preferenServer.Get_Aircraft_Car();
		// Car mode hides the aircraft-only controls and shows the side lens buttons. zfc puts the
		// model name in front of status notices.
		if(Aircraft_Car_Status == 1){
			setView_GONE();
			zfc = getString(R.string.Car_model);
		}else{
			zfc = getString(R.string.Aircraft_model);
		}
		//注册屏幕锁屏广播
		filterHome = new IntentFilter();
		filterHome.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filterHome.addAction(Intent.ACTION_SCREEN_OFF);
		filterHome.addAction(Intent.ACTION_NEW_OUTGOING_CALL); 
		filterHome.addAction("android.intent.action.PHONE_STATE"); 
		registerReceiver(receiverHome, filterHome);
	}
	
	/**
	 * Resets the shared stick values: data1, data2 and data4 to 128, the middle of the 0..255
	 * range Statistics clamps to, and data3 and data5 to 0. It also turns off hold mode and clears
	 * Car_val before setting two bits through MyUtils.Set_Bit_Val.
	 */
	private void intData() {
		MyApplication.data3 = 0;
		MyApplication.data4 = 128;
		MyApplication.data2 = 128;
		MyApplication.data1 = 128;
		MyApplication.data5 = 0;
		MyApplication.AutomaticMode = false;
		MyApplication.Car_val = 0;
		MyUtils.Set_Bit_Val(18, 1, 1);
		MyUtils.Set_Bit_Val(19, 1, 1);
		MyApplication.Flat_to_Phone = isTablet(this);
	}

	private boolean isTablet(Context mContext) {
		return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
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
		byte[] Power = new byte[6];
		Power[0] = 0x45;
		Power[1] = (byte) (MyApplication.SPC_PORT & 0xff);
		Power[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
		Power[3] = 0x45;// 'E'
		Power[4] = 0x4f;// 'O'
		Power[5] = 0x46;// 'F'

		sendCmd(Power, PUB_PORT);
	}

	/**
	 * Battery request: 0x43 with the stream port. The device answers with a reply shaped like
	 * FXXXEOF.
	 */
	private void sendBattery() {
		byte[] Power = new byte[6];
		Power[0] = 0x43;
		Power[1] = (byte) (MyApplication.SPC_PORT & 0xff);
		Power[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
		Power[3] = 0x45;// 'E'
		Power[4] = 0x4f;// 'O'
		Power[5] = 0x46;// 'F'
		sendCmd(Power, PUB_PORT);
	}

	/**
	 * Turns display back on and lets DataCmd start DisplayRefresh. The first resume also reads the
	 * trim bar width, starts the timer, checks for upgrade files and hides the control overlay
	 * after 100 ms; the flag one keeps this from repeating.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DRefresh = true;
		ThreadRefresh = true;
		if (one) {
			barWidth = lw_ufo_bottomtops.getWidth();
			one = false;
			startTimer_s();
			jcSDTF();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Operating_aircraft_bg.setVisibility(View.GONE);
				}
			}, 100);
		}
	}
    /**
     * Checks the upgrade files. sdfile needs the first three and sdfilefh needs the second, fifth
     * and sixth; sjjc shows the upgrade button when either group is complete. first_s is cleared
     * when the marker file is missing.
     */
    private void jcSDTF(){
		file1 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/root.jffs2");
    	file2 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/root.sqsh4");
    	file3 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/zImage");
    	file4 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/first");
    	file5 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/usr.jffs2");
    	file6 = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/usr.sqsh4");
    	if (!file1.exists()) {
    		sdfile = false;
    	}else if(!file2.exists()){
    		sdfile = false;
    	}else if(!file3.exists()){
    		sdfile = false;
    	}else{
    		sdfile = true;
    	}
    	
    	if (!file2.exists()) {
    		sdfilefh = false;
    	}else if(!file5.exists()){
    		sdfilefh = false;
    	}else if(!file6.exists()){
    		sdfilefh = false;
    	}else{
    		sdfilefh = true;
    	}
    	
    	if (!file4.exists()) {
    		first_s = false;
    	}
	}
	private boolean sdfile = true;
    private boolean sdfilefh = true;
    private boolean tffile = true;
    private boolean first_s = true;
	private File file1;
	private File file3;
	private File file2;
	private File file4;
	private File file5;
	private File file6;

	private int barWidth = 0;

	/**
	 * Back asks to leave, which exitActivity refuses while a recording file is open. Returning
	 * false leaves the event to other key handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitActivity(1);
		}
		return false;
	}

	/**
	 * Set on a lost link or failed connection, so exit returns to device search instead of the
	 * mode screen.
	 */
	private boolean NOWifi = false;
	private boolean break_true = false;
	/**
	 * Time of the last accepted exit, used for its one-second debounce.
	 */
	private long exitTime = 0;
	private boolean Photographing_State = false;
	private boolean Photographing = true;
	private int key_num = 0;
	
	/**
	 * sta 1 is a user request and is refused with a notice while a muxer is open; any other value
	 * forces the exit. break_true then disables further clicks.
	 */
	public void exitActivity(int sta) {
		if (sta == 1) {
			if (Coding == 0) {
				break_true = true;
				exit();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.Video_NO_save), 1000).show();
			}
		} else {
			break_true = true;
			exit();
		}

	}

	/**
	 * Ignores calls within one second of the last accepted one. It stops every loop, sends the
	 * disconnect notice, cancels the timer and destroys the queues; Upback false tells
	 * onWindowFocusChanged not to repeat the release. Navigation goes to the gallery list when
	 * photo_sta is set, otherwise to device search after a lost link or to the mode screen.
	 */
	private void exit() {
		if (System.currentTimeMillis() - exitTime > 1000) {
			sta_decde = false;
			dataSta = false;
			DRefresh = false;
			exitTime = System.currentTimeMillis();
			if (null != dscmd) {
				sendN();
			}
			if (null != fileDirectory) {
				fileDirectory = null;
			}
			if (null != mTimer_s) {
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
			Upback = false;
			// With an open muxer, navigation follows on the UI thread, as exit may run on the
			// timer or network thread. A recording whose muxer is not open yet leaves as when not
			// recording.
			if (is_lx && Coding != 0) {
				if (Coding != 0) {
					Video_release();
					if (mChr != null) {
						mChr.stop();
					}
					if (!photo_sta) {
						if (Coding == 0) {
							handler.post(new Runnable() {
								public void run() {
									if (null != dscmd) {
										dscmd.close();
									}
									if (NOWifi) {
										StartIntent(HVideo.this, DeviceSearch.class);
									} else {
										StartIntent(HVideo.this, ModeActivity.class);
									}
									ReleaseBmps((ViewGroup) getWindow().getDecorView());
								}
							});
						}
					}
				}
			} else {
				// No recording is open, so it navigates after 500 ms on the UI thread and closes
				// the UDP socket first.
				if (!photo_sta) {
					handler.postDelayed(new Runnable() {
	
						@Override
						public void run() {
						if (null != dscmd) {
							dscmd.close();
						}
						if (NOWifi) {
							StartIntent(HVideo.this, DeviceSearch.class);
						} else {
							StartIntent(HVideo.this, ModeActivity.class);
						}
						}
					}, 500);
				} else {
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (null != dscmd) {
								dscmd.close();
							}
							StartIntent(HVideo.this, Select_ListActivity.class);
							
						}
					}, 500);
				}
			}
		}
	}

	/**
	 * On the first start, sends the first probe one second later if the phone has an IP. The timer
	 * repeats it later until a heartbeat arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (one) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if(wi.getIpAddress() != 0){
						sendCmd("JIANJIAN".getBytes(), PUB_PORT);
					}
				}
			}, 1000);
		}
	}

	private long lastClick = 0;
	             /**
	              * Set by the gallery button. exit then opens the list screen, and
	              * onWindowFocusChanged keeps the app open.
	              */
	             private boolean photo_sta = false;
				 /**
				  * True when the next record tap should send start (0x53), and false when it
				  * should send stop (0x54).
				  */
				 private boolean Aircraft_Recording_Status = true;

	/**
	 * Handles taps, all ignored once an exit has begun.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		if (!break_true) {
			switch (v.getId()) {
			case R.id.fanhui:
				exitActivity(1);
				break;
			case R.id.imageView1:// 拍照
				 // Photo, at most once per second. tf_k 1 only asks the device to take it; tf_k 2
				 // saves a local screenshot and asks the device; any other value saves locally
				 // only.
				 if (System.currentTimeMillis() - lastClick > 1000) {
					lastClick = System.currentTimeMillis();
					byte[] aCmd = new byte[6];
					aCmd[0] = 0x50;
					aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
					aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
					aCmd[3] = 0x45;// 'E'
					aCmd[4] = 0x4f;// 'O'
					aCmd[5] = 0x46;// 'F'
					if (tf_k == 1) {
						sendCmd(aCmd, PUB_PORT);
					} else if (tf_k == 2) {
						if(Photographing){
							saveScreenshot();
							Photographing_State = true;
							sendCmd(aCmd, PUB_PORT);
							media_paizhao.Play();
						}
					} else {
						if(Photographing){
							Photographing_State = true;
							media_paizhao.Play();
							saveScreenshot();
						}
					}
				}
				break;
			case R.id.imageView2:// 录像
				if (Settings_menu.getVisibility() == View.GONE) {
					// Record toggle, at most once per 3 seconds and only while the settings menu
					// is hidden. lastClick is shared with the photo button, so a photo also delays
					// it.
					if (System.currentTimeMillis() - lastClick > 3000) {
						lastClick = System.currentTimeMillis();
						byte[] aCmd = new byte[6];
						if (Aircraft_Recording_Status) {
							aCmd[0] = 0x53;
							Aircraft_Recording_Status = false;
						} else {
							Aircraft_Recording_Status = true;
							aCmd[0] = 0x54;
						}
						aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
						aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
						aCmd[3] = 0x45;// 'E'
						aCmd[4] = 0x4f;// 'O'
						aCmd[5] = 0x46;// 'F'
						// With tf_k 1 the device does the recording. tf_k 2 also records locally
						// and sends the start command; stopping only clears is_lx, and DisplayLX
						// then calls Video_release, which sends the stop command. Any other value
						// records locally only.
						if (tf_k == 1) {
							sendCmd(aCmd, PUB_PORT);
						} else if (tf_k == 2) {
							if (is_lx) {
								if (mChr != null) {
									mChr.stop();
									mChr.setVisibility(View.GONE);
								}
								is_lx = false;
							} else {
								sendCmd(aCmd, PUB_PORT);
								mChr.setVisibility(View.VISIBLE);
								mChr.setBase(SystemClock.elapsedRealtime());
								mChr.setTextColor(Color.RED);
								mChr.start();
								Toast.makeText(getApplicationContext(), getString(R.string.Start_recording),
										1000).show();
								is_lx = true;
								beglx = true;
							}
						} else {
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
								Toast.makeText(getApplicationContext(), getString(R.string.Start_recording),
										1000).show();
								is_lx = true;
								beglx = true;
							}
						}
					}
				}
				break;
			case R.id.imageView3:
				// Control toggle. While the overlay is hidden it asks for control, answered
				// through message 11 or 12; otherwise it releases control and resets the sticks.
				if (Operating_aircraft_bg.getVisibility() == View.GONE) {
					sendQ();
				} else {
					sendR();
					setOFF();
				}
				break;
			case R.id.imageView4:
				if (Operating_aircraft_bg.getVisibility() == View.VISIBLE) {
					// Hold mode: turning it on sets data3 to 128 and moves the throttle view to
					// match, and turning it off resets data3 to 0.
					if (MyApplication.AutomaticMode) {
						MyApplication.AutomaticMode = false;
						MyApplication.data3 = 0;
						MyGridLayout.resetMoveView(0);
						imageView4.setSelected(false);
					}else{
						MyApplication.data3 = 128;
						MyGridLayout.intMoveZY();
						MyApplication.AutomaticMode = true;
						imageView4.setSelected(true);
					}
				}
				break;
			case R.id.img_zhongliganying:
				// Toggles the tilt-control flags in MyApplication. Car and aircraft modes set
				// indans_Myfg in opposite ways, and turning it off recentres the right stick view,
				// plus the left one in car mode.
				if (Operating_aircraft_bg.getVisibility() == View.VISIBLE) {
					if (indans_fg) {
						MyApplication.indans_fg = true;
						if(Aircraft_Car_Status == 1){
							MyApplication.indans_Myfg = true;
							MyApplication.indans_fg = true;
						}else{
							MyApplication.indans_Myfg = false;
						}
						img_zhongliganying.setSelected(true);
						indans_fg = false;
					} else {
						indans_fg = true;
						if(Aircraft_Car_Status == 1){
							MyApplication.indans_Myfg = false;
							MyApplication.indans_fg = false;
						}else{
							MyApplication.indans_Myfg = true;
							MyApplication.indans_fg = false;
						}
						img_zhongliganying.setSelected(false);
						RGridLayout.resetMoveView();
						if(Aircraft_Car_Status == 1){
							MyGridLayout.resetMoveView(1);
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.open_control_interface),
							1000).show();
				}
				break;
			case R.id.img_rev:
				// Flips angle between 0 and 360, saves it for getVideo and sends the device
				// rotation argument 0 or 3.
				if (angle == 360) {
					editorv = getSharedPreferences("SeebVideo",
							MODE_WORLD_READABLE).edit();
					editorv.putString("videoVar", "0");
					editorv.commit();
					angle = 0;
					setRotation(0);
				} else {
					editorv = getSharedPreferences("SeebVideo",
							MODE_WORLD_READABLE).edit();
					editorv.putString("videoVar", "360");
					editorv.commit();
					angle = 360;
					setRotation(3);
				}
				break;
			case R.id.img_danfan:
				if(MyApplication.indanfan){
					img_danfan.setSelected(true);
					if(sanshi  == 1){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 9;
						}else{
							MyApplication.data5 = 41;
						}
					}else if(sanshi  == 2){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 10;
						}else{
							MyApplication.data5 = 42;
						}
					}else if(sanshi  == 3){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 12;
						}else{
							MyApplication.data5 = 44;
						}
					}
					MyApplication.indanfan = false;
				}else{
					MyApplication.indanfan = true;
					if(sanshi  == 1){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 1;
						}else{
							MyApplication.data5 = 33;
						}
					}else if(sanshi  == 2){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 2;
						}else{
							MyApplication.data5 = 34;
						}
					}else if(sanshi  == 3){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 4;
						}else{
							MyApplication.data5 = 36;
						}
					}
					img_danfan.setSelected(false);
				}
				break;
			case R.id.img_sanshi:
				// Cycles sanshi 1→2→3→1 and updates the icon and data5 from one table: 1, 2 or 4
				// for sanshi 1, 2 or 3, plus 32 while the control overlay is shown, plus 8 while
				// indanfan is false. Example: sanshi 2 with the overlay shown and indanfan false
				// gives 2 + 32 + 8 = 42.
				if(sanshi  == 1){
					sanshi  = 2;
					img_sanshi.setImageResource(R.drawable.eversion2);
					if(MyApplication.indanfan){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 2;
						}else{
							MyApplication.data5 = 34;
						}
					}else{
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 10;
						}else{
							MyApplication.data5 = 42;
						}
					}
				}else if(sanshi  == 2){
					sanshi  = 3;
					img_sanshi.setImageResource(R.drawable.eversion3);
					if(MyApplication.indanfan){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 4;
						}else{
							MyApplication.data5 = 36;
						}
					}else{
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 12;
						}else{
							MyApplication.data5 = 44;
						}
					}
				}else if(sanshi  == 3){
					sanshi  = 1;
					img_sanshi.setImageResource(R.drawable.eversion1);
					if(MyApplication.indanfan){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 1;
						}else{
							MyApplication.data5 = 33;
						}
					}else{
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 9;
						}else{
							MyApplication.data5 = 41;
						}
					}
				}
				break;
			case R.id.img_zhaopian:
				// Gallery button, allowed only with no recording file open. It stops streaming and
				// exits with photo_sta set, which makes exit open the list screen.
				if (Coding == 0) {
					Upback = false;
					photo_sta = true;
					is_lx = false;
					sta_decde = false;
					dataSta = false;
					DRefresh = false;
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setOFF();
						}
					}, 500);
					exitActivity(1);
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.Videos_stopped), 1000).show();
				}
				break;
			case R.id.button1:
				// Upgrade: starts sending the folder through SendFile and tells the device with a
				// 'Y' EOF command. The reply YOKEOF or YNOEOF comes back as message 15 or 16.
				if(sdfile || sdfilefh){
					button1.setText("正在传输文件...");
					button1.setEnabled(false);
					SendFile.StartSendFile("/mnt/sdcard/DCIM/SKYVIEWCAM/");
					byte[] aCmd1 = new byte[4];
					aCmd1[0] = (byte) 'Y';
					aCmd1[1] = (byte) 'E';
					aCmd1[2] = (byte) 'O';
					aCmd1[3] = (byte) 'F';
					sendCmd(aCmd1, PUB_PORT);
				}

				break;
			case R.id.lw_ufo_bottom_left:
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x < 30)
					break;
				lw_ufo_s_index.setX(right_Round_x - 2);
				if (MyApplication.data1 - 2 > 0) {
					About_FineTuning_Value -= 2;
				}
				if (right_Round_x - 2 == right_Round_x_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			case R.id.lw_ufo_bottom_retg:
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x > 124)
					break;
				lw_ufo_s_index.setX(right_Round_x + 2);
				if (MyApplication.data1 + 2 < 255) {
					About_FineTuning_Value += 2;
				}
				if (right_Round_x + 2 == right_Round_x_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			case R.id.lw_ufo_wt_left:
				left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x >= 30) {
					lw_ufo_wt_index.setX(left_Round_x - 2);
					if (MyApplication.data3 - 2 > 0) {
						Accelerator_FineTuning_Value -= 2;
					}
					if (left_Round_x - 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id", "lw_ufo_wt_left==" + left_Round_x);
				break;
			case R.id.lw_ufo_wt_right:
				left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x <= 124) {
					lw_ufo_wt_index.setX(left_Round_x + 2);
					if (MyApplication.data3 + 2 < 255) {
						Accelerator_FineTuning_Value += 2;
					}
					if (left_Round_x + 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id", "lw_ufo_wt_right==" + left_Round_x);
				break;
			case R.id.lw_ufo_middom_top:
				top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y < 30)
					break;
				lw_ufo_middom_index.setY(top_Round_y - 2);
				if (MyApplication.data2 - 2 > 0) {
					Up_down_FineTuning_Value += 2;
				}
				if (top_Round_y - 2 == top_Round_y_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			case R.id.lw_ufo_middom_button:
				top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y > 124)
					break;
				lw_ufo_middom_index.setY(top_Round_y + 2);
				if (MyApplication.data2 + 2 < 255) {
					Up_down_FineTuning_Value -= 2;
				}
				if (top_Round_y + 2 == top_Round_y_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			}
		}
	}

	/**
	 * Control request: 0x51 with the stream port. The device answers QOKEOF or QNOEOF.
	 */
	private void sendQ() {
		byte[] aCmd = new byte[6];

		aCmd[0] = 0x51;
		aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
		aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
		aCmd[3] = 0x45;// 'E'
		aCmd[4] = 0x4f;// 'O'
		aCmd[5] = 0x46;// 'F'
		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * Control release: 0x52 with the stream port.
	 */
	private void sendR() {
		byte[] aCmd = new byte[6];

		aCmd[0] = 0x52;
		aCmd[1] = (byte) (MyApplication.SPC_PORT & 0xff);
		aCmd[2] = (byte) ((MyApplication.SPC_PORT & 0xff00) >> 8);
		aCmd[3] = 0x45;// 'E'
		aCmd[4] = 0x4f;// 'O'
		aCmd[5] = 0x46;// 'F'
		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * Opens the control overlay once the device grants control. It lays out the sticks, zeroes
	 * data3, sets data5 from the table for a shown overlay, and sets dataSta so Detect starts
	 * sending.
	 */
	private void setNO() {
		layoutSticks();
		imageView3.setSelected(true);
		Settings_menu.setVisibility(View.GONE);
		Operating_aircraft_bg.setVisibility(View.VISIBLE);
		MyApplication.data3 = 0;
		if(sanshi  == 1){
			if(MyApplication.indanfan){
				MyApplication.data5 = 33;
			}else{
				MyApplication.data5 = 41;
			}
		}else if(sanshi  == 2){
			if(MyApplication.indanfan){
				MyApplication.data5 = 34;
			}else{
				MyApplication.data5 = 42;
			}
		}else if(sanshi  == 3){
			if(MyApplication.indanfan){
				MyApplication.data5 = 36;
			}else{
				MyApplication.data5 = 44;
			}
		}
		
		dataSta = true;
		sjjc();
	}

	/**
	 * Ends manual control. It clears the trims, returns the indicators to the positions getXY
	 * saved, resets the hold, tilt and stick views, and sets data5 from the table. Clearing
	 * dataSta stops Detect, and the overlay is hidden after a 100 ms sleep on the calling thread.
	 */
	private void setOFF() {
		Accelerator_FineTuning_Value = 0;
		About_FineTuning_Value = 0;
		Up_down_FineTuning_Value = 0;
		lw_ufo_wt_index.setX(fy_x);
		lw_ufo_s_index.setX(fx_x);
		lw_ufo_middom_index.setY(sx_y);
		
		MyApplication.AutomaticMode = false;
		imageView4.setSelected(false);
		if(Aircraft_Car_Status == 0){
			// The stick views are reset only after a throttle baseline has been set.
			if(MyApplication.Throttle_Baseline_y >1){
				MyGridLayout.intMoveView();
			}
		}else{
			if(MyApplication.Throttle_Baseline_y >1){
				MyGridLayout.resetMoveView(1);
			}
		}
		
		indans_fg = true;
		MyApplication.indans_fg = false;
		if(Aircraft_Car_Status == 1){
			MyApplication.indans_Myfg = false;
		}else{
			MyApplication.indans_Myfg = true;
		}
		img_zhongliganying.setSelected(false);
		RGridLayout.resetMoveView();
		imageView3.setSelected(false);
		if(sanshi  == 1){
			if(MyApplication.indanfan){
				MyApplication.data5 = 1;
			}else{
				MyApplication.data5 = 41;
			}
		}else if(sanshi  == 2){
			if(MyApplication.indanfan){
				MyApplication.data5 = 2;
			}else{
				MyApplication.data5 = 42;
			}
		}else if(sanshi  == 3){
			if(MyApplication.indanfan){
				MyApplication.data5 =4;
			}else{
				MyApplication.data5 = 44;
			}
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
	 * Shows the upgrade button only when jcSDTF found a complete file group.
	 */
	private void sjjc() {
		if(sdfile || sdfilefh){
			button1.setVisibility(View.VISIBLE);
			button1.setText("升级");
		}else{
			button1.setVisibility(View.GONE);
		}
	}
	/**
	 * Writes the current abmp as a quality-100 JPEG named after the current time, then shows a
	 * notice and asks the media scanner to index it. On a file error it logs and returns without
	 * the notice. Nothing happens before the first frame, while abmp is null.
	 */
	public void saveScreenshot() {
		if(abmp != null){
			fileNameTate = format1.format(new Date());
			File file = new File("/mnt/sdcard/DCIM/SKYVIEWCAM/IMG_" + fileNameTate+ ".jpg");
	        
	        try {
	            if (!fileDirectory.exists() && !fileDirectory.isDirectory()) {
	            	fileDirectory.mkdirs();
	            }
	            if (!file.exists()) {
	                file.createNewFile();
	            }
	            FileOutputStream fos = new FileOutputStream(file);
	            //压缩保存到本地
	            abmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
	            fos.close();
	        } catch (FileNotFoundException e) {
	            Log.e("Panel", "FileNotFoundException", e);
	            return;
	        } catch (IOException e) {
	            Log.e("Panel", "IOEception", e);
	            return;
	        }
			Toast.makeText(getApplicationContext(), getString(R.string.Phone_saved),
					1000).show();
			
			fileScan("/mnt/sdcard/DCIM/SKYVIEWCAM/IMG_" + fileNameTate + ".jpg");
			
		}
	}
    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE so the gallery lists the new file.
     */
    public void fileScan(String file) {

        File f = new File(file);

        Uri mUri = Uri.fromFile(f);

        Intent intent = new Intent(

                android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mUri);

        sendBroadcast(intent);

    }
	/**
	 * Formats milliseconds as hh:mm:ss, padding each part to two digits. Example: 3725000 ms gives
	 * 1 hour, 2 minutes and 5 seconds, "01:02:05".
	 */
	private String toTime(int time) {

		int hour = 0;
		int minute = 0;
		int second = 0;

		hour = time / (1000 * 60 * 60);
		minute = (time - hour * 60 * 60 * 1000) / (1000 * 60);
		second = (time - hour * 60 * 60 * 1000 - minute * 60 * 1000) / (1000);

		if (second >= 60) {
			second = second % 60;
			minute += second / 60;
		}

		if (minute >= 60) {
			minute = minute % 60;
			hour += minute / 60;
		}
		String sh;
		if (hour < 10) {
			sh = "0" + String.valueOf(hour);
		} else {
			sh = String.valueOf(hour);
		}

		String sm;
		if (minute < 10) {
			sm = "0" + String.valueOf(minute);
		} else {
			sm = String.valueOf(minute);
		}
		String ss;
		if (second < 10) {
			ss = "0" + String.valueOf(second);
		} else {
			ss = String.valueOf(second);
		}

		return (String.format(sh + ":" + sm + ":" + ss));
	}

	/**
	 * Restores angle from the saved video orientation. With nothing saved, angle keeps its current
	 * value.
	 */
	private int getVideo() {
		preferences = getSharedPreferences("SeebVideo", MODE_WORLD_READABLE);
		SeebVideo = preferences.getString("videoVar", null);
		if (SeebVideo != null) {
			angle = Integer.valueOf(SeebVideo);
		}
		return angle;
	}

	private Bitmap rotaingImageView(Bitmap bitmap) {

		Matrix matrix = new Matrix();
		if (angle == 90) {
			matrix.setScale(-1, 1);
			matrix.postTranslate(bitmap.getWidth(), 0);
		} else if (angle == 180) {
			matrix.setScale(1, -1);
			matrix.postTranslate(bitmap.getWidth(), 0);
		} else if (angle == 360) {
			matrix.postRotate(180.0f);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Set by setNO and cleared by setOFF and every shutdown path. Detect sends only while it is
	 * true.
	 */
	private boolean dataSta = false;
	/**
	 * Sends control state while dataSta is set: Send_Car every 200 ms in car mode, or
	 * Send_control_commands every 50 ms otherwise. It sleeps 100 ms while idle and runs until the
	 * activity is destroyed.
	 */
	private Thread Detect = new Thread("udpdatacmd") {
		public void run() {
			while (!isDestroyed()) {
				if(dataSta){
					try{
					if(Aircraft_Car_Status == 1){
						Thread.sleep(200);
						Send_Car();
					}else{
						Thread.sleep(50);
						Send_control_commands();
					}
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private int TemporaryY = 0;

	/**
	 * Lens motor gears. A press sets them to 1, and each timer tick raises them by one, up to 7,
	 * while the button is held.
	 */
	private int webcamMotor = 1;
	private int LiftingMotor = 1;
	

	/**
	 * Which lens button is held. setUP_DOWN_LEFT_RIGHT reads them on each timer tick.
	 */
	private boolean Status_UP = false;
	private boolean Status_DOWN = false;
	private boolean Status_LEFT = false;
	private boolean Status_RIGHT = false;
	/**
	 * 0 for aircraft and 1 for car, read from preferences in onCreate. It selects the layout, the
	 * commands and the send rate.
	 */
	private int Aircraft_Car_Status = 0;
	/**
	 * Handles press and release of the lens buttons, the reversal button and the trim arrows.
	 * Returning true consumes every event, so these views do not also produce clicks.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.imageView13://拉
				// A press starts at gear 1 with a direction and sends at once; the timer then
				// raises the gear while the button is held.
				Status_UP = true;
				imageView9.setImageResource(R.drawable.lensbtnup);
				imageView13.setImageResource(R.drawable.lensuppress);
				LiftingMotor = 1;
				if(Aircraft_Car_Status == 1){
					MyUtils.Set_Bit_Val(10, 1, 0); //电机方向
					MyUtils.Set_Bit_Val(11, 3, LiftingMotor); //电机档位
					Send_Car();
				}else{
					MyUtils.Set_Bit_Val(0, 1, 0); //电机方向
					MyUtils.Set_Bit_Val(1, 4, LiftingMotor); //电机档位
					sendW();
				}
				break;
			case R.id.imageView10://放
				Status_DOWN = true;
				imageView9.setImageResource(R.drawable.lensbtndown);
				imageView10.setImageResource(R.drawable.lensdownpress);
				LiftingMotor = 1;
				if(Aircraft_Car_Status == 1){
					MyUtils.Set_Bit_Val(10, 1, 1); //电机方向
					MyUtils.Set_Bit_Val(11, 3, LiftingMotor); //电机档位
					Send_Car();
				}else{
					MyUtils.Set_Bit_Val(0, 1, 1); //电机方向
					MyUtils.Set_Bit_Val(1, 4, LiftingMotor); //电机档位
					sendW();
				}
				break;
			case R.id.imageView11:
				Status_RIGHT = true;
				imageView9.setImageResource(R.drawable.lensbtndown);
				imageView11.setImageResource(R.drawable.lensrightpress);
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(14, 1, 1); //电机方向
				MyUtils.Set_Bit_Val(15, 3, webcamMotor); //电机档位
				Send_Car();
				break;
			case R.id.imageView12:
				Status_LEFT = true;
				imageView9.setImageResource(R.drawable.lensbtnup);
				imageView12.setImageResource(R.drawable.lensleftpress);
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(14, 1, 0); //电机方向
				MyUtils.Set_Bit_Val(15, 3, webcamMotor); //电机档位
				Send_Car();
				break;
			// Reversal toggle: flips indanfan and sets data5 from the table used by img_sanshi.
			case R.id.img_danfan:
				if(MyApplication.indanfan){
					MyApplication.indanfan = false;
					img_danfan.setSelected(true);
					if(sanshi  == 1){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 9;
						}else{
							MyApplication.data5 = 41;
						}
					}else if(sanshi  == 2){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 10;
						}else{
							MyApplication.data5 = 42;
						}
					}else if(sanshi  == 3){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 12;
						}else{
							MyApplication.data5 = 44;
						}
					}
				}else{
					MyApplication.indanfan = true;
					if(sanshi  == 1){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 1;
						}else{
							MyApplication.data5 = 33;
						}
					}else if(sanshi  == 2){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 2;
						}else{
							MyApplication.data5 = 34;
						}
					}else if(sanshi  == 3){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 4;
						}else{
							MyApplication.data5 = 36;
						}
					}
					img_danfan.setSelected(false);
				}
				break;
			case R.id.lw_ufo_bottom_left: {
				// Left trim stops at a limit computed from the bar's left edge and the button and
				// indicator widths. Each step moves the indicator 2 pixels and the trim value by
				// 2. A different sound plays when the indicator lands back on the position
				// recorded at the first press.
				int wt_bottomScope = (int) lw_ufo_wt_bg.getX() + lw_ufo_bottom_retg.getWidth()
						+ lw_ufo_s_index.getWidth() / 2 - lw_ufo_s_index.getWidth() / 2
						- lw_ufo_bottom_left.getWidth() / 2;
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x < wt_bottomScope)
					break;
				lw_ufo_s_index.setX(right_Round_x - 2);
				if (MyApplication.data1 - 2 > 0) {
					About_FineTuning_Value -= 2;
				}
				if (right_Round_x - 2 == right_Round_x_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			}
			case R.id.lw_ufo_bottom_retg: {
				int wt_bottom_Total_length = lw_ufo_wt_bg.getWidth();
				// The right limit is the bar's right edge minus the button and indicator widths,
				// plus half a left-button width.
				int wt_bottom_retgScope = (int) (lw_ufo_wt_bg.getX() + wt_bottom_Total_length
						- lw_ufo_bottom_retg.getWidth() - lw_ufo_s_index.getWidth()
						+ lw_ufo_bottom_left.getWidth() / 2);
				right_Round_x = lw_ufo_s_index.getX();
				if (right_Round_x_tmp == 0)
					right_Round_x_tmp = right_Round_x;
				if (right_Round_x > wt_bottom_retgScope)
					break;
				lw_ufo_s_index.setX(right_Round_x + 2);
				if (MyApplication.data1 + 2 < 255) {
					About_FineTuning_Value += 2;
				}
				if (right_Round_x + 2 == right_Round_x_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
				break;
			}
		    case R.id.lw_ufo_wt_left: {
		    	// The throttle trim bar works the same way, but it checks data4 and changes
		    	// Accelerator_FineTuning_Value, which Statistics adds to data4.
		    	int wt_leftScope = (int) lw_ufo_wt_bg.getX()+ lw_ufo_wt_right.getWidth()
		    			 + lw_ufo_s_index.getWidth()/2- lw_ufo_wt_index.getWidth()/2 - lw_ufo_bottom_left.getWidth()/2;
		    	left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x >= wt_leftScope) {
					lw_ufo_wt_index.setX(left_Round_x - 2);
					if (MyApplication.data4 - 2 > 0) {
						Accelerator_FineTuning_Value -= 2;
					}
					if (left_Round_x - 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id", "lw_ufo_wt_left==" + left_Round_x);
		    	break;
		    }
		    case R.id.lw_ufo_wt_right: {
		    	int wt_right_Total_length = lw_ufo_wt_bg.getWidth();
		    	int wt_rightScope = (int) (lw_ufo_wt_bg.getX() + wt_right_Total_length
						- lw_ufo_wt_right.getWidth() - lw_ufo_s_index.getWidth()
						 + lw_ufo_bottom_left.getWidth()
						/ 2);
		    	left_Round_x = lw_ufo_wt_index.getX();
				if (left_Round_x_tmp == 0)
					left_Round_x_tmp = left_Round_x;
				if (left_Round_x <= wt_rightScope) {
					lw_ufo_wt_index.setX(left_Round_x + 2);
					if (MyApplication.data4 + 2 < 255) {
						Accelerator_FineTuning_Value += 2;
					}
					if (left_Round_x + 2 == left_Round_x_tmp) {
						duYin.Play();
					} else {
						media.Play();
					}
				}
				Log.d("id", "lw_ufo_wt_right==" + left_Round_x);
		    	break;
		    }
		    case R.id.lw_ufo_middom_top: {
		    	// Vertical trim. Its limits come from the bar's top and bottom and 1.1 times the
		    	// button size; moving up raises Up_down_FineTuning_Value and moving down lowers
		    	// it.
		    	int middom_topScope = (int) lw_ufo_middom_bg.getY() + (int) (lw_ufo_middom_index
						.getWidth() * 1.1);
		    	top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y < middom_topScope)
					break;
				lw_ufo_middom_index.setY(top_Round_y - 2);
				if (MyApplication.data2 + 2 < 255) {
					Up_down_FineTuning_Value += 2;
				}
				if (top_Round_y - 2 == top_Round_y_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
		    	break;
		    }
		    case R.id.lw_ufo_middom_button: {
		    	int middom_button_Total_length = lw_ufo_middom_bg.getHeight();
		    	int middom_bottom_retgScope = (int) (lw_ufo_middom_bg.getY() + middom_button_Total_length
						- lw_ufo_middom_button.getWidth() * 1.1);
		    	top_Round_y = lw_ufo_middom_index.getY();
				if (top_Round_y_tmp == 0)
					top_Round_y_tmp = top_Round_y;
				if (top_Round_y > middom_bottom_retgScope)
					break;
				lw_ufo_middom_index.setY(top_Round_y + 2);
				if (MyApplication.data2 - 2 > 0) {
					Up_down_FineTuning_Value -= 2;
				}
				if (top_Round_y + 2 == top_Round_y_tmp) {
					duYin.Play();
				} else {
					media.Play();
				}
		    	break;
		    }
			}
			break;
		// Release sets the gear to 0 and restores the idle images. The cleared Status flag stops
		// the timer's ramp.
		case MotionEvent.ACTION_UP:
			switch (v.getId()) {
			case R.id.imageView13:
				Status_UP = false;
				LiftingMotor = 1;
				if(Aircraft_Car_Status == 1){
					MyUtils.Set_Bit_Val(11, 3, 0); //电机挡位
				}else{
					MyUtils.Set_Bit_Val(1, 4, 0); //电机挡位
				}
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView13.setImageResource(R.drawable.lensupen);
				break;
			case R.id.imageView10:
				Status_DOWN = false;
				LiftingMotor = 1;
				if(Aircraft_Car_Status == 1){
					MyUtils.Set_Bit_Val(11, 3, 0); //电机挡位
				}else{
					MyUtils.Set_Bit_Val(1, 4, 0); //电机挡位
				}
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView10.setImageResource(R.drawable.lensdownen);
				break;
			case R.id.imageView11:
				Status_RIGHT = false;
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(15, 3, 0); //电机挡位
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView11.setImageResource(R.drawable.lensrighten);
				break;
			case R.id.imageView12:
				Status_LEFT = false;
				webcamMotor = 1;
				MyUtils.Set_Bit_Val(15, 3, 0); //电机挡位
				imageView9.setImageResource(R.drawable.lensbtnen);
				imageView12.setImageResource(R.drawable.lensleften);
				break;
			}
			break;
		}
		return true;
	}
	
	/**
	 * 0x44 with the rotation argument in byte 1 and the EOF trailer, sent only when the phone has
	 * an IP.
	 */
	private void setRotation(int direction) {
		if(wi.getIpAddress() != 0){
			byte[] aCmd = new byte[5];
			aCmd[0] = 0x44;
			aCmd[1] = (byte) (direction & 0xff);
			aCmd[2] = 0x45;// 'E'
			aCmd[3] = 0x4f;// 'O'
			aCmd[4] = 0x46;// 'F'

			sendCmd(aCmd, PUB_PORT);
		}
	}

	/**
	 * Car command: 0x55, then the low three bytes of Car_val, low byte first. Example: Car_val
	 * 0x012345 gives 0x45, 0x23 and 0x01.
	 */
	private void Send_Car(){
		byte[] aCmd = new byte[7];
		aCmd[0] = 0x55;
		aCmd[1] = (byte) (MyApplication.Car_val & 0xff);
		aCmd[2] = (byte) ((MyApplication.Car_val & 0xff00) >> 8);
		aCmd[3] = (byte) ((MyApplication.Car_val & 0xff0000) >> 16);
		aCmd[4] = 0x45;// 'E'
		aCmd[5] = 0x4f;// 'O'
		aCmd[6] = 0x46;// 'F'
		sendCmd(aCmd, PUB_PORT);
	}
	/**
	 * Builds a 13-byte aircraft command after Statistics refreshes the clamped values. It holds
	 * two header bytes, About_FineTuning, Up_down_FineTuning, data3, aileron, data5, a checksum, a
	 * fixed byte, the low byte of Car_val and the EOF trailer.
	 */
	private void Send_control_commands(){
		Statistics();
		byte[] aCmd = new byte[13];
		aCmd[0] = 0x49;
		aCmd[1] = 0x66;
		aCmd[2] = (byte) About_FineTuning;
		aCmd[3] = (byte) Up_down_FineTuning;
		
		// data3 is masked to its low byte. Bytes 2..6 feed the checksum, so for example 128, 128,
		// 0, 128 and 33 give 161.
		aCmd[4] = (byte) (MyApplication.data3 & 0xff);
		aCmd[5] = (byte) aileron;
		aCmd[6] = (byte) MyApplication.data5;
		// XOR checksum over bytes 2..6
		aCmd[7] = (byte) ((aCmd[2] ^ aCmd[3] ^ aCmd[4] ^ aCmd[5] ^ aCmd[6]) & 0xff);
		
		aCmd[8] = (byte) -103;
		aCmd[9] = (byte) (MyApplication.Car_val & 0xff);
		
		aCmd[10] = 0x45;// 'E'
		aCmd[11] = 0x4f;// 'O'
		aCmd[12] = 0x46;// 'F'
		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * 0x57 with the low byte of Car_val, used for the lift motor in aircraft mode.
	 */
	private void sendW() {
		byte[] aCmd = new byte[5];
		aCmd[0] = 0x57;
		aCmd[1] = (byte) (MyApplication.Car_val & 0xff);
		aCmd[2] = 0x45;// 'E'
		aCmd[3] = 0x4f;// 'O'
		aCmd[4] = 0x46;// 'F'
		sendCmd(aCmd, PUB_PORT);
	}

	/**
	 * Refreshes the three sent values and may turn indanfan back on. While both trimmed sticks are
	 * under 178 and data3 is at least 80, indanfan is set at once if it was off and a stick is at
	 * or below 78. Outside that window it is set after 100 ms. Each time, data5 follows the table
	 * and the reversal button is deselected after 500 ms.
	 */
	private void Statistics() {
		if((MyApplication.data2+Up_down_FineTuning_Value) < 178 && (MyApplication.data1+About_FineTuning_Value) < 178 && MyApplication.data3 >= 80){
			if(((MyApplication.data2+Up_down_FineTuning_Value) <= 78 || (MyApplication.data1+About_FineTuning_Value) <= 78 || MyApplication.data3 < 80)
					&& !MyApplication.indanfan){
				MyApplication.indanfan = true;
				if(sanshi  == 1){
					if(Operating_aircraft_bg.getVisibility() == View.GONE){
						MyApplication.data5 = 1;
					}else{
						MyApplication.data5 = 33;
					}
				}else if(sanshi  == 2){
					if(Operating_aircraft_bg.getVisibility() == View.GONE){
						MyApplication.data5 = 2;
					}else{
						MyApplication.data5 = 34;
					}
				}else if(sanshi  == 3){
					if(Operating_aircraft_bg.getVisibility() == View.GONE){
						MyApplication.data5 = 4;
					}else{
						MyApplication.data5 = 36;
					}
				}
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						img_danfan.setSelected(false);
					}
				}, 500);
			}
		}else if(!MyApplication.indanfan){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					MyApplication.indanfan = true;
					if(sanshi  == 1){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 1;
						}else{
							MyApplication.data5 = 33;
						}
					}else if(sanshi  == 2){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 2;
						}else{
							MyApplication.data5 = 34;
						}
					}else if(sanshi  == 3){
						if(Operating_aircraft_bg.getVisibility() == View.GONE){
							MyApplication.data5 = 4;
						}else{
							MyApplication.data5 = 36;
						}
					}
				}
			}, 100);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					img_danfan.setSelected(false);
				}
			}, 500);
		}
		// Clamps data4 plus the throttle trim to 0..255 for aileron. Example: 128 + 140 = 268
		// becomes 255.
		if(MyApplication.data4+Accelerator_FineTuning_Value >= 0 && (MyApplication.data4+Accelerator_FineTuning_Value <= 255)){
			aileron = MyApplication.data4+Accelerator_FineTuning_Value;
		}else if(MyApplication.data4+Accelerator_FineTuning_Value >255 ){
			aileron = 255;
		}else if(MyApplication.data4+Accelerator_FineTuning_Value <0){
			aileron = 0;
		}
		if(MyApplication.data4+Accelerator_FineTuning_Value < 0){
			aileron = 0;
		}
		// The same clamp applies to the two other sticks plus their trims.
		if((MyApplication.data2+Up_down_FineTuning_Value) >= 0 && (MyApplication.data2+Up_down_FineTuning_Value) <= 255){
			Up_down_FineTuning = MyApplication.data2+Up_down_FineTuning_Value;
		}else if((MyApplication.data2+Up_down_FineTuning_Value) < 0){
			Up_down_FineTuning = 0;
		}else if((MyApplication.data2+Up_down_FineTuning_Value) >255){
			Up_down_FineTuning = 255;
		}
		
		if((MyApplication.data1+About_FineTuning_Value) >= 0 && (MyApplication.data1+About_FineTuning_Value) <= 255){
			About_FineTuning = MyApplication.data1+About_FineTuning_Value;
		}else if((MyApplication.data1+About_FineTuning_Value) < 0){
			About_FineTuning = 0;
		}else if((MyApplication.data1+About_FineTuning_Value) >255){
			About_FineTuning = 255;
		}

	}
	
	/**
	 * True when any network whose type name is "WIFI" is connected.
	 */
	private boolean isWiFiActive(Context inContext) {  
        Context context = inContext.getApplicationContext();  
        ConnectivityManager connectivity = (ConnectivityManager) context  
                .getSystemService(Context.CONNECTIVITY_SERVICE);  

	           if (connectivity != null) {  
	               NetworkInfo[] info = connectivity.getAllNetworkInfo();  
	               if (info != null) {  
	                    for (int i = 0; i < info.length; i++) {  
	                        if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {  
	                               return true;  
	                           }  
	                    }  
	              }  
	  }  
	  return false;  
} 
	/**
	 * Final cleanup. It sends the disconnect notice and closes the UDP socket, which ends DataCmd
	 * and DisplayRefresh. It stops the timer and the flags, destroys the queues and, under the
	 * monitor DisplayRefresh holds while decoding, the decoder. Finally it clears the views and
	 * unregisters the receiver.
	 */
	@Override
	public void onDestroy() {
		if (null != dscmd) {
			sendN();
			dscmd.close();
		}
		if (null != mTimer_s) {
			mTimer_s.cancel();
			mTimer_s = null;
		}
		sta_decde = false;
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
		synchronized (this) {
			if (Decoding != 0) {
				FfmpegIF.DecodeDestroy(Decoding);
				Decoding = 0;
			}
		}
		Log.e("======", "RemoteVideo.onDestroy");
		ReleaseBmps((ViewGroup) getWindow().getDecorView());
		if(receiverHome != null){
			unregisterReceiver(receiverHome);
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first and drops backgrounds, text, list adapters and dividers, so
	 * their resources can be collected.
	 */
	protected void ReleaseBmps(ViewGroup vg) {
		if (null == vg || !(vg instanceof ViewGroup)) {
			return;
		}
		View v = null;
		for (int i = 0; i < vg.getChildCount(); i++) {
			v = vg.getChildAt(i);
			v.setBackgroundDrawable(null);
			if (v instanceof ViewGroup) {
				ReleaseBmps((ViewGroup) v);
			}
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
