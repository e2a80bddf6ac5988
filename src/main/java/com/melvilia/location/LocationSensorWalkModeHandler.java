/*
 * Turns accelerometer readings into steps for walk-mode location. workHandler hands the float
 * arrays from its messages to onAcceleration on a dedicated "locate_core_walk" thread. While
 * running, each detected step sends the fixed step length and the natively converted
 * rawOrientation to the callback. start and stop toggle running and the sensor registration, and
 * release also ends the worker thread.
 */
package com.melvilia.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * 步行模式: 加速度计采样转成步子, 方向传感器给出朝向
 */
class LocationSensorWalkModeHandler {
    /**
     * Acceleration magnitude in m/s² that counts as a step once it was below stepLow.
     */
    private static final float stepHigh = 11.0f;
    /**
     * The gap between 9.5 and 11.0 acts as hysteresis: a reading must fall below 9.5 before the
     * next rise above 11.0 counts, so jitter around one threshold cannot count twice.
     */
    private static final float stepLow = 9.5f;
    private static final double stepLength = 0.7;       // 步长, 米

    final LocationCallback locationCallback;
    int rawOrientation;
    Handler workHandler;

    private SensorManager sensorManager;
    private WalkModeSensorListener sensorListener;
    private HandlerThread workThread;
    private boolean running;
    private boolean belowStepLow = true;

    LocationSensorWalkModeHandler(Context context, LocationCallback callback) {
        locationCallback = callback;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new WalkModeSensorListener(this);
        workThread = new HandlerThread("locate_core_walk");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onAcceleration((float[]) msg.obj);
            }
        };
    }

    boolean isRunning() {
        return running;
    }

    // 一次从低到高的越过算一步
    private void onAcceleration(float[] values) {
        // Example: (0, 0, 9.8) gives 9.8, which lies between the thresholds and changes nothing.
        // (3, 4, 10) gives about 11.18, which counts as a step if the last state was low.
        double magnitude = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        if (magnitude < stepLow) {
            belowStepLow = true;
        } else if (magnitude > stepHigh && belowStepLow) {
            belowStepLow = false;
            // The crossing state updates even when not running, and only the callback is skipped,
            // so readings still queued after a stop report nothing.
            if (running) {
                locationCallback.onLocationCalculated(new double[]{stepLength, nativeGetOrientation(rawOrientation)});
            }
        }
    }

    void startSensorLocating() {
        // Returning early keeps a second start from registering the sensors again.
        if (running) {
            return;
        }
        running = true;
        registerSensor(Sensor.TYPE_ACCELEROMETER);
        registerSensor(Sensor.TYPE_ORIENTATION);
    }

    private void registerSensor(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // A sensor type the device lacks is skipped without error, so without an accelerometer no
        // steps ever arrive.
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    void stopSensorLocating() {
        running = false;
        sensorManager.unregisterListener(sensorListener);
    }

    void release() {
        stopSensorLocating();
        workThread.quitSafely();
    }

    native int nativeGetOrientation(int rawOrientation);
}
