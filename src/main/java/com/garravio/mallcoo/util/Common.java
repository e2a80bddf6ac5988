/*
 * Static helpers that log at info level under a default or given tag, log and show a short toast,
 * and read this build's mall id from resources.
 */
package com.garravio.mallcoo.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.garravio.mallcoo.R;

/**
 * 公共工具
 */
public class Common {
	private static final String TAG = "mallcoo";

	public static void println(String msg) {
		println(TAG, msg);
	}

	public static void println(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.i(tag, String.valueOf(msg));
	}

	public static void Toast(Context context, String tag, String msg) {
		println(tag, msg);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 本版本的商场 id
	 */
	public static String getMid(Context context) {
		return context.getString(R.string.mall_id);
	}
}
