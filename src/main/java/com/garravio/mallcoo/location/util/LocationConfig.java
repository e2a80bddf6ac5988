/*
 * Process-wide static holder for the location context and mall id. The map screen sets both before
 * starting the location service, and the last setter wins.
 */
package com.garravio.mallcoo.location.util;

import android.content.Context;

/**
 * 定位配置: 由最先启动定位的一方设置
 */
public class LocationConfig {
	private static Context context;
	private static String mid;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		LocationConfig.context = context;
	}

	public static String getMid() {
		return mid;
	}

	public static void setMid(String mid) {
		LocationConfig.mid = mid;
	}
}
