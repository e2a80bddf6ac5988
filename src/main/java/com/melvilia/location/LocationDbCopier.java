/*
 * Replaces the location database at a fixed path with a copy of an asset or a file. Each prepare
 * method removes the old file or creates the parent folders, lets SQLite create the file, then
 * streams the source over it in 1024-byte chunks. The result is true only when the copy finishes
 * without IOException. LocationWifiBLEHandler calls it between native deinit and init, so the
 * library opens the new file.
 */
package com.melvilia.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class LocationDbCopier {

    /**
     * Default asset name, copied when prepareDatabase gets a null path.
     */
    private static String DB_FILE_NAME = "local_data.db";


    private Context context = null;
    private String dbPath = null ;

    SharedPreferences prefs = null ;

    private LocationCallback2 listener = null ;

    public LocationDbCopier(Context ctx, String dbpath, LocationCallback2 back) {
        context = ctx ;
        dbPath = dbpath ;
        prefs = context.getSharedPreferences("Locate_7kers", Context.MODE_PRIVATE);

        listener = back ;
    }

    /**
     * try-with-resources closes both streams even when a read or write throws; the exception then
     * reaches the prepare method, which turns it into false.
     */
    private void copyDbFromAssets() throws IOException {
        try (InputStream is =  context.getAssets().open(DB_FILE_NAME);
             OutputStream os = new FileOutputStream(dbPath)) {

            byte[] buffer = new byte[1024];
            int nLength = -1 ;
            // read returns -1 at end of stream, which ends the loop. Each chunk writes only the
            // bytes actually read, so a final 300-byte read writes 300, not 1024.
            while ( (nLength = is.read(buffer)) > 0 ){
                os.write(buffer, 0, nLength) ;
            }
            os.flush();
        }

    }


    private void copyDbFromFile(String dbFilePath) throws IOException {
        try (InputStream is = new FileInputStream(dbFilePath) ;
             OutputStream os = new FileOutputStream(dbPath)) {

            byte[] buffer = new byte[1024] ;
            int nLength = -1 ;
            while ((nLength = is.read(buffer)) > 0) {
                os.write(buffer, 0, nLength);
            }
            os.flush() ;
        }
    }

    /**
     * Same copy as copyDbFromAssets, but from the asset the caller names.
     */
    private void copyDbFromAssetFile(String assetFileName) throws IOException {
        try (InputStream is = context.getAssets().open(assetFileName) ;
             OutputStream os = new FileOutputStream(dbPath)) {

            byte[] buffer = new byte[1024] ;
            int nLength = -1 ;
            while ((nLength = is.read(buffer)) > 0) {
                os.write(buffer, 0, nLength);
            }
            os.flush() ;
        }
    }

    /**
     * @param dbFilePath 为 null 时从 assets 复制默认库
     * @return false when the copy failed
     */
    public boolean prepareDatabase(String dbFilePath) {
        // Deletes an existing file, or creates missing parent directories. It then opens and
        // closes SQLite to create an empty file before the copy overwrites it. An IOException is
        // printed and returned as false; the file is then empty or partly written.
        File dbFile = new File(dbPath) ;
        if (dbFile.exists()) {
            dbFile.delete();
        }
        else {
            // create parent dir
            File parent = dbFile.getParentFile() ;
            if (!parent.exists()) {
                parent.mkdirs() ;
            }
        }
        SQLiteDatabase dbConnect = SQLiteDatabase.openOrCreateDatabase(dbFile, null) ;
        dbConnect.close() ;

        try {
            if (dbFilePath == null) {
                copyDbFromAssets();
            }
            else {
                copyDbFromFile(dbFilePath) ;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }


    /**
     * Same preparation as prepareDatabase, but always from the named asset. A missing asset raises
     * IOException and returns false, leaving the empty file SQLite created.
     */
    boolean prepareDatabaseFromAsset(String dbFileName) {
        File dbFile = new File(dbPath) ;
        if (dbFile.exists()) {
            dbFile.delete();
        }
        else {
            // create parent dir
            File parent = dbFile.getParentFile() ;
            if (!parent.exists()) {
                parent.mkdirs() ;
            }
        }
        SQLiteDatabase dbConnect = SQLiteDatabase.openOrCreateDatabase(dbFile, null) ;
        dbConnect.close() ;

        try {
            copyDbFromAssetFile(dbFileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
