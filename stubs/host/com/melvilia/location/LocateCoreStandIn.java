/*
 * Robolectric shadows replace the native methods of three location handler classes with Java that
 * reads an SQLite fingerprint file, sharing one set of static fields. nativeInit opens the file
 * read-only, checks that access_point can be queried, and numbers each distinct beacon uuid from 1
 * in sorted order; calcBeacon uses that number to find the uuid again. A wifi or beacon
 * calculation keeps the known signal with the highest level as its fix and returns 1, -1 when no
 * signal is known, or -21 while no database is open. LocationHandler's sensor update moves the fix
 * stored by its wifi update one step along a heading, and the resetter clears this state between
 * tests.
 */
package com.melvilia.location;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the location library's native positioning engine ("locate_core"), which can't be
 * had: Robolectric shadows of the native methods of LocationWifiBLEHandler, LocationHandler and
 * LocationSensorWalkModeHandler, listed in robolectric.properties. Plain, but computed from its
 * input: the fix is the known access point or beacon with the strongest signal.
 *
 * A fingerprint database is an SQLite file with these tables, its version in user_version:
 * access_point(bssid, map_id, longitude, latitude) and
 * beacon(uuid, major, minor, map_id, longitude, latitude).
 */
public class LocateCoreStandIn {
    private static SQLiteDatabase db;
    private static List<String> beaconUuids = new ArrayList<String>();
    private static String wifiFix;
    private static String bleFix;
    private static String[] keptFix;          // map id, longitude, latitude
    private static float locationRange;
    private static boolean specialBeacon;

    private static synchronized int init(LocationWifiBLEHandler handler, String dbPath) {
        deInit();
        if (!new File(dbPath).exists()) {
            return -2;
        }
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            db.rawQuery("SELECT count(*) FROM access_point", null).close();
            Cursor c = db.rawQuery("SELECT DISTINCT uuid FROM beacon ORDER BY uuid", null);
            handler.resetBeaconUuidIndexBuffer();
            while (c.moveToNext()) {
                beaconUuids.add(c.getString(0));
                handler.addNewBeaconUuidIndex(beaconUuids.size(), c.getString(0));
            }
            c.close();
            return 0;
        } catch (SQLiteException e) {
            deInit();
            return -2;
        }
    }

    private static synchronized void deInit() {
        if (db != null) {
            db.close();
        }
        db = null;
        beaconUuids.clear();
    }

    /**
     * The strongest of the signals that the database knows, as "mapId,longitude,latitude", or null.
     */
    private static String strongest(List<String[]> queries, List<Integer> levels) {
        String fix = null;
        int best = Integer.MIN_VALUE;
        for (int i = 0; i < queries.size(); i++) {
            String[] q = queries.get(i);
            Cursor c = db.rawQuery("SELECT map_id, longitude, latitude FROM " + q[0], java.util.Arrays.copyOfRange(q, 1, q.length));
            if (c.moveToFirst() && levels.get(i) > best) {
                best = levels.get(i);
                fix = c.getString(0) + "," + c.getDouble(1) + "," + c.getDouble(2);
            }
            c.close();
        }
        return fix;
    }

    private static synchronized int calcWifi(String scanInfo) {
        if (db == null) {
            return -21;
        }
        List<String[]> queries = new ArrayList<String[]>();
        List<Integer> levels = new ArrayList<Integer>();
        for (String pair : scanInfo.split(";")) {
            String[] bssidLevel = pair.split(",");
            queries.add(new String[]{"access_point WHERE bssid = ?", bssidLevel[0].toLowerCase()});
            levels.add(Integer.parseInt(bssidLevel[1]));
        }
        wifiFix = strongest(queries, levels);
        return wifiFix == null ? -1 : 1;
    }

    private static synchronized int calcBeacon(ArrayList scanInfo) {
        if (db == null) {
            return -21;
        }
        List<String[]> queries = new ArrayList<String[]>();
        List<Integer> levels = new ArrayList<Integer>();
        for (Object o : scanInfo) {
            ScanBeaconInfo b = (ScanBeaconInfo) o;
            if (b.getUuidIndex() > 0 && b.getUuidIndex() <= beaconUuids.size()) {
                queries.add(new String[]{"beacon WHERE uuid = ? AND major = ? AND minor = ?",
                        beaconUuids.get(b.getUuidIndex() - 1), "" + b.getMajor(), "" + b.getMinor()});
                levels.add(b.getRssi());
            }
        }
        bleFix = strongest(queries, levels);
        return bleFix == null ? -1 : 1;
    }

    private static synchronized String keep(String mapId, double longitude, double latitude) {
        keptFix = new String[]{mapId, "" + longitude, "" + latitude};
        return mapId + "," + longitude + "," + latitude;
    }

    /**
     * One step of stepSize metres along the heading in degrees (0 north, 90 east).
     */
    private static synchronized String step(double stepSize, double direction) {
        if (keptFix == null) {
            return null;
        }
        double radians = Math.toRadians(direction);
        return keep(keptFix[0],
                Double.parseDouble(keptFix[1]) + GeoUtils.metersToDegrees((float) (stepSize * Math.sin(radians))),
                Double.parseDouble(keptFix[2]) + GeoUtils.metersToDegrees((float) (stepSize * Math.cos(radians))));
    }

    private static synchronized void clean() {
        wifiFix = null;
        bleFix = null;
        keptFix = null;
    }

    private static synchronized int version() {
        return db == null ? -21 : db.getVersion();
    }

    static void reset() {
        deInit();
        clean();
        locationRange = 0;
        specialBeacon = false;
    }

    @Implements(value = LocationWifiBLEHandler.class, isInAndroidSdk = false)
    public static class WifiBle {
        @RealObject
        private LocationWifiBLEHandler realHandler;

        @Resetter
        public static void reset() {
            LocateCoreStandIn.reset();
        }

        @Implementation
        protected int nativeInit(String dbPath) {
            return init(realHandler, dbPath);
        }

        @Implementation
        protected void nativeDeInit() {
            deInit();
        }

        @Implementation
        protected int nativeCalcWifiLocationStatus(String scanInfo, int count) {
            return calcWifi(scanInfo);
        }

        @Implementation
        protected String nativeGetWifiLocationString() {
            return wifiFix;
        }

        @Implementation
        protected int nativeCalcBeaconLocationStatus(ArrayList scanInfo) {
            return calcBeacon(scanInfo);
        }

        @Implementation
        protected String nativeGetBLELocationString() {
            return bleFix;
        }

        @Implementation
        protected void nativeSetEnableSpecialBeacon(boolean enabled) {
            specialBeacon = enabled;
        }

        @Implementation
        protected void nativeCleanLocateData() {
            clean();
        }

        @Implementation
        protected void nativeSetMapLocationRange(float range) {
            locationRange = range;
        }

        @Implementation
        protected void nativeDoSomethingforWifi() {
        }

        @Implementation
        protected int nativeGetLocationFileVersion() {
            return version();
        }
    }

    @Implements(value = LocationHandler.class, isInAndroidSdk = false)
    public static class Handler {
        @Implementation
        protected String nativeUpdateLocationDataBySensor(double stepSize, double direction) {
            return step(stepSize, direction);
        }

        @Implementation
        protected String nativeUpdateLocationDataByWifi(String mapId, double realX, double realY, boolean overWrite) {
            return keep(mapId, realX, realY);
        }
    }

    @Implements(value = LocationSensorWalkModeHandler.class, isInAndroidSdk = false)
    public static class WalkMode {
        @Implementation
        protected int nativeGetOrientation(int rawOrientation) {
            return (rawOrientation % 360 + 360) % 360;
        }
    }
}
