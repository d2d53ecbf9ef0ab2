/*
 * Unit of work run against an open SQLiteDatabase that returns a result of type T.
 */
package org.ixnozo.question.core.sqlite;

import android.database.sqlite.SQLiteDatabase;

public interface SqliteCallback<T> {
    T doInSqlite(SQLiteDatabase db);
}
