/*
 * Builds one SqliteTemplate over the given open helper and returns that same instance on every
 * call, so all callers share one helper.
 */
package org.ixnozo.question.core.sqlite;

import android.database.sqlite.SQLiteOpenHelper;

public class DefaultSqliteTemplateFactory implements SqliteTemplateFactory {

    private SqliteTemplate sqliteTemplate;

    public DefaultSqliteTemplateFactory(SQLiteOpenHelper sqliteOpenHelper) {
        this.sqliteTemplate = new SqliteTemplate(sqliteOpenHelper);
    }

    @Override
    public SqliteTemplate getSqliteTemplate() {
        return sqliteTemplate;
    }
}
