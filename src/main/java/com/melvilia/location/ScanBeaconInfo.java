/*
 * Mutable holder for one scanned beacon. uuidIndex is set on its own, while major, minor and rssi
 * are set together by one call, and any field not set reads as 0.
 */
package com.melvilia.location;

/**
 * 送给定位库计算的一个 beacon
 */
public class ScanBeaconInfo {
    private int uuidIndex;
    private int major;
    private int minor;
    private int rssi;

    public void setUuidIndex(int uuidIndex) {
        this.uuidIndex = uuidIndex;
    }

    public void setMajorMinorRssi(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    public int getUuidIndex() {
        return uuidIndex;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
