/*
 * Process-wide entry to the native location engine. The constructor starts a "locate_core" thread,
 * builds the location and Wi‑Fi/BLE handlers on it plus a walk-mode sensor handler, and registers
 * a receiver for fingerprint update broadcasts. Callers add listeners, load a fingerprint file for
 * a map id, then start or stop locating. Start and stop are posted to the Wi‑Fi/BLE handler, so
 * they run on the location thread after work already queued there. release clears the singleton
 * and tears everything down, and the next getInstance builds a fresh engine.
 */
package com.melvilia.location;

import android.content.Context;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.util.Log;

import com.zalrotix.dataUpdate.DataUpdateConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * 定位库入口, 每个进程一个
 */
public class LocationManagement {
    private static LocationManagement instance = null;

    static {
        // If the native library is missing, class initialisation throws UnsatisfiedLinkError
        // before any instance exists.
        System.loadLibrary("locate_core");
    }

    LocationHandler mLocationHandler = null;
    LocationWifiBLEHandler mLocationWifiBLEHandler = null;
    LocationSensorWalkModeHandler mLocationSensorWalkModeHandler = null;
    LocationManagementCallback mLocationCallback = null;
    int mOrientation = 0;
    String mCurrentUseMapCode = null;
    QKLoadDataListener mQKLoadDataListener = null;
    boolean bIsNeedRestartLocation = false;
    int mCurrentLocationMode = 0;

    private Context context;
    private HandlerThread locateThread;
    private MapUpdateReceiver mapUpdateReceiver;
    private ArrayList locationListenerList = new ArrayList();

    private LocationManagement(Context ctx) {
        context = ctx;
        locateThread = new HandlerThread("locate_core");
        locateThread.start();
        mLocationHandler = new LocationHandler(locateThread.getLooper(), context);
        mLocationWifiBLEHandler = new LocationWifiBLEHandler(locateThread.getLooper(), context, mLocationHandler);
        mLocationCallback = new LocationManagementCallback(this);
        mLocationSensorWalkModeHandler = new LocationSensorWalkModeHandler(context, mLocationCallback);
        mapUpdateReceiver = new MapUpdateReceiver(this);
        context.registerReceiver(mapUpdateReceiver, new IntentFilter("com.zalrotix.service.fingerUpdate"));
    }

    public static synchronized LocationManagement getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to any activity
            // that created it.
            instance = new LocationManagement(context.getApplicationContext());
        }
        return instance;
    }

    ArrayList getLocationListenerList() {
        return locationListenerList;
    }

    int getWalkModeOrientation() {
        return mOrientation;
    }

    public void addLocationListener(QKLocationListener listener) {
        // contains compares with equals, so adding the same listener twice registers it only once.
        if (!locationListenerList.contains(listener)) {
            locationListenerList.add(listener);
        }
    }

    /**
     * 优先加载下载到 workDir 的指纹库, 没有时用 assets 里的 local_data.db; 加载后检查线上版本
     */
    public void loadLocationFileUseMapID(String mapId, QKLoadDataListener listener) {
        mCurrentUseMapCode = mapId;
        mQKLoadDataListener = listener;
        // The path is the files directory, then workDir, then mapId and ".db", joined with no
        // separator added, so workDir must supply its own slashes.
        File downloaded = new File(context.getFilesDir().getAbsolutePath() + DataUpdateConfig.workDir + mapId + ".db");
        Log.i("QK_Locate", "load location file: " + mapId + ", downloaded: " + downloaded.exists());
        mLocationWifiBLEHandler.setCheckOnlineVersionFlag(mapId, true);
        mLocationWifiBLEHandler.loadLocationFile(false, downloaded.exists() ? downloaded.getPath() : null, listener);
    }

    /**
     * 启动 wifi, BLE 和步行传感器定位; 在定位线程上启动, 排在已请求的加载之后
     */
    public void requestLocationLooper(int mode) {
        mCurrentLocationMode = mode;
        // bIsNeedRestartLocation and LocateFlags.isLocating change at once on the caller's thread,
        // before the posted start has run.
        bIsNeedRestartLocation = true;
        LocateFlags.isLocating = true;
        mLocationWifiBLEHandler.post(new Runnable() {
            @Override
            public void run() {
                mLocationWifiBLEHandler.startWifiLocating();
                mLocationWifiBLEHandler.startBleLocating();
                mLocationSensorWalkModeHandler.startSensorLocating();
            }
        });
    }

    public void stopLocation() {
        bIsNeedRestartLocation = false;
        LocateFlags.isLocating = false;
        mLocationWifiBLEHandler.post(new Runnable() {
            @Override
            public void run() {
                mLocationSensorWalkModeHandler.stopSensorLocating();
                mLocationWifiBLEHandler.stopWifiLocating();
                mLocationWifiBLEHandler.stopBleLocating();
            }
        });
    }

    /**
     * 释放定位库; 之后 getInstance 重新创建
     */
    public void release() {
        // Clearing the singleton under the class lock, the same lock getInstance synchronizes on,
        // keeps getInstance from returning this instance afterwards.
        synchronized (LocationManagement.class) {
            instance = null;
        }
        bIsNeedRestartLocation = false;
        LocateFlags.isLocating = false;
        LocateFlags.isMapLoading = false;
        // unregisterReceiver throws if the receiver is not registered, so release must run only
        // once per instance.
        context.unregisterReceiver(mapUpdateReceiver);
        mLocationSensorWalkModeHandler.release();
        mLocationWifiBLEHandler.release();
        mLocationHandler.release();
        locationListenerList.clear();
        // quitSafely lets messages that are already due run before the thread ends, so a stop
        // posted earlier can still finish.
        locateThread.quitSafely();
    }
}
