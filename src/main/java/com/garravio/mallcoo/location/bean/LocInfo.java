/*
 * Plain mutable holder for one location result, with double map coordinates and integer mall and
 * floor ids, all starting at zero.
 */
package com.garravio.mallcoo.location.bean;

/**
 * 定位结果: 地图坐标, 商场 id, 楼层 id
 */
public class LocInfo {
	private double x;
	private double y;
	private int mallID;
	private int fid;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public int getMallID() {
		return mallID;
	}

	public void setMallID(int mallID) {
		this.mallID = mallID;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}
}
