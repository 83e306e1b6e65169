/*
 * Holds the last OBD check in its own SQLite database. insertAll swaps in a new set of rows in one
 * transaction, and the readers select by subsystem id. Row order follows the autoincrement _id,
 * which is the order of the list given to insertAll. The private query helper maps COLUMNS by
 * position onto OBDCheckResult.
 */
package com.torneren.V3.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torneren.V3.model.OBDCheckResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the last OBD check (table obd_result), one per checked item.
 */
public class OBDResultDao {
    private static final String DB_NAME = "obd_result.db";
    private static final String TABLE = "obd_result";
    /**
     * query reads these by index 0 to 7, so the order here must match the getter calls there.
     */
    private static final String[] COLUMNS = {"code", "mean", "value", "sub_system", "range", "bg_id", "support", "error"};

    private final SQLiteOpenHelper helper;

    public OBDResultDao(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, mean TEXT,"
                        + " value TEXT, sub_system INTEGER, range TEXT, bg_id INTEGER, support INTEGER, error INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public int getResultCount() {
        // Counts the rows of every subsystem; an empty table gives 0.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The subsystem's worst row (an out-of-range one first), or null. */
    public OBDCheckResult findBySubSystem(int subSystem) {
        // Highest error first, with the earliest row winning among equals. Example: rows with
        // errors 0, 1, 1 return the first row with error 1.
        List<OBDCheckResult> rows = query(subSystem, "error DESC, _id", "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The subsystem's rows in check order. */
    public List<OBDCheckResult> findAllBySubSystem(int subSystem) {
        // Gives an empty list when the subsystem has no rows.
        return query(subSystem, "_id", null);
    }

    /** -1 no rows, 0 all in range, otherwise how many are out of range. */
    public int getSubSystemError(int subSystem) {
        // The count tells a missing subsystem apart from one whose errors add up to 0. The result
        // is the sum of the error column: errors 0, 1, 1 give 2.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*), SUM(error) FROM " + TABLE
                + " WHERE sub_system = ?", new String[]{String.valueOf(subSystem)});
        try {
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
                return -1;
            }
            return cursor.getInt(1);
        } finally {
            cursor.close();
        }
    }

    /** Replaces the previous check's rows; null keeps them. */
    public void insertAll(List<OBDCheckResult> results) {
        // An empty list is different from null: it deletes every row.
        if (results == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The old rows are deleted inside the same transaction, so a failure part way through
            // keeps the previous check.
            db.delete(TABLE, null, null);
            for (OBDCheckResult r : results) {
                ContentValues values = new ContentValues();
                values.put("code", r.getCode());
                values.put("mean", r.getMean());
                values.put("value", r.getValue());
                values.put("sub_system", r.getSubSystem());
                values.put("range", r.getRange());
                values.put("bg_id", r.getBgID());
                values.put("support", r.getSupport());
                values.put("error", r.getError());
                // Each insert gets the next _id, so list order becomes check order.
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<OBDCheckResult> query(int subSystem, String orderBy, String limit) {
        List<OBDCheckResult> rows = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, "sub_system = ?",
                new String[]{String.valueOf(subSystem)}, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // The first three columns go to the constructor and the rest to setters.
                OBDCheckResult r = new OBDCheckResult(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                r.setSubSystem(cursor.getInt(3));
                r.setRange(cursor.getString(4));
                r.setBgID(cursor.getInt(5));
                r.setSupport(cursor.getInt(6));
                r.setError(cursor.getInt(7));
                rows.add(r);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
