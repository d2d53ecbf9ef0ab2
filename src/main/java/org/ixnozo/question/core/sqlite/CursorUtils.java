/*
 * Reads typed values from the current row of an Android Cursor by column name. When the cursor has
 * no such column it returns a fixed default instead of throwing. Numbers fall back to 0 and
 * booleans to false.
 */
package org.ixnozo.question.core.sqlite;

import android.database.Cursor;

public class CursorUtils {

    public static String getString(Cursor cursor, String colName) {
        // A missing column gives an empty string, not null; both index lookups here use
        // getColumnIndex rather than the throwing variant.
        return (cursor.getColumnIndex(colName) < 0) ? "" : cursor.getString(cursor.getColumnIndex(colName));
    }

    public static int getInt(Cursor cursor, String colName) {
        return (cursor.getColumnIndex(colName) < 0) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow(colName));
    }

    public static long getLong(Cursor cursor, String colName) {
        return (cursor.getColumnIndex(colName) < 0) ? 0 : cursor.getLong(cursor.getColumnIndexOrThrow(colName));
    }

    public static boolean getBoolean(Cursor cursor, String colName) {
        // The column is read as an integer and only values above zero count as true, so 1 or 2
        // give true while 0 or -1 give false.
        return (cursor.getColumnIndex(colName) < 0) ? false : (cursor.getInt(cursor.getColumnIndexOrThrow(colName)) > 0);
    }

    public static float getFloat(Cursor cursor, String colName) {
        return (cursor.getColumnIndex(colName) < 0) ? 0 : cursor.getFloat(cursor.getColumnIndexOrThrow(colName));
    }

    public static double getDouble(Cursor cursor, String colName) {
        return (cursor.getColumnIndex(colName) < 0) ? 0 : cursor.getDouble(cursor.getColumnIndexOrThrow(colName));
    }

    public static byte[] getBlob(Cursor cursor, String colName) {
        // A missing column gives null, so callers must check the returned array before using it.
        return (cursor.getColumnIndex(colName) < 0) ? null : cursor.getBlob(cursor.getColumnIndexOrThrow(colName));
    }
}
