package com.telrelia.mtcbd.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationRepository {

    private static final String TAG = "NotificationRepository";

    private static final String DB_NAME = "notifications.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_NOTIFICATIONS = "notifications";

    private static final String COL_ID = "id";
    private static final String COL_TITLE = "title";
    private static final String COL_MESSAGE = "message";
    private static final String COL_URL = "url";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_READ = "is_read";

    /** Single shared instance. */
    private static NotificationRepository INSTANCE;

    private final SQLiteOpenHelper helper;
    private final Context appContext;

    private NotificationRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.helper = new NotificationDbHelper(appContext);
    }

    public static synchronized NotificationRepository getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NotificationRepository(context);
        }
        return INSTANCE;
    }

    // ------------------------------------------------------------------
    // Write operations
    // Each operation broadcasts the updated unread count
    // ------------------------------------------------------------------

    public long insertNotification(NotificationRecord record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_TITLE, record.title);
        values.put(COL_MESSAGE, record.message);
        values.put(COL_URL, record.url);
        values.put(COL_TIMESTAMP, record.timestamp);
        values.put(COL_READ, record.isRead ? 1 : 0);

        long id = db.insert(TABLE_NOTIFICATIONS, null, values);
        trimIfNeeded(db);
        dispatchCountUpdate(db);
        return id;
    }

    public void markAllAsRead() {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_READ, 1);
        db.update(TABLE_NOTIFICATIONS, values, COL_READ + " = 0", null);
        dispatchCountUpdate(db);
    }

    public void markAsRead(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_READ, 1);
        db.update(TABLE_NOTIFICATIONS, values, COL_ID + " = ?",
                new String[]{String.valueOf(id)});
        dispatchCountUpdate(db);
    }

    public void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NOTIFICATIONS, null, null);
        dispatchCountUpdate(db);
    }

    /** Delete a single notification by id */
    public void deleteNotification(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NOTIFICATIONS, COL_ID + " = ?", new String[]{String.valueOf(id)});
        dispatchCountUpdate(db);
    }

    // ------------------------------------------------------------------
    // Read operations
    // ------------------------------------------------------------------

    public List<NotificationRecord> getAllNotifications() {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<NotificationRecord> results = new ArrayList<>();

        try (Cursor c = db.query(TABLE_NOTIFICATIONS, null, null, null, null, null,
                COL_TIMESTAMP + " DESC")) {
            while (c.moveToNext()) {
                NotificationRecord record = new NotificationRecord();
                record.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
                record.title = c.getString(c.getColumnIndexOrThrow(COL_TITLE));
                record.message = c.getString(c.getColumnIndexOrThrow(COL_MESSAGE));
                record.url = c.getString(c.getColumnIndexOrThrow(COL_URL));
                record.timestamp = c.getLong(c.getColumnIndexOrThrow(COL_TIMESTAMP));
                record.isRead = c.getInt(c.getColumnIndexOrThrow(COL_READ)) == 1;
                results.add(record);
            }
        }

        return results;
    }

    public int getUnreadCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(" + COL_ID + ") FROM " + TABLE_NOTIFICATIONS
                        + " WHERE " + COL_READ + " = 0", null)) {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /** Keep only the latest 30 notifications */
    private void trimIfNeeded(SQLiteDatabase db) {
        long count = 0;
        try (Cursor c = db.rawQuery("SELECT COUNT(" + COL_ID + ") FROM " + TABLE_NOTIFICATIONS, null)) {
            if (c.moveToFirst()) {
                count = c.getLong(0);
            }
        }
        if (count > 30) {
            long remove = count - 30;
            db.execSQL("DELETE FROM " + TABLE_NOTIFICATIONS +
                    " WHERE " + COL_ID + " IN (SELECT " + COL_ID + " FROM " + TABLE_NOTIFICATIONS +
                    " ORDER BY " + COL_ID + " ASC LIMIT " + remove + ")");
        }
    }

    /** Broadcast the updated unread count. */
    private void dispatchCountUpdate(SQLiteDatabase db) {
        int unreadCount = 0;
        try (Cursor c = db.rawQuery(
                "SELECT COUNT(" + COL_ID + ") FROM " + TABLE_NOTIFICATIONS + " WHERE " + COL_READ + " = 0",
                null)) {
            if (c.moveToFirst()) {
                unreadCount = c.getInt(0);
            }
        }
        appContext.sendBroadcast(
                new Intent("com.telrelia.mtcbd.ACTION_NOTIFICATION_COUNT_CHANGED")
                        .putExtra("extra_notification_count", unreadCount));
    }

    // ------------------------------------------------------------------
    // Database helper
    // ------------------------------------------------------------------

    private static class NotificationDbHelper extends SQLiteOpenHelper {
        NotificationDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATIONS + " (" +
                    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_TITLE + " TEXT," +
                    COL_MESSAGE + " TEXT," +
                    COL_URL + " TEXT," +
                    COL_TIMESTAMP + " INTEGER," +
                    COL_READ + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
            onCreate(db);
        }
    }

    // ------------------------------------------------------------------
    // Data transfer object
    // ------------------------------------------------------------------

    public static class NotificationRecord {
        public long id;
        public String title;
        public String message;
        public String url;
        public long timestamp;
        public boolean isRead;
    }
}
