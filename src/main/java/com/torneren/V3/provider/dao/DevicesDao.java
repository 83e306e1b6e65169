/*
 * Stores the device list in its own SQLite database, through a helper built per DAO instance with
 * the application context. saveAll swaps in the whole list inside one transaction and numbers the
 * rows by list position, and queryAll reads them back in that order. exists checks for one id.
 */
package com.torneren.V3.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torneren.V3.model.DeviceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashcams the server reported for the user, kept on the phone (table devices).
 */
public class DevicesDao {
    private static final String DB_NAME = "devices.db";
    private static final String TABLE = "devices";

    private final SQLiteOpenHelper helper;

    public DevicesDao(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // device_id is the primary key, so there is one row per device, and pos keeps the
                // list order.
                db.execSQL("CREATE TABLE " + TABLE + " (device_id INTEGER PRIMARY KEY, mark TEXT, pos INTEGER)");
            }

            // The schema is version 1 and the upgrade step changes nothing, so existing tables
            // keep their columns.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The stored devices in the order the server sent them. */
    public List<DeviceEntity> queryAll() {
        List<DeviceEntity> devices = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"device_id", "mark"},
                null, null, null, null, "pos");
        try {
            while (cursor.moveToNext()) {
                DeviceEntity device = new DeviceEntity();
                device.setDevice_id(cursor.getInt(0));
                device.setMark(cursor.getString(1));
                devices.add(device);
            }
        } finally {
            cursor.close();
        }
        return devices;
    }

    public boolean exists(int deviceId) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"device_id"},
                "device_id = ?", new String[]{String.valueOf(deviceId)}, null, null, null);
        try {
            // True when a row with this id exists.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Replaces the stored list with devices. */
    public void saveAll(List<DeviceEntity> devices) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction: if an insert throws,
            // endTransaction rolls back and the old list stays.
            db.delete(TABLE, null, null);
            int pos = 0;
            for (DeviceEntity device : devices) {
                ContentValues values = new ContentValues();
                values.put("device_id", device.getDevice_id());
                values.put("mark", device.getMark());
                values.put("pos", pos++);
                // A duplicate id replaces the earlier row. Example: ids 7, 3, 7 leave 3 at pos 1
                // and 7 at pos 2, so queryAll returns 3, 7. An empty list leaves the table empty.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
