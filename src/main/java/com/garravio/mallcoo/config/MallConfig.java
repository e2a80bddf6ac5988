/*
 * Holds one mall setting, whether indoor location is supported, which stays off until the setter
 * changes it.
 */
package com.garravio.mallcoo.config;

/**
 * 商场配置
 */
public class MallConfig {
	private boolean indoorLocation = false;// 是否支持室内定位

	public boolean getIndoorLocation() {
		return indoorLocation;
	}

	public void setIndoorLocation(boolean indoorLocation) {
		this.indoorLocation = indoorLocation;
	}
}
