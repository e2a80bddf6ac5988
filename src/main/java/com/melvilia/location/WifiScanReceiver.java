/*
 * Receives wifi scan-result broadcasts for LocationWifiBLEHandler. While it is locating, the
 * receiver either requests a fresh scan or passes the results on.
 */
package com.melvilia.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * 接收 WiFi 扫描结果的 broadcast
 */
class WifiScanReceiver extends BroadcastReceiver {
    final LocationWifiBLEHandler wifiBleHandler;
    WifiScanReceiver(LocationWifiBLEHandler wifiBleHandler) {
        this.wifiBleHandler = wifiBleHandler;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (wifiBleHandler.locating){
            // Results arriving less than 800 ms after the last triggered scan are discarded and
            // another scan is requested. lastScanTime is not changed, so a later broadcast gets
            // through.
            if ((System.currentTimeMillis() - wifiBleHandler.lastScanTime) < 800){
                wifiBleHandler.wifiManager.startScan();
            } else {
                List<ScanResult> wifiInfoList = wifiBleHandler.wifiManager.getScanResults();
                System.out.println("onReceive scan--count = " + wifiInfoList.size());
                // The next scan is triggered before processing, which also re-arms the 7000 ms
                // timeout, so the scan loop keeps pace with incoming results.
                wifiBleHandler.triggerWifiScan();
                wifiBleHandler.handleWifiScan(wifiInfoList);
            }
        }
    }
}
