/*
 * Callback through which the map screen receives a location status and a LocInfo.
 */
package com.garravio.mallcoo.location.interfaces;

import com.garravio.mallcoo.location.bean.LocInfo;
import com.garravio.mallcoo.location.util.LocationEnum;

/**
 * 定位结果回调, 在主线程调用
 */
public interface OnDataChangeListener {
	void onLocationChanged(LocationEnum.LocationStatus status, LocInfo locInfo);
}
