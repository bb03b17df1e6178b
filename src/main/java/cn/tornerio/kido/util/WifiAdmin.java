/*
 * Turns the phone's Wi-Fi on if it is off, through the system Wi-Fi manager fetched once at
 * construction. Wi-Fi that is already on is left alone.
 */
package cn.tornerio.kido.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 手机的 WiFi：选择语兜网络之前先把 WiFi 打开
 */
public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	// 打开WiFi
	public void connect() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}
}
