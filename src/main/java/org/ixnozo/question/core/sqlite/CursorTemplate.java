/*
 * Static helpers that take over a cursor: each one reads rows from it and closes it in a finally
 * block, so callers never close the cursor they pass in, except with each and close set to false.
 */
package org.ixnozo.question.core.sqlite;

import android.database.Cursor;

import org.ixnozo.question.core.lang.Closure;
import org.ixnozo.question.core.lang.Transformer;

/**
 * Walks cursors and closes them when done.
 */
public class CursorTemplate {

    /**
     * Only checks for a first row without reading it; the cursor is closed on both outcomes.
     */
    public static boolean exist(Cursor cursor) {
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static void each(Cursor cursor, Closure<Cursor> closure) {
        each(cursor, closure, true);
    }

    /**
     * Runs the closure on every row until it vetoes; with close false the cursor stays open, for
     * an adapter.
     */
    public static void each(Cursor cursor, Closure<Cursor> closure, boolean close) {
        try {
            // Starting from the position before the first row, moveToNext visits every row in
            // order.
            while (cursor.moveToNext()) {
                // If the closure throws VetoException, the loop stops at once and the catch below
                // ends the call normally.
                closure.execute(cursor);
            }
        } catch (Closure.VetoException e) {
            // the closure asked to stop
        } finally {
            if (close) {
                cursor.close();
            }
        }
    }

    /**
     * The first row transformed, or null when there is none.
     */
    public static <T> T one(Cursor cursor, Transformer<Cursor, T> transformer) {
        try {
            return cursor.moveToFirst() ? transformer.transform(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
