/*
 * Reads a boolean resource that decides, per build, whether the old map is used.
 */
package com.garravio.mallcoo.config;

import android.content.Context;

import com.garravio.mallcoo.R;

/**
 * 发布配置
 */
public class ReleaseConfig {
	/**
	 * 本版本是否使用旧地图
	 */
	public static boolean isOldMap(Context context) {
		return context.getResources().getBoolean(R.bool.is_old_map);
	}
}
