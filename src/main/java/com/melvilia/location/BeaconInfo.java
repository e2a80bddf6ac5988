/*
 * Holds one parsed iBeacon advertisement: sender address, UUID, major, minor, rssi and tx power.
 * LocationWifiBLEHandler.parseBeacon fills it field by field.
 */
package com.melvilia.location;

import java.util.UUID;

public class BeaconInfo {

        public int rssi;
        public String address;	// mac address
        public UUID uuid;
        public int major, minor;
        public int txPower;

        public String getUuidString() {
            return uuid.toString();
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public boolean equals(Object b) {
            boolean ret = false;
            if (b instanceof BeaconInfo) {
                BeaconInfo beacon = (BeaconInfo) b;
                ret = this.getAddress().equals(beacon.getAddress());
            } else {
                ret = super.equals(b);
            }
            return ret;
        }
}
