/*
 * Holds its LocationWifiBLEHandler, which stores one as wifiScanListener; it declares no methods.
 */
package com.melvilia.location;

class DefaultOrientationCallback implements LocationCallback2 {
    final LocationWifiBLEHandler wifiBleHandler;
    DefaultOrientationCallback(LocationWifiBLEHandler wifiBleHandler) {
        this.wifiBleHandler = wifiBleHandler;
    }
}
