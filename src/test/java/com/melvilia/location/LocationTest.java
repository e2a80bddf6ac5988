/*
 * Robolectric tests of indoor locating from wifi scans, iBeacon advertisements and phone sensors
 * through QKLocMgr and LocationManagement. StartApp.boot opens each test and endProcess closes it,
 * with LocationConfig given the application and mall id 118 in between, which assertFix expects in
 * every fix. Tests register Recorder instances, feed input through StartApp.scanWifi, the
 * Bluetooth LE scan callback or the sensor manager shadow, and poll with StartApp.waitFor until
 * the recorded lists grow. Fingerprint databases are written into the DataUpdateConfig work
 * directory or served by a DataServerStandIn to check how files are read, rejected and updated.
 */
package com.melvilia.location;

import static com.garravio.mallcoo.StartApp.scanWifi;
import static com.garravio.mallcoo.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.os.Looper;

import com.garravio.mallcoo.R;
import com.garravio.mallcoo.StartApp;
import com.garravio.mallcoo.location.bean.LocInfo;
import com.garravio.mallcoo.location.interfaces.OnDataChangeListener;
import com.garravio.mallcoo.location.qklocation.QKLocMgr;
import com.garravio.mallcoo.location.util.LocationConfig;
import com.garravio.mallcoo.location.util.LocationEnum;
import com.garravio.mallcoo.map.MapActivity;
import com.zalrotix.dataUpdate.DataServerStandIn;
import com.zalrotix.dataUpdate.DataUpdateConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the main looper, used to advance its clock where delayed work must run.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** Records what the app's and the library's listeners get. */
    static class Recorder implements OnDataChangeListener, QKLocationListener {
        /**
         * Filled by the app-side listener with each fix; the status argument is ignored.
         */
        final List<LocInfo> fixes = new ArrayList<>();
        /**
         * Library-side positions, stored as {x, y} copies of the Location fields.
         */
        final List<double[]> locations = new ArrayList<>();
        final List<Integer> orientations = new ArrayList<>();
        /**
         * Back codes from the library; -1 shows up after a scan that no fingerprint matches.
         */
        final List<Integer> codes = new ArrayList<>();

        public void onLocationChanged(LocationEnum.LocationStatus status, LocInfo locInfo) {
            fixes.add(locInfo);
        }

        public void onLocationChanged(Location l) {
            locations.add(new double[]{l.x, l.y});
        }

        /**
         * Beacon prints are not recorded.
         */
        public void onBLELocationPrint(Location l) {
        }

        public void onOrientationChanged(int orientation) {
            orientations.add(orientation);
        }

        public void onBackCodeNoticed(int code) {
            codes.add(code);
        }
    }

    /**
     * app1 and app2 are registered through QKLocMgr as app listeners, library through
     * LocationManagement.addLocationListener.
     */
    private final Recorder app1 = new Recorder();
    private final Recorder app2 = new Recorder();
    private final Recorder library = new Recorder();

    @Before
    public void setUp() {
        StartApp.boot();
        LocationConfig.setContext(app);
        // assertFix checks every fix for this mall id as 118.
        LocationConfig.setMid("118");
    }

    @After
    public void tearDown() throws Exception {
        StartApp.endProcess();
    }

    /**
     * Takes alternating BSSID strings and Integer levels, e.g. scan("a", -70, "b", -50) gives two
     * results; each has SSID mall and frequency 2412, and an odd count or a wrong type throws.
     */
    private static List<ScanResult> scan(Object... bssidLevels) {
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 0; i < bssidLevels.length; i += 2) {
            scan.add(ShadowScanResult.newInstance("mall", (String) bssidLevels[i], "", (Integer) bssidLevels[i + 1], 2412));
        }
        return scan;
    }

    private QKLocMgr startSingle() {
        QKLocMgr manager = QKLocMgr.getInstance();
        // initService comes before the single-location start, and the library listener is added
        // last.
        manager.initService();
        manager.startSingleLocation(app1);
        LocationManagement.getInstance(app).addLocationListener(library);
        return manager;
    }

    private static void assertFix(LocInfo fix, double longitude, double latitude, int floor) {
        // The expected position goes through the same lonLat2Xy conversion, so map coordinates are
        // compared within 1e-6, and fid is floor minus one, e.g. floor 1 gives fid 0.
        double[] xy = QKLocMgr.lonLat2Xy(longitude, latitude, floor);
        assertEquals(xy[0], fix.getX(), 1e-6);
        assertEquals(xy[1], fix.getY(), 1e-6);
        assertEquals(floor - 1, fix.getFid());
        assertEquals(118, fix.getMallID());
    }

    @Test
    public void wifiFixReachesTheListenersAndTheMapScreen() {
        // The map screen is created before locating starts, and this test starts locating without
        // calling initService.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        QKLocMgr.getInstance().startSingleLocation(app1);
        LocationManagement.getInstance(app).addLocationListener(library);
        // The stronger access point is written in upper case, yet the expected point is the one
        // lower-case aa:bb:cc:00:00:01 gives in the other tests, so BSSIDs must match regardless
        // of case.
        scanWifi(scan("aa:bb:cc:00:00:02", -70, "AA:BB:CC:00:00:01", -50));
        assertTrue(waitFor(() -> app1.fixes.size() > 0, 5000));
        assertFix(app1.fixes.get(0), 103.9848, 30.5989, 1);
        double[] xy = QKLocMgr.lonLat2Xy(103.9848, 30.5989, 1);
        // The map frame's text must carry the fix as fid 0 with the same x and y the conversion
        // gives.
        assertTrue(StartApp.text(activity.findViewById(R.id.map_frame)).contains("location fid 0 x " + xy[0] + " y " + xy[1]));

        // A scan holding only an unknown BSSID yields back code -1 on the library side and no
        // second app fix.
        scanWifi(scan("00:00:00:00:00:99", -40));
        assertTrue(waitFor(() -> library.codes.contains(-1), 5000));
        assertEquals(1, app1.fixes.size());
    }

    /**
     * Builds a 30-byte advertisement: a fixed 9-byte prefix, the 16 UUID bytes, major and minor as
     * two big-endian bytes each, and one final signed byte.
     */
    private static byte[] iBeacon(int major, int minor) {
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15})
                .putLong(UUID.fromString("fda50693-a4e2-4fb1-afcf-c6eb07647825").getMostSignificantBits())
                .putLong(UUID.fromString("fda50693-a4e2-4fb1-afcf-c6eb07647825").getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    @Test
    public void beaconFixReachesTheListeners() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before locating starts; the test then waits until exactly one LE scan
        // callback is registered.
        shadowOf(adapter).setEnabled(true);
        startSingle();
        assertTrue(waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1, 5000));
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        // Minor 1 is weak at -90, while minor 2 is seen twice, at -50 and -70.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -90, iBeacon(10001, 1));
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -50, iBeacon(10001, 2));
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -70, iBeacon(10001, 2));
        // The strongest record, at -40, is only three bytes long and carries no beacon data.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:03"), -40, new byte[]{2, 1, 6});
        // Advances the main looper's clock by a second so work delayed on it runs before the wait.
        main.idleFor(1000, TimeUnit.MILLISECONDS);
        assertTrue(waitFor(() -> app1.fixes.size() > 0, 5000));
        assertFix(app1.fixes.get(0), 103.9854, 30.5983, 1);
    }

    @Test
    public void orientationReachesTheListenersAndStepsMoveTheFix() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Both sensors are added to the shadow before locating starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(accelerometer);
        sensors.addSensor(orientation);
        startSingle();
        scanWifi(scan("aa:bb:cc:00:00:01", -50));
        assertTrue(waitFor(() -> library.locations.size() > 0, 5000));

        // An orientation of 450 degrees must be reported as 90, that is 450 - 360.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{450, 0, 0}).build());
        assertTrue(waitFor(() -> {
            // Each poll also moves the main looper on by 50 ms so delayed delivery reaches the
            // listener.
            main.idleFor(50, TimeUnit.MILLISECONDS);
            return library.orientations.contains(90);
        }, 5000));

        int seen = library.locations.size();
        // z rises from 9.8 past 12 and falls back to 9, one up-and-down swing, which the asserts
        // below count as exactly one step.
        for (float z : new float[]{9.8f, 12f, 12.5f, 9f}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
        }
        assertTrue(waitFor(() -> library.locations.size() > seen, 5000));
        double[] moved = library.locations.get(library.locations.size() - 1);
        // With heading 90 the 0.7 m step moves only the first coordinate, by
        // GeoUtils.metersToDegrees(0.7f) from 103.9848, while the second stays 30.5989.
        assertEquals(103.9848 + GeoUtils.metersToDegrees(0.7f), moved[0], 1e-9);
        assertEquals(30.5989, moved[1], 1e-9);
        assertEquals(seen + 1, library.locations.size());
    }

    @Test
    public void bothListsGetEachFixAndLocatingStopsWhenBothAreEmpty() {
        QKLocMgr manager = startSingle();
        // app2 joins the navigation list while app1 is on the single list, and each fix must reach
        // both.
        manager.startNavLocation(app2);
        scanWifi(scan("aa:bb:cc:00:00:01", -50));
        assertTrue(waitFor(() -> app1.fixes.size() == 1 && app2.fixes.size() == 1, 5000));

        manager.stopSingleLocation(app1);
        // Locating keeps going while the navigation list still holds app2.
        assertTrue(LocateFlags.isLocating);
        scanWifi(scan("aa:bb:cc:00:00:03", -50));
        assertTrue(waitFor(() -> app2.fixes.size() == 2, 5000));
        // aa:bb:cc:00:00:03 lies on floor 2, so assertFix expects fid 1.
        assertFix(app2.fixes.get(1), 103.985, 30.5987, 2);
        assertEquals(1, app1.fixes.size());

        manager.stopNavLocation(app2);
        // With both lists empty, locating stops.
        assertFalse(LocateFlags.isLocating);
    }

    @Test
    public void stoppingOneListenerLeavesTheOtherOnItsList() {
        QKLocMgr manager = startSingle();
        manager.startSingleLocation(app2);
        // Two listeners share the single list; removing app1 must leave app2 receiving fixes.
        manager.stopSingleLocation(app1);
        scanWifi(scan("aa:bb:cc:00:00:01", -50));
        assertTrue(waitFor(() -> app2.fixes.size() == 1, 5000));
        assertEquals(0, app1.fixes.size());
    }

    @Test
    public void basementFloorIsReadWholeAndAFloorThatIsNoNumberIsDropped() throws Exception {
        // The fingerprint file for code QK999988 is written straight into the work directory.
        File fingerprints = new File(app.getFilesDir() + DataUpdateConfig.workDir + "QK999988.db");
        fingerprints.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fingerprints, null);
        db.execSQL("CREATE TABLE access_point (bssid TEXT, map_id TEXT, longitude REAL, latitude REAL)");
        db.execSQL("CREATE TABLE beacon (uuid TEXT, major INTEGER, minor INTEGER, map_id TEXT, longitude REAL, latitude REAL)");
        // map_id is the code followed by a floor part, as QK9999882 stands for floor 2 in the
        // other tests; here B and -1 are the floor parts.
        db.execSQL("INSERT INTO access_point VALUES (?, ?, ?, ?)", new Object[]{"aa:bb:cc:00:00:01", "QK999988B", 103.9848, 30.5989});
        db.execSQL("INSERT INTO access_point VALUES (?, ?, ?, ?)", new Object[]{"aa:bb:cc:00:00:02", "QK999988-1", 103.9852, 30.5985});
        db.close();
        startSingle();
        scanWifi(scan("aa:bb:cc:00:00:01", -50));
        // The B point still reaches the library listener as a location, but app1 gets no fix from
        // it, as the final size check of 1 shows.
        assertTrue(waitFor(() -> library.locations.size() == 1, 5000));
        scanWifi(scan("aa:bb:cc:00:00:02", -50));
        assertTrue(waitFor(() -> app1.fixes.size() > 0, 5000));
        // The -1 floor keeps its minus sign: lonLat2Xy gets -1 and fid is -1, not floor minus one.
        double[] xy = QKLocMgr.lonLat2Xy(103.9852, 30.5985, -1);
        assertEquals(xy[0], app1.fixes.get(0).getX(), 1e-6);
        assertEquals(-1, app1.fixes.get(0).getFid());
        assertEquals(1, app1.fixes.size());
    }

    @Test
    public void malformedLocateStringsAreDroppedAndLocatingGoesOn() {
        startSingle();
        assertTrue(waitFor(() -> LocateFlags.isLocating, 5000));
        // Messages go straight to the library's handler rather than through a scan.
        LocationHandler handler = LocationManagement.getInstance(app).mLocationHandler;
        for (int what : new int[]{1001, 1105, 1106}) {
            // Each of the three what codes gets an empty string and a string whose second field is
            // not a number; the real scan afterwards must still yield the normal fix.
            handler.obtainMessage(what, "").sendToTarget();
            handler.obtainMessage(what, "QK9999881,east,30.5989").sendToTarget();
        }
        scanWifi(scan("aa:bb:cc:00:00:01", -50));
        assertTrue(waitFor(() -> app1.fixes.size() > 0, 5000));
        assertFix(app1.fixes.get(0), 103.9848, 30.5989, 1);
    }

    @Test
    public void loadingReportsOneForADatabaseAndMinusOneForAnythingElse() throws Exception {
        List<Integer> results = new ArrayList<>();
        // Reports 1 through the callback even though this test writes no file first.
        LocationManagement.getInstance(app).loadLocationFileUseMapID("QK999988", results::add);
        assertTrue(waitFor(() -> results.contains(1), 5000));

        File notADatabase = new File(app.getFilesDir() + DataUpdateConfig.workDir + "QK999988.db");
        notADatabase.getParentFile().mkdirs();
        // Overwrites the work file with plain text, which loading must report as -1.
        Files.write(notADatabase.toPath(), "not a database".getBytes());
        LocationManagement.getInstance(app).loadLocationFileUseMapID("QK999988", results::add);
        assertTrue(waitFor(() -> results.contains(-1), 5000));
    }

    @Test
    public void newerFingerprintsAreFetchedAndLocatingUsesThem() throws Exception {
        // Version 4 fingerprints, built in the cache directory, put the same BSSID at a new point
        // on floor 2.
        File v4 = new File(app.getCacheDir(), "v4.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(v4, null);
        db.execSQL("CREATE TABLE access_point (bssid TEXT, map_id TEXT, longitude REAL, latitude REAL)");
        db.execSQL("CREATE TABLE beacon (uuid TEXT, major INTEGER, minor INTEGER, map_id TEXT, longitude REAL, latitude REAL)");
        db.execSQL("INSERT INTO access_point VALUES (?, ?, ?, ?)", new Object[]{"aa:bb:cc:00:00:01", "QK9999882", 103.9853, 30.5984});
        // The SQLite user version marks the file as version 4.
        db.setVersion(4);
        db.close();
        try (DataServerStandIn server = new DataServerStandIn()) {
            server.put("QK999988", DataServerStandIn.FINGERPRINT, 4, Files.readAllBytes(v4.toPath()));
            startSingle();
            assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
            Intent check = shadowOf(app).getNextStartedService();
            // Starting locating asks the update service with the installed fingerprint version, 3
            // here.
            assertEquals(3, check.getIntExtra("extra_finger_version", 0));
            // Runs the queued start so the download happens, after which another service start is
            // expected.
            StartApp.runService(check);
            assertTrue(waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));

            scanWifi(scan("aa:bb:cc:00:00:01", -50));
            assertTrue(waitFor(() -> app1.fixes.size() > 0, 5000));
            // The fix now uses the v4 coordinates and floor, so the downloaded file is the one in
            // use.
            assertFix(app1.fixes.get(0), 103.9853, 30.5984, 2);

            Intent next = shadowOf(app).getNextStartedService();
            // This later start carries version 4, equal to what the server holds.
            assertEquals(4, next.getIntExtra("extra_finger_version", 0));
            File download = new File(app.getFilesDir() + DataUpdateConfig.tmpDir + "QK999988.db");
            // The earlier download left a copy in the tmp directory; deleting it shows whether
            // this run downloads again.
            assertTrue(download.delete());
            StartApp.runService(next);
            assertFalse(download.exists());
            // Only the first download broadcasts fingerUpdate.
            assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(sent -> sent.getAction().equals("com.zalrotix.service.fingerUpdate")).count());
        }
    }
}
