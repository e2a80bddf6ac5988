/*
 * Sets the location handler's enabled flag to follow the screen state: off on ACTION_SCREEN_OFF,
 * on on ACTION_SCREEN_ON, and any other action is ignored.
 */
package com.melvilia.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 屏幕开关广播
 */
class ScreenStateReceiver extends BroadcastReceiver {
    final LocationHandler locationHandler;

    ScreenStateReceiver(LocationHandler locationHandler) {
        this.locationHandler = locationHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen on and off broadcasts reach only receivers registered in code, not receivers
        // declared in the manifest.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            locationHandler.enabled = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            locationHandler.enabled = true;
        }
    }
}
