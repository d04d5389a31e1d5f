/*
 * Stores tracking items as rows of the SQLite table "gmobi", with "_id" as the autoincrement key.
 * The log and URL columns are encrypted with HidingUtil.encryptAES on every insert and update, and
 * decrypted in getRecord, using one fixed key and IV. get() and getByLimit() read rows in
 * ascending _id order, so the earliest inserted rows come first. getRecord reads columns by
 * position, which ties it to the column order in CREATE_TABLE.
 */
package com.core.adnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class GMobiTrackingItemDAO {
    /**
     * The same key and IV are used to encrypt and decrypt. Changing either one would make rows
     * already stored unreadable by getRecord.
     */
    private static final String KEY_AES = "0123456789abcdef0123456789abcdef";
    private static final String IV_AES = "abcdef0123456789";

    // 表格名稱。
    public static final String TABLE_NAME = "gmobi";

    // 編號表格欄位名稱，固定不變。
    public static final String KEY_ID = "_id";

    // 其它表格欄位名稱。
    public static final String SID_COLUMN = "sid";
    /**
     * Holds 1 for test mode and 0 otherwise.
     */
    public static final String TESTMODE_COLUMN = "testMode";
    public static final String LOG_COLUMN = "log";
    public static final String URL_COLUMN = "url";
    /**
     * Holds whatever long the item reports; it is stored and read back unchanged.
     */
    public static final String DATETIME_COLUMN = "datetime";

    // 使用上面宣告的變數建立表格的 SQL 指令。
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SID_COLUMN + " TEXT NOT NULL, "
            + TESTMODE_COLUMN + " INTEGER, "
            + LOG_COLUMN + " TEXT NOT NULL, "
            + URL_COLUMN + " TEXT NOT NULL, "
            + DATETIME_COLUMN + " INTEGER NOT NULL"
            + ")";

    // 資料庫物件
    private SQLiteDatabase db;

    public GMobiTrackingItemDAO(Context context) {
        // The handle is obtained once, and every method here uses it until close() is called.
        db = TrackingDBHelper.getDatabase(context);
    }

    // 檢查資料庫是否開啟
    public boolean isOpen() {
        return db.isOpen();
    }

    // 關閉資料庫
    public void close() {
        db.close();
    }

    // 新增參數指定的物件
    public GMobiTrackingItem insert(GMobiTrackingItem item) {
        // 建立準備新增資料的 ContentValues 物件
        ContentValues cv = new ContentValues();

        // 加入 ContentValues 物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(SID_COLUMN, item.getSid());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        boolean testMode = item.getTestMode();
        cv.put(TESTMODE_COLUMN, testMode?1:0);
        // Only the encrypted form of the log and URL reaches the database.
        String encryptedLog = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getLog());
        cv.put(LOG_COLUMN, encryptedLog);
        String encryptURL = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getUrl());
        cv.put(URL_COLUMN, encryptURL);
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // 執行新增與取得編號
        long id = db.insert(TABLE_NAME, null, cv);
        // SQLiteDatabase.insert returns the new row id, or -1 on error. The item keeps this value,
        // so later update or delete calls can target its row.
        item.setId(id);

        // The same item object is returned, now carrying its id.
        return item;
    }

    // 修改參數指定的物件
    // 成功时返回true，失败返回false
    public boolean update(GMobiTrackingItem item) {
        // 建立準備修改資料的 ContentValues 物件
        ContentValues cv = new ContentValues();

        // 加入 ContentValues 物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(SID_COLUMN, item.getSid());
        // Every column is rewritten, including sid. The row is chosen by item.getId(), and the
        // method returns false when no row has that id.
        boolean testMode = item.getTestMode();
        cv.put(TESTMODE_COLUMN, testMode?1:0);
        String encryptedLog = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getLog());
        cv.put(LOG_COLUMN, encryptedLog);
        String encryptURL = HidingUtil.encryptAES(IV_AES, KEY_AES, item.getUrl());
        cv.put(URL_COLUMN, encryptURL);
        cv.put(DATETIME_COLUMN, item.getDatetime());

        // 设置修改資料的条件为编号

        // 格式为"欄位名稱=資料"
        String where = KEY_ID + "=" + item.getId();

        // 执行修改并返回修改数据的数量是否成功
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    // 刪除参数指定編號的資料
    // 成功时返回true，失败返回false
    public boolean delete(long id) {
        // 设置删除資料的条件，找出編號的資料
        // 格式为"欄位名稱=資料"
        String where = KEY_ID + "=" + id;

        // 删除指定编号资料并回传刪除是否成功
        return db.delete(TABLE_NAME, where , null) > 0;
    }

    /**
     * The ids are joined into an IN list; for example {3, 5, 9} becomes "_id IN (3, 5, 9)". The
     * method returns true if at least one row was removed.
     */
    public boolean deleteByArray(Integer[] ids) {
        String idsStr = TextUtils.join(", ", ids);

        // 設置刪除資料的條件
        String where = KEY_ID + " IN (" + idsStr + ")";

        // 執行刪除並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    /**
     * This overload builds the same IN list from a List of longs.
     */
    public boolean deleteByArray(List<Long> ids) {
        String idsStr = TextUtils.join(", ", ids);

        // 設置刪除資料的條件
        String where = KEY_ID + " IN (" + idsStr + ")";

        // 執行刪除並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, null) > 0;
    }

    // 讀取一筆資料
    public GMobiTrackingItem get() {
        // Returns the row with the smallest _id, or null when the table is empty.
        GMobiTrackingItem result = null;
        String column = KEY_ID + " asc";
        // SQLiteDatabase.query takes the row limit as a string.
        String limit = String.format("%d", 1);
        Cursor cursor = null;

        // 執行查詢
        try {
            cursor = db.query(
                    TABLE_NAME, null, null, null, null, null, column, limit);

            // 如果找到的話
            if(cursor.moveToNext()) {
                // 讀出資料並轉型
                result = getRecord(cursor);
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // 讀取指定編號的資料
    public GMobiTrackingItem get(long id) {
        // Returns null when no row has the given id.
        GMobiTrackingItem item = null;

        // 設置查詢的詳細條件，找出指定編號的資料
        // 格式為"欄位名稱=資料"
        String where = KEY_ID + "=" + id;
        Cursor cursor = null;

        // 執行查詢
        try {
            cursor = db.query(
                    TABLE_NAME, null, where, null, null, null, null, null);

            // 如果找到的話
            if(cursor.moveToFirst()) {
                // 讀出資料並轉型
                item = getRecord(cursor);
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    // 讀取所有資料
    public List<GMobiTrackingItem> getAll() {
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        List<GMobiTrackingItem> result = new ArrayList<>();
        Cursor cursor = null;

        // 執行查詢
        try {
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

            while(cursor.moveToNext()) {
                // 讀出資料並轉型
                result.add(getRecord(cursor));
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    // 讀取限定筆數與排序的資料
    public List<GMobiTrackingItem> getByLimit(int count) {
        // Returns at most count rows, earliest _id first; for example, a count of 50 gives the
        // limit "50".
        List<GMobiTrackingItem> result = new ArrayList<GMobiTrackingItem>();
        String column = KEY_ID + " asc";
        String limit = String.format("%d", count);
        Cursor cursor = null;

        // 執行查詢
        try {
            cursor = db.query(
                    TABLE_NAME, null, null, null, null, null, column, limit);

            while (cursor.moveToNext()) {
                // 讀出資料並轉型
                result.add(getRecord(cursor));
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // 把Cursor目前的資料包裝為物件
    public GMobiTrackingItem getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        GMobiTrackingItem result = new GMobiTrackingItem();

        // The queries pass null columns, which selects all of them in table order. Index 0 is _id
        // and index 5 is datetime, matching CREATE_TABLE.
        result.setId(cursor.getLong(0));
        result.setSid(cursor.getString(1));
        long tmode = cursor.getLong(2);
        // Only the stored value 1 maps to true.
        result.setTestMode(tmode == 1);
        // Decryption uses the same IV and key that insert and update used.
        String decryptedLog = HidingUtil.decryptAES(IV_AES, KEY_AES, cursor.getString(3));
        result.setLog(decryptedLog);
        String decryptedURL = HidingUtil.decryptAES(IV_AES, KEY_AES, cursor.getString(4));
        result.setUrl(decryptedURL);
        result.setDatetime(cursor.getLong(5));

        // 回傳結果
        return result;
    }

    // 取得資料数量
    public int getCount() {
        // COUNT(*) always yields one row; the 0 default applies only if no row comes back.
        int result = 0;
        Cursor cursor = null;

        // 執行查詢
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

            if(cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
