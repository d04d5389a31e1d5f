/*
 * Opens one writable SQLite database file for the queued Kinesis rows and shares that connection
 * across the process. getDatabase builds it lazily under double-checked locking and reopens it if
 * it was closed. A version change drops the single table and recreates it empty.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class KinesisDBHelper extends SQLiteOpenHelper {

    /**
     * volatile so the unlocked first check sees a connection published by another thread.
     */
    private volatile static SQLiteDatabase mDatabase;
    private static final String DATABASE_NAME = "kinesis.db";
    private static final int VERSION = 2;
	
    public KinesisDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        if ( mDatabase == null || !mDatabase.isOpen()) {
			synchronized (KinesisDBHelper.class) {
				if ( mDatabase == null || !mDatabase.isOpen()) {
					try {
						mDatabase = new KinesisDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
					} catch (Exception e) {
						// If opening fails, the file is deleted, losing queued rows, and opened
						// once more; a second failure reaches the caller.
						eraseDatabase(context);
						mDatabase = new KinesisDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
					}
				}
			}
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(KinesisTrackingItemDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + KinesisTrackingItemDAO.TABLE_NAME );
        onCreate(db);
    }
	
	private static void eraseDatabase(Context context) {
		context.deleteDatabase(DATABASE_NAME);
	}
}
