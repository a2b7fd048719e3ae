/*
 * Finds a camera device over Wi-Fi and then opens the next screen. Two paths run side by side.
 * handler2 polls the native search library's device status every 50 ms, and a positive status
 * makes searchDevList list the live devices and open Login for the first one. A one-second Timer
 * animates the connecting images and, every second tick while on the device Wi-Fi, sends a UDP
 * probe that the DataCmd thread waits to answer; a version reply posts message 3, which leaves for
 * a video or mode screen. The volatile sta_sj flag and the shared socket, closed by stopAll,
 * coordinate the timer, the receiver thread and the main-thread handler.
 */
package com.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.util.MyApplication;
import com.app.util.WLANCfg;
import com.fenbetia.jianjian.BVideo;
import com.fenbetia.jianjian.HVideo;
import com.fenbetia.jianjian.ModeActivity;
import com.fenbetia.jianjian.R;
import com.fenbetia.util.gx_PreferenServer;
import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceSearch extends Activity {
    private static String TAG = "SearchActivity";
    /**
     * Static, so one lock is shared by every instance in the process. It is acquired once in
     * allowMulticast and released only on the back key, where it is set back to null so a later
     * instance acquires it again.
     */
    private static WifiManager.MulticastLock multicastLock = null;

    private final static int UPDATE = 1; //更新UI

    private ListView myListView;
    private SimpleAdapter mySimpleAdapter;
    private WLANCfg mWifiCfg;
    private String SSID = null;

    /**
     * One reusable result object that FHSDK.searchNextDev refills on every call. Its fields are
     * read into a new map for each live device before the next call overwrites them.
     */
    private Define.DevSearch searchResult = null;
    private View myInputView;
    private EditText edtPort;
    /**
     * Backing data for the list. Each map holds the keys "name", "ip" and "port". The adapter
     * shows only name and ip, and the item click reads ip and port back.
     */
    ArrayList<HashMap<String, String>> myArrayList = new ArrayList<HashMap<String, String>>();

    private Button btnSearch;
    private Button btnManual;
    private Button btnOneKey;
    private Button btnWIFI;
    private TextView tv;
    private LinearLayout linear;
    private Handler handler;
    private Handler handler2;

    private ImageView imgconleft;
    private ImageView imgconnect;
    private ImageView imgconright;
    private ImageView imgconnectresult01;
    private ImageView imgconnectresult02;

    /**
     * Read from the "device.ip" system property, with a default. findView resolves it once into
     * iaIP, which is the target of every send and of the receive packet.
     */
    private String VIDEO_IP_ADDRESS = System.getProperty("device.ip", "10.42.0.1");
    /**
     * The same number is used both as the local bind port and as the remote port of every command.
     */
    private int PORT_CMD = 1024;
    public InetAddress iaIP = null;
    private DatagramSocket dscmd = null;

    private gx_PreferenServer preferenServer;

    /**
     * Together with Hardcode, picks the video screen in message 3. A value of 1 always gives
     * HVideo; otherwise Hardcode true gives BVideo and false gives HVideo.
     */
    private int MediaCodec_i = 0;
    private boolean Hardcode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        MyApplication.getInstance().addActivity(this);
        MyApplication.device_name = "";

        // Init must run before findView, because findView starts the timer and its task reads
        // mWifiCfg. The handler is assigned only after findView, so the task's null check skips
        // the immediate first tick.
        allowMulticast();
        Init();
        findView();

        // Messages come from worker threads and run here on the main thread. 1 means device status
        // changed, 2 is an animation frame, 3 leaves this screen, 4 shows the result images, and 5
        // stops probing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE:
                        Log.i(TAG, "searchDevList()");
                        searchDevList();// 更新列表的数据
                        break;
                    case 2:
                        // All three images draw the frame for the current key_num. Values 1 to 3
                        // pick a frame, and any other value picks frame 0.
                        draw_page1(key_num);
                        draw_page2(key_num);
                        draw_page3(key_num);
                        break;
                    case 3:
                        // Stops the timer, clears sta_sj and closes the socket, so the receiver
                        // thread ends before navigation starts.
                        stopAll();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        MyApplication.device_name = "zc";
                        preferenServer.Set_camera_Name(MyApplication.device_name);
                        // A Wi-Fi name containing the test marker sets deviceMode and goes to
                        // video. For example, MediaCodec_i 0 with Hardcode true opens BVideo. Any
                        // other name opens ModeActivity with deviceMode false.
                        if (mWifiCfg.getWifiName().contains("JJRCFPV_TEST")) {
                            MyApplication.deviceMode = true;
                            if (MediaCodec_i == 1) {
                                StartIntent(getApplicationContext(), HVideo.class);
                            } else {
                                if (Hardcode) {
                                    StartIntent(getApplicationContext(), BVideo.class);
                                } else {
                                    StartIntent(getApplicationContext(), HVideo.class);
                                }
                            }
                        } else {
                            MyApplication.deviceMode = false;
                            StartIntent(getApplicationContext(), ModeActivity.class);
                        }
                        break;
                    case 4:
                        stopTimer();
                        imgconnectresult01.setVisibility(View.VISIBLE);
                        imgconnectresult02.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        sta_sj = false;
                        stopTimer();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Bound to the main looper. The first run is immediate, and updateThread then reposts
        // itself until its callbacks are removed.
        handler2 = new Handler();
        handler2.post(updateThread);
    }

    /**
     * finish() removes this screen from the back stack, so Back from the started screen does not
     * return here.
     */
    private void StartIntent(Context packageContext, Class<?> cls) {
        Intent i = new Intent(packageContext, cls);
        startActivity(i);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * 视图初始化
     */
    public void findView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnManual = (Button) findViewById(R.id.btnManual);
        btnOneKey = (Button) findViewById(R.id.btnOneKey);
        btnWIFI = (Button) findViewById(R.id.btnWIFI);
        btnSearch.setOnClickListener(btnSearchListener);
        btnManual.setOnClickListener(btnManualListener);
        btnOneKey.setOnClickListener(btnOneKeyListener);
        btnWIFI.setOnClickListener(btnWIFIListener);

        myListView = (ListView) findViewById(R.id.listView);
        myListView.setOnItemClickListener(listItemListener);

        tv = (TextView) findViewById(R.id.tvDNS);
        linear = (LinearLayout) findViewById(R.id.menu);

        imgconleft = (ImageView) findViewById(R.id.imgconleft);
        imgconnect = (ImageView) findViewById(R.id.imgconnect);
        imgconright = (ImageView) findViewById(R.id.imgconright);

        imgconnectresult01 = (ImageView) findViewById(R.id.imgconnectresult01);
        imgconnectresult02 = (ImageView) findViewById(R.id.imgconnectresult02);
        // Manual retry. It refreshes the list, then restarts the timer. stopTimer must come first:
        // it nulls mTimer, so startTimer builds a fresh Timer and resets key_num instead of adding
        // a second task to the running one.
        imgconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchDevList();
                stopTimer();
                startTimer();
                imgconnectresult01.setVisibility(View.GONE);
                imgconnectresult02.setVisibility(View.GONE);
            }
        });
        preferenServer = new gx_PreferenServer(this);
        try {
            // The socket is created unbound so that reuse can be set before bind. The receiver
            // thread is started only if every step up to bind succeeded.
            iaIP = InetAddress.getByName(VIDEO_IP_ADDRESS);
            dscmd = new DatagramSocket(null);
            dscmd.setReuseAddress(true);
            dscmd.bind(new InetSocketAddress(PORT_CMD));
            DataCmd.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first tick runs immediately and repeats every second.
        startTimer();
        // Screen size constants ascend, so both large and xlarge layouts count as tablet.
        MyApplication.Flat_to_Phone = isTablet(this);
        MediaCodec_i = preferenServer.Get_MediaCodec();
        Hardcode = isSupportMediaCodecHardDecoder();
    }

    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 初始化
     */
    public void Init() {
        // 搜索库反初始化
        FHSDK.searchCleanup();
        // 搜索库初始化
        FHSDK.searchInit();
        // 注册设备状态回调函数
        FHSDK.registerDevStateFun();
        mWifiCfg = new WLANCfg(this);
        mWifiCfg.openWifi();

        SSID = mWifiCfg.getSSID();
        // DevSearch is an inner class of Define, so it needs an enclosing Define instance.
        searchResult = new Define().new DevSearch();
    }

    /**
     * The handle from FHSDK.searchDev. A value of 0 means no search was started, and the status
     * label is then left unchanged.
     */
    private int handle;

    /**
     * 搜索设备列表
     */
    public void searchDevList() {
        // 仅在连接到设备的WIFI时搜索
        if (mWifiCfg.getWifiName().contains("JJRCFPV")) {
            // 手动清空搜索结果
            myArrayList.clear();
            // Rebinding after the clear empties the view. On the first call mySimpleAdapter is
            // still null, which also leaves the list empty.
            myListView.setAdapter(mySimpleAdapter);

            handle = FHSDK.searchDev();
            if (handle != 0) {
                // Iterates while searchNextDev returns 0. Results with isAlive of 0 or less are
                // not added, but the adapter is still rebuilt for them.
                while (FHSDK.searchNextDev(handle, searchResult) == 0) {
                    if (searchResult.isAlive > 0) {
                        MyApplication.device_name = "fh";
                        preferenServer.Set_camera_Name(MyApplication.device_name);
                        MyApplication.Device_VER = searchResult.DevVersion;
                        HashMap<String, String> map = new HashMap<String, String>();
                        Log.i(TAG, "devName = " + searchResult.devName + "|ip = " + searchResult.devIP + "sDevVersion==" + searchResult.DevVersion);
                        map.put("name", searchResult.devName); // 设备名字
                        map.put("ip", searchResult.devIP); // IP地址
                        map.put("port", searchResult.port); // 端口号
                        myArrayList.add(map);
                        // The first live device stops the timer, the UDP socket and the status
                        // polling, then opens Login. Later results are only added to the list.
                        stopAll();

                        // Stops status polling, so no further UPDATE messages trigger new
                        // searches.
                        handler2.removeCallbacks(updateThread);
                        // The list was cleared at the start of this call, so Login opens once per
                        // call that finds at least one live device.
                        if (myArrayList.size() == 1) {
                            Intent intent = new Intent(DeviceSearch.this, Login.class);
                            startActivity(intent);
                        }
                    }
                    mySimpleAdapter = new SimpleAdapter(this, myArrayList, R.layout.search_item,
                            new String[]{"name", "ip"}, new int[]{R.id.name, R.id.ip});
                    myListView.setAdapter(mySimpleAdapter);
                }
                // Closes the search handle after the loop. The label then reflects the final list
                // count.
                FHSDK.searchDevClose(handle);
                if (myListView.getCount() == 0) {
                    tv.setText("搜索结果为空");
                } else {
                    tv.setText("设备列表:");
                }
            }
        }
    }

    /**
     * Holding the lock lets the Wi-Fi interface receive multicast packets. It is created only when
     * no lock is held.
     */
    private void allowMulticast() {
        if (multicastLock == null) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            multicastLock = wm.createMulticastLock("multicast.test");
            multicastLock.acquire();
        }
    }

    /**
     * WIFI设置界面
     */
    private View.OnClickListener btnWIFIListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeviceSearch.this, DevWifiSet.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchDevList(); // 搜索设备
        }
    };

    private View.OnClickListener btnManualListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeviceSearch.this, Login.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnOneKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater layoutInflater = LayoutInflater.from(DeviceSearch.this);
            myInputView = layoutInflater.inflate(R.layout.udp_input, null);
            edtPort = (EditText) myInputView.findViewById(R.id.edtDNS);

            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSearch.this);
            builder.setTitle("UDP点播");
            // The dialog's text field supplies the UDP port that the positive button reads.
            builder.setView(myInputView).setPositiveButton("点播", OnUDPClickLister);
            builder.setView(myInputView).setNegativeButton("取消", OnCancelClickLister);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    private DialogInterface.OnClickListener OnUDPClickLister = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String s = edtPort.getText().toString();
            // Empty and non-numeric input are ignored.
            if (s != null && s.length() > 0) {
                try {
                    PlayInfo.udpPort = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    return;
                }
                // A parsed port, for example "5000", sets udpPort to 5000. Then playType 1 is set
                // and the API is initialised before VideoPlay starts.
                PlayInfo.playType = 1;
                FHSDK.apiInit();
                Intent intent = new Intent(DeviceSearch.this, VideoPlay.class);
                startActivity(intent);
            }
        }
    };

    private DialogInterface.OnClickListener OnCancelClickLister = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row's map supplies ip and port, which go into Login's static fields
            // before Login is started.
            HashMap<String, String> map = (HashMap<String, String>) myListView.getItemAtPosition(position);
            Login.isItemSelected = true;
            Login.sIPAddr = map.get("ip");
            Login.sPort = map.get("port");
            Intent intent = new Intent(DeviceSearch.this, Login.class);
            startActivity(intent);
        }
    };

    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops polling, releases the multicast lock and exits through MyApplication.
        // Returning true keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler2.removeCallbacks(updateThread);
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
            MyApplication.getInstance().exit();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu toggles the menu layout and then falls through to the default handling.
            if (linear.getVisibility() == View.GONE) {
                linear.setVisibility(View.VISIBLE);
            } else {
                linear.setVisibility(View.GONE);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts probe periods, one every two ticks, while not on the device Wi-Fi or not on Wi-Fi at
     * all. At exactly 20, about 40 seconds, it posts message 3 once; it is never reset.
     */
    private int jc = 0;
    private int key_num = 0;
    /**
     * Runs on the main thread through handler2. A positive SDK status is passed on as an UPDATE
     * message, and the runnable reposts itself after 50 ms whatever the status.
     */
    Runnable updateThread = new Runnable() {
        public void run() {
            int status = FHSDK.getDevStatus();
            if (status > 0) {
                Message msg = handler.obtainMessage();
                msg.what = UPDATE;
                handler.sendMessage(msg);// 发送消息
            }
            handler2.postDelayed(updateThread, 50);
        }
    };

    /**
     * Created at construction. stopTimer cancels it and sets it to null, and startTimer builds a
     * new one only when it is null.
     */
    private Timer mTimer = new Timer();

    private void draw_page1(int num) {
        if (num == 1) {
            imgconleft.setImageResource(R.drawable.imgleft1);
        } else if (num == 2) {
            imgconleft.setImageResource(R.drawable.imgleft2);
        } else if (num == 3) {
            imgconleft.setImageResource(R.drawable.imgleft3);
        } else {
            imgconleft.setImageResource(R.drawable.imgleft0);
        }
    }

    private void draw_page2(int num) {
        if (num == 1) {
            imgconnect.setImageResource(R.drawable.imgconnecting1);
        } else if (num == 2) {
            imgconnect.setImageResource(R.drawable.imgconnecting2);
        } else if (num == 3) {
            imgconnect.setImageResource(R.drawable.imgconnecting3);
        } else {
            imgconnect.setImageResource(R.drawable.imgconnecting0);
        }
    }

    private void draw_page3(int num) {
        if (num == 1) {
            imgconright.setImageResource(R.drawable.imgright1);
        } else if (num == 2) {
            imgconright.setImageResource(R.drawable.imgright2);
        } else if (num == 3) {
            imgconright.setImageResource(R.drawable.imgright3);
        } else {
            imgconright.setImageResource(R.drawable.imgright0);
        }
    }

    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            key_num = 0;
        }
        // The task runs on the Timer thread, so UI work goes through handler messages. Ticks do
        // anything only while device_name is "", which stops once a search sets "fh" or message 3
        // sets "zc".
        mTimer.schedule(new TimerTask() {
            public void run() {
                if (handler == null) {
                    return;
                }
                if (MyApplication.device_name.equals("")) {
                    key_num++;
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    // Tick 1 sets key_num to 1. Tick 2 sets it to 2, and it is then reset to 0 and
                    // the Wi-Fi check runs, so the probe period is two seconds.
                    if (key_num == 2) {
                        key_num = 0;
                        if (isWiFiActive(DeviceSearch.this)) {
                            if (mWifiCfg.getWifiName().contains("JJRCFPV")) {
                                // A probe is sent only while sta_sj is true, and the version reply
                                // clears it.
                                if (sta_sj) {
                                    sendCmd(("JIANJIAN").getBytes(), PORT_CMD);
                                }
                            } else {
                                jc++;
                                if (jc == 20) {
                                    Message msg3 = new Message();
                                    msg3.what = 3;
                                    handler.sendMessage(msg3);
                                }
                            }
                        } else {
                            jc++;
                            if (jc == 20) {
                                Message msg3 = new Message();
                                msg3.what = 3;
                                handler.sendMessage(msg3);
                            }
                        }
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Volatile because the timer thread, the receiver thread and the main thread all read or write
     * it. It stays true while a version reply is still awaited.
     */
    private volatile boolean sta_sj = true;
    /**
     * Loops until the socket is closed. receive blocks, and closing the socket in stopAll or
     * onDestroy makes it throw; the catch swallows that, and the loop test then ends the thread.
     */
    private Thread DataCmd = new Thread("udpdatacmd") {
        public void run() {
            DatagramPacket dp = null;
            byte[] databuf = null;
            while (!dscmd.isClosed()) {
                if (sta_sj) {
                    try {
                        // The buffer and the packet are built once and reused for every receive.
                        if (databuf == null) {
                            databuf = new byte[100];
                        }
                        if (dp == null) {
                            dp = new DatagramPacket(databuf, databuf.length, iaIP, PORT_CMD);
                        }
                        Arrays.fill(databuf, (byte) 0x00);
                        dscmd.receive(dp);
                        if (((byte) 0x41 == databuf[0])) {
                            // The second byte is read unsigned, so a byte of -1 is stored as 255.
                            int var = (databuf[1] & 255);
                            Log.d("UdpCmd", "var==" + var);
                            preferenServer.Set_Aircraft_Car(var);
                            byte[] aCmd1 = new byte[6];
                            // The six-byte reply is sent only while a version is still awaited.
                            if (sta_sj) {
                                aCmd1[0] = (byte) 0x56;
                                aCmd1[1] = (byte) 0x00;
                                aCmd1[2] = (byte) 0x00;
                                aCmd1[3] = (byte) 0x45;
                                aCmd1[4] = (byte) 0x4F;
                                aCmd1[5] = (byte) 0x46;
                                sendCmd(aCmd1, PORT_CMD);
                            }
                        } else if ((byte) 0x5A == databuf[0]) {
                            String data = new String(databuf);
                            // The buffer is zero-filled before each receive, so the first NUL
                            // marks the end of the reply. The version starts 3 bytes after the
                            // "ZC" marker: with "ZC" at index 1 it starts at index 4. Without
                            // "ZC", indexOf gives -1 and the start becomes 2. A reply that fills
                            // all 100 bytes has no NUL, so substring throws and the catch below
                            // swallows it; receiving then goes on.
                            MyApplication.Device_VER = data.substring(data.indexOf("ZC") + 3, data.indexOf("\0"));
                            // Clearing the flag stops both the timer probes and further handling
                            // here. The version is saved, and message 3 then leaves the screen.
                            sta_sj = false;
                            preferenServer.Save_Aircraft_Date(MyApplication.Device_VER);
                            Message msg = new Message();
                            msg.what = 3;
                            handler.sendMessage(msg);
                            Log.d("UdpCmd", "a===" + MyApplication.Device_VER);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Each send runs on its own new thread, so the caller never blocks on the socket. Nothing is
     * sent once the socket is null or closed, for example after stopAll.
     */
    private void sendCmd(final byte[] aCmd, final int port) {
        new Thread("udpcmd") {
            public void run() {
                try {
                    if (dscmd != null && !dscmd.isClosed()) {
                        DatagramPacket dp = new DatagramPacket(aCmd, aCmd.length, iaIP, port);
                        dscmd.send(dp);
                        Log.d("UdpCmd", "i send a udp cmd:" + new String(aCmd));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A cancelled Timer cannot schedule new tasks, so the reference is set to null for startTimer
     * to replace it.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Returns true as soon as any network whose type name is "WIFI" reports connected. It returns
     * false when the service or the info array is null.
     */
    private boolean isWiFiActive(Context inContext) {
        Context context = inContext.getApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            //WiFi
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
     * The order is timer, then flag, then socket. Closing the socket unblocks the receiver thread
     * and makes every later sendCmd a no-op for this instance.
     */
    private void stopAll() {
        stopTimer();
        sta_sj = false;
        if (dscmd != null) {
            dscmd.close();
        }
    }

    /**
     * Returns true when any MediaCodec tag's first attribute starts with "OMX." and contains
     * "h264", as in "OMX.x.h264.decoder". The check is case-sensitive, so "OMX.x.H264" does not
     * count. A missing file gives false.
     */
    public boolean isSupportMediaCodecHardDecoder() {
        boolean isHardcode = false;
        FileInputStream in = null;
        File file = new File("/system/etc/media_codecs.xml");
        try {
            in = new FileInputStream(file);
        } catch (Exception e1) {
        }
        try {
            if (in != null) {
                XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullFactory.newPullParser();
                parser.setInput(in, "UTF-8");
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String tabName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("MediaCodec".equals(tabName)) {
                                // Attribute 0 is taken as the codec name. A tag without attributes
                                // throws, and the outer catch then returns whatever was found so
                                // far.
                                String value = parser.getAttributeValue(0);
                                if (value.startsWith("OMX.") && value.contains("h264")) {
                                    isHardcode = true;
                                }
                            }
                            break;
                    }
                    eventType = parser.next();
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
        return isHardcode;
    }

    @Override
    protected void onDestroy() {
        // Stops the timer and the polling and closes the socket, which also ends the receiver
        // thread.
        super.onDestroy();
        stopTimer();
        handler2.removeCallbacks(updateThread);
        if (dscmd != null) {
            dscmd.close();
        }
    }

}
