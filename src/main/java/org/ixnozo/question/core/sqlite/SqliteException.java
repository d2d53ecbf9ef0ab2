/*
 * Application exception for SQLite failures; each one carries both a message and the underlying
 * cause, passed straight to ApplicationException.
 */
package org.ixnozo.question.core.sqlite;

import org.ixnozo.question.exception.ApplicationException;

public class SqliteException extends ApplicationException {

    private static final long serialVersionUID = -6881204672547625482L;

    public SqliteException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
