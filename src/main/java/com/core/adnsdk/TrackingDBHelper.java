/*
 * Opens one writable SQLite database for tracking logs, shared across the process, and creates its
 * two tables on first use.
 */
package com.core.adnsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class TrackingDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "tracking.db";
	private static final int VERSION = 4;
	private volatile static SQLiteDatabase mDatabase;

	public TrackingDBHelper(Context context, String dbName,
			SQLiteDatabase.CursorFactory factory, int dbVersion) {
		super(context, dbName, factory, dbVersion);
	}

	public static SQLiteDatabase getDatabase(Context c) {
		// Double-checked locking on the volatile field; it also reopens the database if it was
		// closed.
		if ((mDatabase == null) || !mDatabase.isOpen()) {
			synchronized (TrackingDBHelper.class) {
				if ((mDatabase == null) || !mDatabase.isOpen()) {
					try {
						mDatabase = new TrackingDBHelper(c, DATABASE_NAME,
								null, VERSION).getWritableDatabase();
					} catch (Exception e) {
						// Database could not be opened: delete it and start fresh
						eraseDatabase(c);
						// A second failure after the delete is not caught and reaches the caller.
						mDatabase = new TrackingDBHelper(c, DATABASE_NAME,
								null, VERSION).getWritableDatabase();
					}
				}
			}
		}
		return mDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE gmobi (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT NOT NULL, testMode INTEGER, log TEXT NOT NULL, "
				+ "url TEXT NOT NULL, datetime INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE applause (_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL, datetime INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, discarding their rows, before they are recreated.
		db.execSQL("DROP TABLE IF EXISTS gmobi");
		db.execSQL("DROP TABLE IF EXISTS applause");
		onCreate(db);
	}

	private static void eraseDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
}
