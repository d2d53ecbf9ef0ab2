/*
 * Every operation goes through execute. It passes the helper's writable database to a callback and
 * turns android.database.SQLException into SqliteException. query, insert, update and delete are
 * thin callbacks over the matching SQLiteDatabase calls; any other runtime exception passes
 * through unchanged.
 */
package org.ixnozo.question.core.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Runs each statement on the helper's writable database; a SQL failure surfaces as SqliteException.
 */
public class SqliteTemplate {

    private SQLiteOpenHelper sqliteOpenHelper;

    public SqliteTemplate(SQLiteOpenHelper sqliteOpenHelper) {
        this.sqliteOpenHelper = sqliteOpenHelper;
    }

    public <T> T execute(SqliteCallback<T> callback) {
        try {
            // Asked for on every call. SQLiteOpenHelper opens the database or reuses the open one,
            // and creates or upgrades it the first time it is used.
            return callback.doInSqlite(sqliteOpenHelper.getWritableDatabase());
        } catch (SQLException e) {
            throw new SqliteException(e.getMessage(), e);
        }
    }

    /**
     * The returned cursor is open and belongs to the caller, who must close it; CursorTemplate's
     * helpers do that.
     */
    public Cursor query(final String sql, final String[] args) {
        return execute(new SqliteCallback<Cursor>() {
            @Override
            public Cursor doInSqlite(SQLiteDatabase db) {
                return db.rawQuery(sql, args);
            }
        });
    }

    public long insert(final String table, final ContentValues values, final String nullColumnHack) {
        return execute(new SqliteCallback<Long>() {
            @Override
            public Long doInSqlite(SQLiteDatabase db) {
                // insertOrThrow raises SQLException instead of returning -1, so a failed insert
                // surfaces as SqliteException. On success the result is the new row id.
                return db.insertOrThrow(table, nullColumnHack, values);
            }
        });
    }

    public int update(final String table, final ContentValues values, final String where, final String[] args) {
        return execute(new SqliteCallback<Integer>() {
            @Override
            public Integer doInSqlite(SQLiteDatabase db) {
                // Returns the number of rows changed; a null where clause changes every row of the
                // table.
                return db.update(table, values, where, args);
            }
        });
    }

    public int delete(final String table, final String where, final String[] args) {
        return execute(new SqliteCallback<Integer>() {
            @Override
            public Integer doInSqlite(SQLiteDatabase db) {
                // Returns the number of rows removed; a null where clause removes every row.
                return db.delete(table, where, args);
            }
        });
    }
}
