/*
 * Keeps the mall settings in a one-table SQLite database and turns its first row into a
 * MallConfig. getMallConfig opens the database, reads at most one row, then closes both the cursor
 * and the helper, so each call reopens the database.
 */
package com.garravio.mallcoo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garravio.mallcoo.config.MallConfig;

/**
 * 商场配置表
 */
public class MallConfigDB extends SQLiteOpenHelper {
	public static final String TABLE = "mall_config";
	public static final String INDOOR_LOCATION = "indoor_location";

	public MallConfigDB(Context context) {
		super(context, "mallcoo.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, " + INDOOR_LOCATION + " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 没有记录时室内定位关闭
	 */
	public MallConfig getMallConfig() {
		MallConfig config = new MallConfig();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT " + INDOOR_LOCATION + " FROM " + TABLE + " LIMIT 1", null);
		if (cursor.moveToFirst()) {
			// Any non-zero integer counts as enabled, so the stored value 1 and any other non-zero
			// value both turn indoor location on.
			config.setIndoorLocation(cursor.getInt(0) != 0);
		}
		cursor.close();
		close();
		return config;
	}
}
