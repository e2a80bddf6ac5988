/*
 * Stores the mall Wi‑Fi authentication fields as strings in a private SharedPreferences file. Each
 * field has a static setter and getter pair, and all of them go through the shared put and get
 * helpers. Every setter writes synchronously. Every getter returns an empty string for a key that
 * was never written, so an unset field reads the same as one set to empty.
 */
package com.garravio.mallcoo.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 商场免费 wifi 认证的数据, 存在 SharedPreferences 里
 */
public class CydycData {
	private static final String NAME = "cydyc";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, String value) {
		// commit() writes synchronously and blocks the calling thread until the preferences file
		// is saved.
		prefs(context).edit().putString(key, value).commit();
	}

	private static String get(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void setMarketId(Context context, String marketId) {
		put(context, "marketId", marketId);
	}

	public static String getMarketId(Context context) {
		return get(context, "marketId");
	}

	public static void setEndUserMac(Context context, String endUserMac) {
		put(context, "endUserMac", endUserMac);
	}

	public static String getEndUserMac(Context context) {
		return get(context, "endUserMac");
	}

	public static void setUserUrl(Context context, String userUrl) {
		put(context, "userurl", userUrl);
	}

	public static String getUserUrl(Context context) {
		return get(context, "userurl");
	}

	public static void setUserip(Context context, String userip) {
		put(context, "userip", userip);
	}

	public static String getUserip(Context context) {
		return get(context, "userip");
	}

	public static void setCydycPhone(Context context, String phone) {
		put(context, "phone", phone);
	}

	public static String getCydycPhone(Context context) {
		return get(context, "phone");
	}

	public static void setCydycKey(Context context, String key) {
		// This pair stores the value under the key "code", not a key matching the method names,
		// and both methods must use the same string.
		put(context, "code", key);
	}

	public static String getCydycKey(Context context) {
		return get(context, "code");
	}
}
