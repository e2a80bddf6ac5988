/*
 * Started service that forwards update requests to an UpdateHandler running on a private
 * "data_update" thread. Each start can ask for a fingerprint update, a map update or both for the
 * same map code, and the handler only receives the requests here.
 */
package com.zalrotix.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;

import com.zalrotix.dataUpdate.UpdateHandler;

/**
 * 地图和指纹数据更新服务: 每次启动把请求交给自己线程上的 UpdateHandler
 */
public class DataUpdateService extends Service {
    private HandlerThread updateThread;
    private UpdateHandler updateHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        updateThread = new HandlerThread("data_update");
        updateThread.start();
        updateHandler = new UpdateHandler(updateThread.getLooper(), getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and a null intent is
        // ignored.
        if (intent != null) {
            String mapCode = intent.getStringExtra("extra_map_building_id");
            if (intent.hasExtra("extra_finger_version")) {
                // Because hasExtra is checked first, -1 appears only when the extra exists but is
                // not an int.
                updateHandler.requestFingerUpdate(mapCode, intent.getIntExtra("extra_finger_version", -1));
            }
            if (intent.hasExtra("extra_map_version")) {
                updateHandler.requestMapUpdate(mapCode, intent.getIntExtra("extra_map_version", -1));
            }
        }
        // If the process is killed, the system does not restart the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        updateThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
