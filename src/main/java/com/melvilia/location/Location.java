/*
 * Public-field value object for one library position; the constructor does not set orientation, so
 * it stays 0.
 */
package com.melvilia.location;

/**
 * 定位点: 地图编号, 经度(x), 纬度(y), 方向
 */
public class Location {
    public String map_id;
    public double x;
    public double y;
    public int orientation;

    public Location(String mapId, double x, double y) {
        this.map_id = mapId;
        this.x = x;
        this.y = y;
    }
}
