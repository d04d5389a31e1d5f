/*
 * Reads and writes cached log rows in a single SQLite table through a connection shared by all DAO
 * instances. Rows are ordered by their autoincrement _id, so the lowest id is the oldest record;
 * the get variants with a limit of 1 return that head row, and the delete variants that take no id
 * remove exactly the row the matching get returns. Each query closes its cursor in a finally block
 * and lets exceptions reach the caller.
 */
package com.vm5.GuruLogger.LogCacher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Using for loading/managing/storing the log
 */
class LogCacherTrackingItemDAO {
	// Secret key
	private final static String KEY_AES = "AES_KEY_PLACEHOLDER";
	// Initialization vector
	private final static String IV_AES = "AES_IV_PLACEHOLDER";
	
	public static final String TABLE_NAME = "guru";

	// Field names
	public static final String KEY_ID = "_id";
	public static final String STREAM_COLUMN = "stream";
	public static final String TAG_COLUMN = "tag";
	public static final String LOG_COLUMN = "log";
	public static final String DATETIME_COLUMN = "datetime";

	// Create table syntax
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ STREAM_COLUMN + " TEXT NOT NULL, " 
			+ TAG_COLUMN + " TEXT NOT NULL, "
			+ LOG_COLUMN + " TEXT NOT NULL, "
			+ DATETIME_COLUMN + " INTEGER NOT NULL)";

	// Database connection instance
	private SQLiteDatabase db;

	/**
	 * All instances get the same static connection from LogCacherDBHelper, and this call can throw
	 * if the database cannot be opened even after being erased.
	 */
	public LogCacherTrackingItemDAO(Context context) {
		db = LogCacherDBHelper.getDatabase(context);
	}
	
	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Closing affects every DAO sharing the connection; the helper opens a new one on its next
	 * getDatabase call, but this instance keeps its closed reference.
	 */
	public void close() {
		db.close();
	}
	
	public LogCacherTrackingItem insert(LogCacherTrackingItem trackItem) {
		ContentValues cv = new ContentValues();
		cv.put(STREAM_COLUMN, trackItem.getStream());
		cv.put(TAG_COLUMN, trackItem.getTag());
		cv.put(LOG_COLUMN, trackItem.getLog());
		cv.put(DATETIME_COLUMN, trackItem.getDatetime());

		// db.insert returns -1 when the row cannot be written, and that value is then stored as
		// the item's id.
		long id = db.insert(TABLE_NAME, null, cv);
		trackItem.setId(id);
		return trackItem;
	}

	public boolean update(LogCacherTrackingItem trackingItem) {
		ContentValues cv = new ContentValues();
		cv.put(STREAM_COLUMN, trackingItem.getStream());
		cv.put(TAG_COLUMN, trackingItem.getTag());
		cv.put(LOG_COLUMN, trackingItem.getLog());
		cv.put(DATETIME_COLUMN, trackingItem.getDatetime());

		String where = KEY_ID + "=" + trackingItem.getId();
		// True when at least one row with this id was changed; false when the id is absent.
		return db.update(TABLE_NAME, cv, where, null) > 0;
	}
	
	/**
	 * Returns true when the table is empty, so true means nothing is left at the head, not that a
	 * row was removed.
	 */
	public boolean delete() {
		LogCacherTrackingItem log = get();
		if (log == null)
			return true;
		
		long id =  log.getId();
		return delete(id);
	}

	public boolean  delete(long id) {
		String where = KEY_ID + "=" + id;

		return db.delete(TABLE_NAME, where, null) > 0;
	}
	
	/**
	 * Removes the oldest row for this stream and tag; when none matches it also returns true.
	 */
	public boolean  delete(String stream, String tag) {
		LogCacherTrackingItem log = get(stream, tag);
		if (log == null)
			return true;
		
		long id =  log.getId();
		return delete(id);
	}

	public boolean deleteByArray(Integer[] array) {
		// Ids are joined into an IN list, for example {3, 5, 9} gives "_id IN (3, 5, 9)".
		String where = KEY_ID + " IN (" + TextUtils.join(", ", array) + ")";
		return db.delete(TABLE_NAME, where, null) > 0;
	}

	public boolean deleteByArray(List<Long> array) {
		String where = KEY_ID + " IN (" + TextUtils.join(", ", array) + ")";
		return db.delete(TABLE_NAME, where, null) > 0;
	}

	/**
	 * get the lowest id
	 * @return item
	 */
	public LogCacherTrackingItem get() {
		LogCacherTrackingItem item = null;

        String orderBy = KEY_ID + " asc";
		// Formats to "1", so at most one row, the lowest id, comes back.
		String limit = String.format("%d", 1);

		Cursor result = null;

		try {
			result = db.query(TABLE_NAME, null,
					null, null, null, null, orderBy, limit);

			if (result.moveToNext()) {
				item = getRecord(result);
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return item;
	}
	
	public LogCacherTrackingItem get(String stream, String tag) {
		LogCacherTrackingItem item = null;

		String orderBy = KEY_ID + " asc";
		// Stream and tag go in as bound arguments, so their text is never spliced into the SQL.
		String where = STREAM_COLUMN + " = ? AND " + TAG_COLUMN + " = ? ";
		String[] whereArgs = { stream, tag };
		String limit = String.format("%d", 1);

		Cursor result = null;

		try {
			result = db.query(TABLE_NAME, null,
					where, whereArgs, null, null, orderBy, limit);

			if (result.moveToNext()) {
				item = getRecord(result);
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (result != null) {
				result.close();
			}
		}
		return item;
	}

	public LogCacherTrackingItem get(long id) {
		LogCacherTrackingItem item = null;
		String where = KEY_ID + "=" + id;

		// 查詢並取得Cursor物件
		Cursor result = null;
		try {
			result = db.query(TABLE_NAME, null, where, null, null,
					null, null, null);

			if (result.moveToFirst()) {
				item = getRecord(result);
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (result != null) {
				result.close();
			}
		}

		return item;
	}

	public List<LogCacherTrackingItem> getAll() {
		List<LogCacherTrackingItem> result = new ArrayList<LogCacherTrackingItem>();
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

			while (cursor.moveToNext()) {
				result.add(getRecord(cursor));
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns up to size rows, oldest first; fewer when the table holds less.
	 */
	public List<LogCacherTrackingItem> getByLimit(int size) {
		List<LogCacherTrackingItem> list = new ArrayList<LogCacherTrackingItem>();
		
		String sort = KEY_ID + " asc";
		String limit = String.format("%d", size);
		
		Cursor cursor = null;
		try {
			cursor = db.query(TABLE_NAME, null, null, null, null, null, sort, limit);

			while (cursor.moveToNext()) {
				list.add(getRecord(cursor));
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Reads columns by position, relying on the null projection returning them in CREATE_TABLE
	 * order: _id, stream, tag, log, datetime; reordering the columns there breaks this.
	 */
	public LogCacherTrackingItem getRecord(Cursor cursor) {
		LogCacherTrackingItem result = new LogCacherTrackingItem();

		result.setId(cursor.getLong(0));
		result.setStream(cursor.getString(1));
		result.setTag(cursor.getString(2));
		result.setLog(cursor.getString(3));
		result.setDatetime(cursor.getLong(4));
		
		return result;
	}

	public int getCount() {
		int result = 0;
		Cursor cursor = null;
		try {
			String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME;
			cursor = db.rawQuery(countQuery, null);
			
			if (cursor.moveToNext()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public int getCount(String stream, String tag) {
		int result = 0;
		Cursor cursor = null;
		
		try {
			String where = STREAM_COLUMN + " = ? AND " + TAG_COLUMN + " = ? ";
			String[] whereArgs = { stream, tag };

			// Only the table name is concatenated; the where placeholders are filled from
			// whereArgs.
			String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + where;
			cursor = db.rawQuery(countQuery, whereArgs);
			
			if (cursor.moveToNext()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			throw (e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
}
