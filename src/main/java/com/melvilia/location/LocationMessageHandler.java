/*
 * Runs on the looper passed in and delivers orientation, location and status updates from
 * LocationHandler. Messages 1102 and 1104 send currentLocation to every QKLocationListener only
 * when located is set, then clear it, so each fix is delivered once. 1102 also reposts itself
 * every 500 ms while LocateFlags.isLocating is true, giving a polling loop that ends on its own.
 */
package com.melvilia.location;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * 消息处理者，处理方向变化和定位回调
 */
@SuppressLint("HandlerLeak")
class LocationMessageHandler extends Handler {
    final LocationHandler locationHandler;
    LocationMessageHandler(LocationHandler locationHandler, Looper mainLooper) {
        super(mainLooper);
        this.locationHandler = locationHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        ArrayList locationListenerList;
        switch (msg.what) {
            // 方向变化
            case 1101:
                locationHandler.notifyOrientationChanged();
                break;
            case 1102:                 // 发出定位回调
                if(locationHandler.currentLocation!=null && locationHandler.located){
                    locationListenerList =  locationHandler.locationManagement.getLocationListenerList();
                    for(int i=0;i<locationListenerList.size();i++){
                        ((QKLocationListener)locationListenerList.get(i)).onLocationChanged(locationHandler.currentLocation);
                        System.out.println("send location changed---time");
                    }
                    locationHandler.located=false;
                }
                // recursively send messages until calculation has been stopped
                if(LocateFlags.isLocating && !hasMessages(1102)){
                    sendEmptyMessageDelayed(1102, 500);
                }
                break;

            case 1103:
                // arg1 carries the status code to pass on.
                locationHandler.notifyBackCode(msg.arg1);
                break;
            // Delivers a pending location once without starting the 500 ms loop.
            case 1104:
                if(locationHandler.currentLocation!=null && locationHandler.located){
                    locationListenerList =  locationHandler.locationManagement.getLocationListenerList();
                    for(int i=0;i<locationListenerList.size();i++){
                        ((QKLocationListener)locationListenerList.get(i)).onLocationChanged(locationHandler.currentLocation);
                    }
                    locationHandler.located=false;
                }
                break;
        }
    }
}
