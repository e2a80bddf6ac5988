/*
 * Callbacks the library sends for position, BLE position, heading and back codes.
 */
package com.melvilia.location;

/**
 * 定位监听
 */
public interface QKLocationListener {
    void onLocationChanged(Location location);

    void onBLELocationPrint(Location location);

    void onOrientationChanged(int orientation);

    void onBackCodeNoticed(int backCode);
}
