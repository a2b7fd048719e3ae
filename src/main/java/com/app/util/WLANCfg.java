/*
 * Wraps the application-context WifiManager to read the connected SSID, switch Wi-Fi on, and build
 * a WifiConfiguration for joining a network.
 */
package com.app.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 当前WIFI的信息与设置：连接的网络名称，打开WIFI，生成加入网络用的配置
 */
public class WLANCfg {
	private WifiManager mWifiManager;

	public WLANCfg(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** 当前连接的WIFI名称，与WifiInfo给的一样（带引号），没有时为"" **/
	public String getWifiName() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// A missing WifiInfo and a null SSID both give "", so callers never get null.
		return ssid == null ? "" : ssid;
	}

	public String getSSID() {
		return getWifiName();
	}

	/** WIFI关闭时打开 **/
	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	/** Type 1 无密码, 2 WEP, 3 WPA **/
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration wants the SSID in double quotes, so HomeNet becomes "HomeNet";
		// passwords are quoted the same way below.
		config.SSID = "\"" + SSID + "\"";
		// Any Type other than 1, 2 or 3 returns a configuration with only the quoted SSID set.
		if (Type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == 2) {
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + Password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (Type == 3) {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}
}
