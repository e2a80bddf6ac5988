/*
 * Implements LocationCallback for LocationManagement by turning each callback into work for its
 * mLocationHandler. Orientation and location go as messages, and load status as a direct
 * onWifiCode call. Every callback does nothing while mLocationHandler is null.
 */
package com.melvilia.location;

import android.os.Message;

class LocationManagementCallback implements LocationCallback {
    final LocationManagement locationManagement;

    LocationManagementCallback(LocationManagement locationManagement) {
        this.locationManagement = locationManagement;
    }

    /*
        * onOrientationChanged:
        * is called with the current angle as an integer
        */
    @Override
    public void onOrientationChanged(int orientation) {
        locationManagement.mOrientation = orientation;
        // The orientation is stored at once, but at most one message 1002 is pending, 300 ms out,
        // so a burst of sensor updates yields one message.
        if (locationManagement.mLocationHandler != null && !locationManagement.mLocationHandler.hasMessages(1002)) {
            locationManagement.mLocationHandler.sendEmptyMessageDelayed(1002, 300);
        }
    }

    /*
    * onLocationCalculated:
    * forwards the calculated location to LocationHandler
    */
    @Override
    public void onLocationCalculated(double[] steps) {
        if (locationManagement.mLocationHandler != null) {
            Message msg = locationManagement.mLocationHandler.obtainMessage(1003);
            // The array is passed by reference, so later changes by the caller would be seen by
            // the receiving handler.
            msg.obj = steps;
            msg.sendToTarget();
        }
    }

    @Override
    public void onDataLoadResult(int status) {
        if(locationManagement.mLocationHandler != null) {
            // Called directly rather than by message, so it runs on the caller's thread.
            // LocationWifiBLEHandler.onEngineCode reaches it from that handler's looper.
            locationManagement.mLocationHandler.onWifiCode(status);
        }
    }
}
