/*
 * Immutable pair of a beacon UUID string and the integer index the native library uses for it.
 * LocationWifiBLEHandler keys these by the string.
 */
package com.melvilia.location;

public class BeaconUuidIndex {
    private int uuidIndex;
    private String uuidString;

    public BeaconUuidIndex(int index, String uuid) {
        uuidIndex = index;
        uuidString = uuid;
    }

    public String getUuidString() {
        return uuidString;
    }

    public int getUuidIndex() {
        return uuidIndex;
    }
}
