/*
 * Stores pending Kinesis log rows in the guru table and reads them back oldest first. Each method
 * builds ContentValues or a where clause and runs it on the connection shared through
 * KinesisDBHelper. getRecord turns cursor rows into KinesisTrackingItem objects, reading columns
 * by position in CREATE_TABLE order. Query methods close their cursor in finally and pass any
 * error on to the caller. close shuts the shared connection, which other instances also hold.
 */
package com.vm5.GuruLogger.KinesisLogStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class KinesisTrackingItemDAO {
    private static final String KEY_AES = "<AES_KEY_PLACEHOLDER>";
    private static final String IV_AES = "<AES_IV_PLACEHOLDER>";

    public static final String TABLE_NAME = "guru";
    public static final String KEY_ID = "_id";
    public static final String STREAM_COLUMN = "stream";
    public static final String TAG_COLUMN = "tag";
    public static final String LOG_COLUMN = "log";
    public static final String DATETIME_COLUMN = "datetime";

    // Table creation SQL statement
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                                              + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                              + STREAM_COLUMN + " TEXT NOT NULL, "
                                              + TAG_COLUMN + " TEXT NOT NULL, "
                                              + LOG_COLUMN + " TEXT NOT NULL, "
                                              + DATETIME_COLUMN +  " INTEGER NOT NULL)";

    /**
     * The process-wide connection from KinesisDBHelper, not a private one.
     */
    private SQLiteDatabase db;

    public KinesisTrackingItemDAO(Context context) {
        // May delete and recreate the database file if the first open fails, as
        // KinesisDBHelper.getDatabase does.
        db = KinesisDBHelper.getDatabase(context);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close(){
        // Closes the shared connection for every holder; later getDatabase calls open a new one,
        // while instances that already hold this one keep the closed object.
        db.close();
    }

    /**
     * Add a record for KinesisTrackingItem
     */
    public KinesisTrackingItem insert(KinesisTrackingItem item) {
        // All four columns are NOT NULL, so a null stream, tag or log makes SQLiteDatabase.insert
        // fail and return -1 instead of a row id.
        ContentValues cv = new ContentValues();
        //pack basic data
        cv.put(STREAM_COLUMN, item.getStream());
        cv.put(TAG_COLUMN, item.getTag());
        cv.put(LOG_COLUMN, item.getLog());
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // Insert record to SQL
        long id = db.insert(TABLE_NAME, null, cv);
        // The returned item carries the new row id, or -1 if the insert failed.
        item.setId(id);
        return item;
    }

    /**
     * Change the column data for the record identified by KinesisTrackingItem.id on the Kinesis Database
     */
    public boolean update(KinesisTrackingItem item) {
        ContentValues cv = new ContentValues();
        //pack basic data
        cv.put(STREAM_COLUMN, item.getStream());
        cv.put(TAG_COLUMN, item.getTag());
        cv.put(LOG_COLUMN, item.getLog());
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // The id is a number, so it is concatenated into the clause without quoting; for example,
        // id 42 gives _id=42.
        String where = KEY_ID + "=" + item.getId();
        // True only if a row with that id existed and was rewritten; all four columns are
        // replaced.
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    /**
     * Remove a record KinesisTrackingItem identified by id on the Kinesis Database
     */
    public boolean delete(long id) {
        // Set TrackingItem deletion condition
        String where = KEY_ID + "=" + id;
        // False when no row had this id, for instance one already deleted.
        return db.delete(TABLE_NAME, where , null) > 0;
    }
    
    /**
     * Remove a group of TrackingItem identified by array on the Kinesis Database
     */
    public boolean deleteByArray(Integer[] ids) {
        // Set TrackingItem deletion condition
        String where = KEY_ID + " IN (" + TextUtils.join(", ", ids) + ")";
        // TextUtils.join turns ids 3, 7 and 9 into the clause _id IN (3, 7, 9); the result is true
        // if at least one of them was deleted.
        return db.delete(TABLE_NAME, where , null) > 0;
    }
    
    /**
     * Remove a group of TrackingItem identified by array on the Kinesis Database
     */
    public boolean deleteByArray(List<Long> ids) {
        // Set TrackingItem deletion condition
        String where = KEY_ID + " IN (" + TextUtils.join(", ", ids) + ")";
        // Same as the array form; the Long values are joined the same way.
        return db.delete(TABLE_NAME, where , null) > 0;
    }

    /**
     * Get first KinesisTrackingItem item on the Kinesis Database
     */
    public KinesisTrackingItem get() {
        KinesisTrackingItem result = null;

        // Ascending _id means oldest first, since AUTOINCREMENT ids only grow.
        String order  = KEY_ID+" asc";//order by id asc
        String limit = String.format("%d", 1);
        
        Cursor cursor = null;
        try {
            // No selection, so the oldest row of any stream and tag is returned; null when the
            // table is empty.
            cursor = db.query(TABLE_NAME, null, null, null , null, null, order, limit);
            if (cursor.moveToNext()) {
                result = getRecord(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Get the first record of the tracking item
     */
    public KinesisTrackingItem get(String stream, String tag) {
        KinesisTrackingItem result = null;

        String order  = KEY_ID+" asc";//order by id asc
        // Stream and tag are bound as ? arguments, so their values need no escaping.
        String selection = STREAM_COLUMN + " = ? AND " + TAG_COLUMN + " = ? ";
        String[] selectionArgs = new String[]{stream, tag};
        String limit = String.format("%d", 1);
        
        Cursor cursor = null;
        try {
            // Same ordering and limit as get(), narrowed to one stream and tag; TrackThread sends
            // rows in this order.
            cursor = db.query(TABLE_NAME, null, selection, selectionArgs , null, null, order, limit);
            if (cursor.moveToNext()) {
                result = getRecord(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Get a record identified by id
     */
    public KinesisTrackingItem get(long id) {
        KinesisTrackingItem item = null;
        String where = KEY_ID + "=" + id;
        Cursor cursor = null;
        try {
            // No ordering or limit is needed, since _id is the primary key and matches at most one
            // row.
            cursor = db.query(TABLE_NAME, null, where, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                item = getRecord(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Get all record of KinesisTrackingItem on the Kinesis Database
     */
    public List<KinesisTrackingItem> getAll() {
        List<KinesisTrackingItem> result = new ArrayList<KinesisTrackingItem>();
        Cursor cursor = null;
        try {
            // No ORDER BY, so the list follows whatever order SQLite returns, and the whole table
            // is read into memory.
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Get up to count records of KinesisTrackingItem on the Kinesis Database
     */
    public List<KinesisTrackingItem> getByLimit(int count) {
        List<KinesisTrackingItem> result = new ArrayList<KinesisTrackingItem>();

        String order  = KEY_ID + " asc";//order by id asc
        // count is passed as the SQL LIMIT: in SQLite a negative value means no limit, and 0
        // returns an empty list.
        String limit = String.format("%d", count);

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, order, limit);
            while (cursor.moveToNext()) {
                result.add(getRecord(cursor));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads by position (0 _id, 1 stream, 2 tag, 3 log, 4 datetime), which matches the queries
     * here because they pass null columns and so get every column in table order.
     */
    public KinesisTrackingItem getRecord(Cursor cursor) {
        KinesisTrackingItem result = new KinesisTrackingItem();
        //pack basic data
        result.setId(cursor.getLong(0));
        result.setStream(cursor.getString(1));
        result.setTag(cursor.getString(2));
        result.setLog(cursor.getString(3));
        result.setDatetime(cursor.getLong(4));

        return result;
    }

    /**
     * Get the count of KinesisTrackingItem in the Kinesis Database
     */
    public int getCount() {
        int result = 0;
        Cursor cursor = null;
        try {
           // Counts rows of every stream and tag.
           cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
           if (cursor.moveToNext()) {
               result = cursor.getInt(0);
           }
        } catch (Exception e) {
           throw e;
        } finally {
           if (cursor != null) {
               cursor.close();
           }
        }
        return result;
    }
	
	public int getCount (String stream, String tag) {
		int result = 0;
        Cursor cursor = null;
        try {
            String selection = STREAM_COLUMN + " = ? AND " + TAG_COLUMN + " = ? ";
            String[] selectionArgs = new String[]{stream, tag};
            // Counts only one stream and tag; TrackThread uses this to choose between waiting and
            // sending.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME+ " WHERE " + selection, selectionArgs);
            if (cursor.moveToNext()) {
              result = cursor.getInt(0);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
	}
}
