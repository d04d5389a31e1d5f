/*
 * Keeps tracking log items in the SQLite table "applause". Each log string is encrypted with AES
 * through HidingUtil before it is written and decrypted when a row is read back. The database
 * handle comes from TrackingDBHelper at construction and is shared by every method until close().
 * Ids autoincrement, so queries ordered by ascending id, get() and getByLimit(), return the oldest
 * rows first. getRecord maps columns by position, which relies on the column order in
 * CREATE_TABLE.
 */
package com.core.adnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class ApplauseTrackingItemDAO {

    public static final String TABLE_NAME = "applause";
    public static final String KEY_ID = "_id";
    public static final String LOG_COLUMN = "log";
    public static final String DATETIME_COLUMN = "datetime";

    /**
     * AUTOINCREMENT makes SQLite hand out ever-increasing ids that are never reused, so id order
     * equals insert order.
     */
    public static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " ("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + LOG_COLUMN + " TEXT NOT NULL, "
        + DATETIME_COLUMN + " INTEGER NOT NULL"
        + ")";

    private SQLiteDatabase db;

    /**
     * The same IV and key are passed to every encrypt and decrypt call; rows written under one
     * pair cannot be decrypted under another.
     */
    private static final String IV_AES;
    private static final String KEY_AES;

    static {
        IV_AES = "IV_PLACEHOLDER16";
        KEY_AES = "KEY_PLACEHOLDER_0123456789ABCDEF";
    }

    /**
     * The handle returned here is stored and used directly by all queries; isOpen() and close()
     * act on it.
     */
    public ApplauseTrackingItemDAO(Context context) {
        db = TrackingDBHelper.getDatabase(context);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /*
     * INSERT new tracking item
     */
    public ApplauseTrackingItem insert(ApplauseTrackingItem item) {

        // Only the log column is encrypted; datetime is stored as a plain integer so it stays
        // comparable.
        String encryptLog = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getLog());

        ContentValues cv = new ContentValues();
        cv.put(LOG_COLUMN, encryptLog);
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // add
        long id = db.insert(TABLE_NAME, null, cv);
        // The caller's item is updated in place and returned; db.insert returns -1 when the insert
        // fails, so the id is -1 in that case.
        item.setId(id);

        // return new added item
        return item;
    }

    /*
     * UPDATE tracking item
     */
    public boolean update(ApplauseTrackingItem item) {

        String encryptLog = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getLog());

        ContentValues cv = new ContentValues();
        cv.put(LOG_COLUMN, encryptLog);
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // Matches on the item's id and returns true only if at least one row changed, so an
        // unsaved or deleted id gives false.
        String where = KEY_ID + "=" + item.getId();
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    /*
     * DELETE one tracking item
     */
    public boolean delete(long id) {
        String where = KEY_ID + "=" + id;
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    /*
     * DELETE tracking items by array
     */
    public boolean deleteByArray(Integer[] idArray) {
        // For ids 3, 5 and 8 the clause becomes "_id IN (3, 5, 8)".
        String where = KEY_ID + " IN (" + TextUtils.join(", ", idArray) + ")";
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    /**
     * Same as the array overload, for a List of ids.
     */
    public boolean deleteByArray(List<Long> idArray) {
        String where = KEY_ID + " IN (" + TextUtils.join(", ", idArray) + ")";
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    /*
     * GET the oldest tracking item
     */
    public ApplauseTrackingItem get() {
        ApplauseTrackingItem item = null;

        // Ascending ids with a limit of 1 select the single oldest row.
        String orderBy = KEY_ID + " asc";
        String limit = String.format("%d", 1);

        // query
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy, limit);
            // An empty table leaves item null, so callers must check for null.
            if (cursor.moveToNext()) {
                item = getRecord(cursor);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // return result
        return item;
    }

    /*
     * GET one tracking item
     */
    public ApplauseTrackingItem get(long id) {
        ApplauseTrackingItem item = null;

        // Returns null when no row has this id.
        String where = KEY_ID + "=" + id;

        // query
        Cursor cursor = null;
        try {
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

        // return result
        return item;
    }

    /*
     * GET all tracking items
     */
    public List<ApplauseTrackingItem> getAll() {
        List<ApplauseTrackingItem> result = new ArrayList<>();

        // query
        Cursor cursor = null;
        try {
            // No order clause is given, so rows come back in whatever order SQLite returns them.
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

        // return result
        return result;
    }


    /*
     * GET tracking items by limit.
     */
    public List<ApplauseTrackingItem> getByLimit(int limit) {
        List<ApplauseTrackingItem> result = new ArrayList<>();

        String orderBy = KEY_ID + " asc";
        // Returns at most limit rows, oldest first, and fewer when the table holds fewer.
        String sLimit = String.format("%d", limit);

        // query
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy, sLimit);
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

        // return result
        return result;
    }

    /*
     * GET ApplauseTrackingItem from this current data row.
     */
    public ApplauseTrackingItem getRecord(Cursor cursor) {
        // prepare result
        ApplauseTrackingItem result = new ApplauseTrackingItem();

        // The query asks for all columns (null projection), so indices 0, 1 and 2 are _id, log and
        // datetime as declared in CREATE_TABLE.
        result.setId(cursor.getLong(0));

        String decryptLog = HidingUtil.decryptAES(IV_AES, KEY_AES, cursor.getString(1));

        result.setLog(decryptLog);
        result.setDatetime(cursor.getLong(2));

        return result;
    }

    /*
     * GET tracking item count
     */
    public int getCount() {
        int result = 0;
        Cursor cursor = null;

        try {
            // COUNT(*) always yields one row; result stays 0 only if no row is read.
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


}
