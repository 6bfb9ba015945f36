/*
 * Opens the app's SQLite file through one shared helper, which creates the draft table on first
 * open. initDbContext stores the application context, and getInstance builds the helper from it on
 * first call, so the order of those two calls matters. Schema changes are tied to DB_VERSION,
 * which Android compares with the stored version when the database is opened.
 */
package com.brilazo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, holding the draft table. initDbContext must run first (AppContext
 * does it on start).
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "brilazo.db";
	private static final int DB_VERSION = 1;

	public static final String TABLE_DRAFT = "draft";

	/**
	 * The application context is stored rather than the caller's, so the singleton does not keep
	 * an activity alive.
	 */
	private static Context dbContext;
	private static DBHelper instance;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 保存应用的Context, 供数据库使用
	 */
	public static void initDbContext(Context context) {
		dbContext = context.getApplicationContext();
	}

	/**
	 * synchronized, so threads calling at the same time cannot build two helpers for the same
	 * file.
	 */
	public static synchronized DBHelper getInstance() {
		if (instance == null) {
			instance = new DBHelper(dbContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, not on later opens.
		db.execSQL("CREATE TABLE " + TABLE_DRAFT + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "add_time INTEGER, "
				+ "content_text TEXT, "
				+ "attachment_type INTEGER, "
				+ "location_x REAL, "
				+ "location_y REAL, "
				+ "picture_url TEXT, "
				+ "voice_url TEXT, "
				+ "share_url TEXT, "
				+ "activity_id INTEGER, "
				+ "activity_name TEXT, "
				+ "error_reason TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
