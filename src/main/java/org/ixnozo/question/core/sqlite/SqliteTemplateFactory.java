/*
 * Supplies the SqliteTemplate that database code should use.
 */
package org.ixnozo.question.core.sqlite;

public interface SqliteTemplateFactory {
    SqliteTemplate getSqliteTemplate();
}
