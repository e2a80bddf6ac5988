/*
 * Static settings for the update code: revision-check endpoints for map and fingerprint data, and
 * temp and work directory suffixes appended to the app's files directory. It also holds a switch
 * that gates all QK_Map logging done through log().
 */
package com.zalrotix.dataUpdate;

import android.util.Log;

public class DataUpdateConfig {
    
    private static boolean logEnabled = true;
    static String mapUrl = "https://data.example:4431/api/maprevision";
    static String fingerprintUrl = "https://data.example:4431/api/fingerprintrevision";
    public static int mapVersion = 0;
    public static int fingerprintVersion = 0;
    public static String tmpDir = "/7kers/datatmp/";
    public static String workDir = "/7kers/datawork/";

    public static void log(final String logText) {
        if (DataUpdateConfig.logEnabled)
            Log.i("QK_Map", logText);
    }
}
