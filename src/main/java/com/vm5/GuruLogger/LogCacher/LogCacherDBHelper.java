/*
 * Opens the SQLite file that backs the log cache and keeps one shared writable connection for the
 * whole process.
 */
package com.vm5.GuruLogger.LogCacher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class LogCacherDBHelper extends SQLiteOpenHelper {
	private static volatile SQLiteDatabase mDatabase;
    private static final String DATABASE_NAME = "logCacher.db";
    private static final int VERSION = 2;

	public LogCacherDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                             int version) {
        super(context, name, factory, version);
    }
	
	/**
	 * Double-checked locking on the volatile field reopens the database when it is missing or
	 * closed; if opening fails, the file is deleted and opened once more, and a second failure
	 * propagates to the caller.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			synchronized (LogCacherDBHelper.class) {
				if (mDatabase == null || !mDatabase.isOpen()) {
					try{
						mDatabase = new LogCacherDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
					}catch (Exception e) {
						//reset DB for rebuild new DB
						eraseDatabase(context);
						mDatabase = new LogCacherDBHelper(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
					}
					
				}
			}
		}
		return mDatabase;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LogCacherTrackingItemDAO.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so cached records are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + LogCacherTrackingItemDAO.TABLE_NAME);
        onCreate(db);
    }
    
    private static void eraseDatabase(Context context) {
    	context.deleteDatabase(DATABASE_NAME);
    }
}
