/*
 * Robolectric tests that start DataUpdateService with a map code and a local version, then check
 * what it writes into the DataUpdateConfig work directory and what it broadcasts. A
 * DataServerStandIn created before each test and closed after it holds the versions and bytes to
 * serve; maps land as CODE.7ker and fingerprints as CODE.db. ask plays one service start and
 * returns only after its update thread has ended, so each test reads the files right afterwards.
 */
package com.zalrotix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garravio.mallcoo.StartApp;
import com.zalrotix.dataUpdate.DataServerStandIn;
import com.zalrotix.dataUpdate.DataUpdateConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateServiceTest {
    private static final String CODE = "F0101";
    private final Application app = RuntimeEnvironment.getApplication();
    private DataServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new DataServerStandIn();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Plays the system's part in one start of the service, then waits for its update thread to finish. */
    private void ask(String versionExtra, int version) throws InterruptedException {
        // runService returns the threads the service started; exactly one update thread per start
        // is expected.
        List<Thread> threads = StartApp.runService(new Intent("com.zalrotix.service.DataUpdateService")
                .putExtra("extra_map_building_id", CODE).putExtra(versionExtra, version));
        assertEquals(1, threads.size());
        assertFalse("update thread still running", threads.get(0).isAlive());
    }

    /**
     * Files under the work directory; work("") is the directory itself.
     */
    private File work(String name) {
        return new File(app.getFilesDir() + DataUpdateConfig.workDir + name);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void newerMapLandsInWorkDir() throws Exception {
        // Server version 4 against local 3 makes the service download.
        server.put(CODE, DataServerStandIn.MAP, 4, bytes("map v4"));
        ask("extra_map_version", 3);
        assertArrayEquals(bytes("map v4"), Files.readAllBytes(work(CODE + ".7ker").toPath()));
    }

    @Test
    public void sizeMismatchOrUnknownMapLeavesWorkDirAsItWas() throws Exception {
        work(CODE + ".7ker").getParentFile().mkdirs();
        Files.write(work(CODE + ".7ker").toPath(), bytes("map v3"));
        // The 99 given with the body differs from the 6 bytes of "map v4", so the download is
        // rejected and the old file stays.
        server.put(CODE, DataServerStandIn.MAP, 4, bytes("map v4"), 99);
        ask("extra_map_version", 3);
        assertArrayEquals(bytes("map v3"), Files.readAllBytes(work(CODE + ".7ker").toPath()));
        ask("extra_finger_version", 3); // the server holds no fingerprints of this map
        // Only the .7ker file remains in the work directory, so no fingerprint file was written.
        assertEquals(1, work("").list().length);
    }

    @Test
    public void newerFingerprintLandsAndIsBroadcastOnce() throws Exception {
        server.put(CODE, DataServerStandIn.FINGERPRINT, 3, bytes("fingerprint v3"));
        // Local version 2 is behind the server's 3.
        ask("extra_finger_version", 2);
        assertArrayEquals(bytes("fingerprint v3"), Files.readAllBytes(work(CODE + ".db").toPath()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.zalrotix.service.fingerUpdate", sent.get(0).getAction());
        assertEquals(CODE, sent.get(0).getStringExtra("MapCode"));

        work(CODE + ".db").delete();
        // Asking with version 3, the server's own, downloads nothing and broadcasts nothing more.
        ask("extra_finger_version", 3);
        assertFalse(work(CODE + ".db").exists());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
