/*
 * Closes a cursor at most once and never lets the close throw, which suits finally blocks.
 */
package com.torneren.V3.util.common;

import android.database.Cursor;

public class CursorUtil {

    public static void closeQuietly(Cursor cursor) {
        // Null and already closed cursors are left alone, and errors from close are ignored.
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
