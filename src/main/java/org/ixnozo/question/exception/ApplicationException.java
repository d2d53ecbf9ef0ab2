/*
 * Unchecked root of the application's failures. Its four constructors mirror RuntimeException's,
 * so a caller can pass a message, a cause, both or neither.
 */
package org.ixnozo.question.exception;

/**
 * Unchecked base of the application's own failures; its message is what the user is shown.
 */
public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException() {
    }

    public ApplicationException(String detailMessage) {
        super(detailMessage);
    }

    public ApplicationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApplicationException(Throwable throwable) {
        super(throwable);
    }
}
