package com.melvilia.location;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Message;

/*
    * SensorEventListener
    * Implementation of SensorEventListener interface
    * necessary for getting orientation updates
    */
class WalkModeSensorListener implements SensorEventListener{
    final LocationSensorWalkModeHandler sensorHandler;

    WalkModeSensorListener(LocationSensorWalkModeHandler sensorHandler) {
        this.sensorHandler = sensorHandler;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dropped while the sensor handler is not running.
        if(sensorHandler.isRunning()){
            switch(event.sensor.getType()) {
                /*
                * Pass the accelerometer values on to the sensor handler.
                */
                case Sensor.TYPE_ACCELEROMETER:
                    Message msg = sensorHandler.workHandler.obtainMessage(1);
                    // Values are copied because the framework may reuse the event after this
                    // callback returns. The work thread reads them later.
                    msg.obj = new float[]{event.values[0], event.values[1], event.values[2]};
                    msg.sendToTarget();
                    break;
                /*
                * Pass the orientation heading (x-value) to the native library
                * and report the returned orientation.
                */
                case Sensor.TYPE_ORIENTATION:
                    // values[0] of the orientation sensor is the azimuth in degrees, truncated to
                    // an int before native adjusts it. The callback receives native's value, not
                    // the raw one.
                    sensorHandler.rawOrientation = (int) event.values[0];
                    int orientation = sensorHandler.nativeGetOrientation(sensorHandler.rawOrientation);
                    if (sensorHandler.locationCallback != null) {
                        sensorHandler.locationCallback.onOrientationChanged(orientation);
                    }
            }
        }
    }
}
