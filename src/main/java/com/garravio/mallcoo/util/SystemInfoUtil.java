/*
 * Reads device state through Android system services. It returns the Wi‑Fi IPv4 address as text,
 * returns the SIM line number with failures turned into an empty string, and hides the soft
 * keyboard for the focused view.
 */
package com.garravio.mallcoo.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 系统信息
 */
public class SystemInfoUtil {

	/**
	 * wifi 的 IP 地址, 点分十进制
	 */
	public static String getLocalIpAddressByWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// The low byte is taken as the first octet, so 0x0100A8C0 gives 192.168.0.1. The mask also
		// removes the sign bits that >> copies into the top byte.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * SIM 卡的号码, 没有时为空
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = null;
		try {
			number = telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			Common.println("getPhoneNumber: " + e.getMessage());
		}
		// A missing permission and an absent number both end up returning an empty string.
		return number == null ? "" : number;
	}

	/**
	 * 收起软键盘
	 */
	public static void closeBoard(Context context) {
		if (context instanceof Activity) {
			View view = ((Activity) context).getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
