package com.melvilia.location;

public interface LocationCallback {
    /**
     * MSG: When a new angle of the pedestrian's orientation is received, it is broadcasted as message "MSG_ORIENTATION_CHANGED" to LocationHandler.
     */
    void onOrientationChanged(int orientation);

    /**
     * callback for location update
     */
    void onLocationCalculated(double[] steps);
    /**
     * LocationManagementCallback forwards the status unchanged to onWifiCode.
     */
    void onDataLoadResult(int status);
}
