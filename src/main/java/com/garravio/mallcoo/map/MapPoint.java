/*
 * Splits a "fid,x,y" string into three parts that are kept as text, and toString rebuilds the same
 * form, for example "2,10,20".
 */
package com.garravio.mallcoo.map;

/**
 * 地图上的点, 写作 "fid,x,y"
 */
public class MapPoint {
	private String fid;
	private String x;
	private String y;

	public MapPoint(String point) {
		// Input with fewer than three comma-separated parts throws ArrayIndexOutOfBoundsException.
		String[] parts = point.split(",");
		fid = parts[0];
		x = parts[1];
		y = parts[2];
	}

	public String getFid() {
		return fid;
	}

	@Override
	public String toString() {
		return fid + "," + x + "," + y;
	}
}
