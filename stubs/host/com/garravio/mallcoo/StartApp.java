package com.garravio.mallcoo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravio.mallcoo.map.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start, not a test: Robolectric stands in for the Android device. It
 * launches MapActivity with the intent extras given as -D properties, feeds the wifi scan results
 * given as -Dwifi=BSSID=level,BSSID=level to the WifiManager, prints what the screen shows, then
 * presses Back and prints whether the activity finished.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String[] STRINGS = {"floor", "floorname", "strShopName", "start_point", "stop_point", "areaType", "areaVal"};
    private static final String[] INTS = {"sid", "choose_type", "first_choose"};
    private static final String[] BOOLEANS = {"service_path", "isOldMap", "choosePoint", "isStart", "isEnd"};

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MapActivity.class);
        for (String name : STRINGS) {
            if (System.getProperty(name) != null) intent.putExtra(name, System.getProperty(name));
        }
        for (String name : INTS) {
            if (System.getProperty(name) != null) intent.putExtra(name, Integer.parseInt(System.getProperty(name)));
        }
        for (String name : BOOLEANS) {
            if (System.getProperty(name) != null) intent.putExtra(name, Boolean.parseBoolean(System.getProperty(name)));
        }
        List<ScanResult> scan = new ArrayList<>();
        for (String pair : System.getProperty("wifi", "").split(",")) {
            if (pair.contains("=")) {
                String[] bssidLevel = pair.split("=");
                scan.add(ShadowScanResult.newInstance("mall", bssidLevel[0], "", Integer.parseInt(bssidLevel[1]), 2412));
            }
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(scan);

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(R.id.map_frame)).getChildAt(0);
        // the scan results come back each time a scan is started: run the screen's queue for a while
        long end = System.currentTimeMillis() + (scan.isEmpty() ? 500 : 6000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end && !(scan.size() > 0 && screen.getText().toString().contains("location"))) {
            if (main.isIdle()) ShadowLooper.idleMainLooper(0, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!main.isIdle()) main.runOneTask(); else sleep();
        }
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        System.out.println("screen: " + screen.getText());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("finished after Back: " + activity.isFinishing());
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
