package com.garravio.mallcoo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravio.mallcoo.location.qklocation.QKLocMgr;
import com.garravio.mallcoo.map.MapActivity;
import com.melvilia.location.LocationManagement;
import com.zalrotix.service.DataUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        boot();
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
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        View screen = activity.findViewById(R.id.map_frame);
        if (!scan.isEmpty()) {
            scanWifi(scan);
            waitFor(() -> text(screen).contains("location"), 10000);
        }
        System.out.println("screen: " + text(screen));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("finished after Back: " + activity.isFinishing());
    }

    /** The device's clock shows the time of day, as a phone's does (Robolectric's starts near 0). */
    public static void boot() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * A wifi scan completes: the system hands the results to the app's receiver once. (Robolectric's
     * WifiManager brings its results again after each scan that the app starts, so they are taken
     * back once delivered.) Waits first for the app's wifi locating to start and be past its first
     * scan.
     */
    public static void scanWifi(List<ScanResult> scan) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(receiver -> receiver.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)), 10000);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("locate_core") && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle(); // the location thread is past its first scan
            }
        }
        main.idleFor(1, TimeUnit.SECONDS);
        shadowOf(wifi).setScanResults(scan);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        main.runOneTask();
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        main.idle();
    }

    /** Runs the screen's queue until the condition holds, or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The end of the app's process, which Robolectric doesn't give between tests: the location
     * library is released and QKLocMgr's instance goes.
     */
    public static void endProcess() throws Exception {
        Field manager = QKLocMgr.class.getDeclaredField("mManager");
        manager.setAccessible(true);
        manager.set(null, null);
        Field instance = LocationManagement.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((LocationManagement) instance.get(null)).release();
        }
    }

    /**
     * Plays the system's part in one start of DataUpdateService (Robolectric only records the
     * start): the service runs it and is destroyed; its quitSafely lets the update already asked
     * for run, then its thread ends. Returns the service's update threads, joined.
     */
    public static List<Thread> runService(Intent start) throws InterruptedException {
        ServiceController<DataUpdateService> service = Robolectric.buildService(DataUpdateService.class, start).create().startCommand(0, 1);
        List<Thread> threads = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("data_update")) threads.add(looper.getThread());
        }
        service.destroy();
        for (Thread thread : threads) {
            thread.join(10000);
        }
        return threads;
    }

    /** The text that a view shows, its children's one after another. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
