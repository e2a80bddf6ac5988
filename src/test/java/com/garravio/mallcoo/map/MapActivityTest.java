/*
 * Robolectric tests for the map screen that open MapActivity with intent extras and inspect the
 * fragment tagged "map_fragment". They check that the new map is the default and gets its
 * arguments, and that the old map is chosen by an extra or by a shadowed ReleaseConfig. They also
 * check that navigation takes the start point's floor and mode 4, that back finishes the screen,
 * and that Bluetooth follows the stored mall config. StartApp.endProcess runs after each test.
 */
package com.garravio.mallcoo.map;

import static com.garravio.mallcoo.StartApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.garravio.mallcoo.R;
import com.garravio.mallcoo.StartApp;
import com.garravio.mallcoo.config.ReleaseConfig;
import com.garravio.mallcoo.db.MallConfigDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /** A build whose release config chooses the old map. */
    @Implements(ReleaseConfig.class)
    public static class OldMapBuild {
        /**
         * In tests that list this shadow, Robolectric swaps this body in for
         * ReleaseConfig.isOldMap, which forces the old-map branch.
         */
        @Implementation
        public static boolean isOldMap(Context context) {
            return true;
        }
    }

    private ActivityController<MapActivity> open(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        // extras alternates key and value, so ("sid", 7) becomes an int extra. Values that are
        // neither Boolean nor Integer are put as strings, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() drives create, start, resume and visibility, so the fragment view exists when
        // tests read it.
        return Robolectric.buildActivity(MapActivity.class, intent).setup();
    }

    private static Fragment map(MapActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("map_fragment");
    }

    @After
    public void tearDown() throws Exception {
        StartApp.endProcess();
    }

    @Test
    public void newMapGetsTheExtrasWithFloorZeroByDefault() {
        Fragment map = map(open("sid", 7, "choose_type", 2, "areaType", "1", "areaVal", "food").get());
        assertEquals(MapFragmentV2.class, map.getClass());
        Bundle args = map.getArguments();
        assertEquals("0", args.getString("fid"));
        // The expected mid comes from the build resources, not from the extras.
        assertEquals("118", args.getString("mid"));
        assertEquals(7, args.getInt("sid"));
        assertEquals(2, args.getInt("mType"));
        assertEquals("food", args.getString("areaVal"));
        assertTrue(text(map.getView()).contains("mall 118 floor 0"));
    }

    @Test
    public void oldMapByExtra() {
        Fragment map = map(open("isOldMap", true, "floor", "3", "floorname", "F3").get());
        assertEquals(MapFragment.class, map.getClass());
        assertTrue(text(map.getView()).contains("floor 3 F3"));
    }

    @Test
    @Config(shadows = OldMapBuild.class)
    public void oldMapWhenReleaseConfigSaysSo() {
        assertEquals(MapFragment.class, map(open().get()).getClass());
    }

    @Test
    public void navigationTakesTheStartPointsFloorAndShowsTheRoute() {
        Fragment map = map(open("isOldMap", true, "floor", "5", "service_path", true,
                "start_point", "2,10,20", "stop_point", "3,30,40").get());
        // The floor 5 extra has no effect: with a route, the floor becomes the start point's first
        // field, "2".
        assertTrue(text(map.getView()), text(map.getView()).contains("floor 2 mode 4\nroute 2,10,20 -> 3,30,40"));
        Bundle args = map(open("service_path", true, "start_point", "2,10,20", "stop_point", "3,30,40").get()).getArguments();
        assertEquals("2", args.getString("fid"));
        assertEquals(4, args.getInt("mType"));
    }

    @Test
    public void backClosesTheScreen() {
        MapActivity activity = open().get();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothIsTurnedOnForIndoorLocationAndOffOnlyIfTheScreenTurnedItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        open();
        // With an empty mall_config table indoor location is off, so Bluetooth stays disabled.
        assertFalse("no mall config: indoor location is off", adapter.isEnabled());

        // Writing one row with the value 1 makes getMallConfig report indoor location as on for
        // the next screen.
        new MallConfigDB(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO " + MallConfigDB.TABLE + " (" + MallConfigDB.INDOOR_LOCATION + ") VALUES (?)", new Object[]{1});
        ActivityController<MapActivity> screen = open();
        assertTrue(adapter.isEnabled());
        screen.pause().stop().destroy();
        assertFalse(adapter.isEnabled());

        shadowOf(adapter).setEnabled(true);
        // Bluetooth that was already on before the screen opened must stay on after the screen is
        // destroyed.
        open().pause().stop().destroy();
        assertTrue(adapter.isEnabled());
    }
}
