/*
 * Receives BLE advertisements for LocationWifiBLEHandler. Each packet is parsed as an iBeacon, and
 * its rssi is added to the SignalTracker stored under the device address in beaconMap. The handler
 * later reads and prunes that map under the same static lock.
 */
package com.melvilia.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/*
    * implementation of Bluetooth LeScanCallback:
    * called when a new beacon has been detected
    */
class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    final LocationWifiBLEHandler wifiBleHandler;
    BleScanCallback(LocationWifiBLEHandler locationWifiBLEHandler) {
        this.wifiBleHandler = locationWifiBLEHandler;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // A positive rssi is dropped without parsing.
        if (rssi > 0) {
            return;
        }
        BeaconInfo beaconInfo = null;
        // Any parse exception, such as from a record too short for the fixed offsets, drops the
        // packet just like a non-beacon.
        try {
            beaconInfo = wifiBleHandler.parseBeacon(device, rssi, scanRecord);
        } catch (Exception e) {
            // ignore
        }
        if (beaconInfo != null) {
            synchronized (LocationWifiBLEHandler.lock) {
                SignalTracker signalTracker = (SignalTracker) wifiBleHandler.beaconMap.get(device.getAddress());
                // The first packet from an address creates its tracker from that packet's
                // BeaconInfo; later packets only add their rssi.
                if (signalTracker == null) {
                    signalTracker = new SignalTracker(wifiBleHandler, device.getAddress(), beaconInfo);
                    wifiBleHandler.beaconMap.put(signalTracker.address, signalTracker);
                }
                signalTracker.addSample(rssi);
            }
        }
    }
}
