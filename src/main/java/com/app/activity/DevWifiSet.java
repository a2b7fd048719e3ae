/*
 * Lists nearby Wi-Fi networks by SSID and joins the one the user picks with the typed password.
 * onCreate turns Wi-Fi on, starts a scan and shows the results already available, and each
 * scan-results broadcast rebuilds the list through showScanList. A row click stores the matching
 * ScanResult in mChosen. The join button derives the security type from that result's
 * capabilities, adds a configuration built by WLANCfg, enables it and closes the screen. List
 * positions index mScanList, and mChosen is cleared on every rebuild.
 */
package com.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.util.ActivtyUtil;
import com.app.util.MyApplication;
import com.app.util.WLANCfg;
import com.fenbetia.jianjian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI设置：列出附近的WIFI，输入密码加入选中的设备网络
 */
public class DevWifiSet extends Activity {
	private static String TAG = "DevWifiSetActivity";

	private ListView listWifi;
	private EditText edtWifiPwd;
	private Button btnJoin;
	private WLANCfg mWifiCfg;
	private WifiManager mWifiManager;
	private List<ScanResult> mScanList = new ArrayList<ScanResult>();
	private ScanResult mChosen = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devwifiset);
		MyApplication.getInstance().addActivity(this);
		listWifi = (ListView) findViewById(R.id.listWifi);
		edtWifiPwd = (EditText) findViewById(R.id.edtWifiPwd);
		btnJoin = (Button) findViewById(R.id.btnJoin);
		listWifi.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listWifi.setOnItemClickListener(listItemListener);
		btnJoin.setOnClickListener(btnJoinListener);

		mWifiCfg = new WLANCfg(this);
		mWifiCfg.openWifi();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Registered before startScan so the broadcast for this scan is not missed; onDestroy
		// unregisters it.
		registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mWifiManager.startScan();
		showScanList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(scanReceiver);
	}

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showScanList();
		}
	};

	/** 显示扫描到的WIFI **/
	private void showScanList() {
		mScanList = mWifiManager.getScanResults();
		List<String> names = new ArrayList<String>();
		for (ScanResult r : mScanList) {
			names.add(r.SSID);
		}
		listWifi.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		// Positions now index the new mScanList, so an earlier choice could point at a different
		// network and the user must pick again.
		mChosen = null;
	}

	private AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mChosen = mScanList.get(position);
		}
	};

	/** 用输入的密码加入选中的网络 **/
	private View.OnClickListener btnJoinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mChosen == null) {
				ActivtyUtil.openToast(DevWifiSet.this, getString(R.string.wifiset_choose));
				return;
			}
			// 加密方式: 1 无密码, 2 WEP, 3 WPA
			int type = 1;
			// "[WPA2-PSK-CCMP][ESS]" contains "WPA" and gives 3, while "[ESS]" matches neither and
			// stays 1, an open network.
			if (mChosen.capabilities.contains("WPA")) {
				type = 3;
			} else if (mChosen.capabilities.contains("WEP")) {
				type = 2;
			}
			// The typed text is passed whatever the type; CreateWifiInfo does not use it for type
			// 1.
			int netId = mWifiManager.addNetwork(mWifiCfg.CreateWifiInfo(mChosen.SSID,
					edtWifiPwd.getText().toString(), type));
			mWifiManager.enableNetwork(netId, true);
			finish();
		}
	};
}
