/*
 * Handles a map-update broadcast. When its MapCode extra equals the map in use, it stops any
 * running locating, reloads that map's location file, and restarts locating if LocationManagement
 * asks for it. Broadcasts for another map, or without a map code, are ignored.
 */
package com.melvilia.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 地图更新接收广播
 */
class MapUpdateReceiver extends BroadcastReceiver {
    final LocationManagement locationManagement;
    MapUpdateReceiver(LocationManagement locationManagement) {
        this.locationManagement = locationManagement;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String currentMapID = intent.getStringExtra("MapCode");
        Log.i("QK_Map", "mFingerUpdateBroadcastReceiver: "+currentMapID);
        if (locationManagement.mCurrentUseMapCode != null && currentMapID != null
                && locationManagement.mCurrentUseMapCode.equals(currentMapID)){
            // 地图更新
            Log.i("QK_Map", "mFingerUpdateBroadcastReceiver stop location");
            // Sensor, wifi and BLE locating are stopped only when LocateFlags.isLocating was set,
            // and the flag is cleared first.
            if (LocateFlags.isLocating){
                LocateFlags.isLocating = false;
                if (locationManagement.mLocationSensorWalkModeHandler != null){
                    locationManagement.mLocationSensorWalkModeHandler.stopSensorLocating();
                }
                if(locationManagement.mLocationWifiBLEHandler != null){
                    locationManagement.mLocationWifiBLEHandler.stopWifiLocating();
                    locationManagement.mLocationWifiBLEHandler.stopBleLocating();
                }
            }
            // isMapLoading is cleared before the reload is requested.
            LocateFlags.isMapLoading = false;
            locationManagement.loadLocationFileUseMapID(currentMapID, locationManagement.mQKLoadDataListener);
            if (locationManagement.bIsNeedRestartLocation){
                // A mode of 0 is replaced by 2 before restarting, and the new value is stored back
                // in mCurrentLocationMode.
                if (locationManagement.mCurrentLocationMode == 0){
                    locationManagement.mCurrentLocationMode = 2;
                }
                Log.i("QK_Map", "mFingerUpdateBroadcastReceiver restart location");
                locationManagement.requestLocationLooper(locationManagement.mCurrentLocationMode);
            }
        }
    }
}
