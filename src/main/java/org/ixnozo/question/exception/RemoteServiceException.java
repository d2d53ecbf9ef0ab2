/*
 * Marks remote-service failures as a subtype of ApplicationException, so handlers of the base type
 * catch them too. HttpTemplate wraps every non-application failure into one, with the original as
 * cause.
 */
package org.ixnozo.question.exception;

/**
 * A failure while talking to the remote service.
 */
public class RemoteServiceException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public RemoteServiceException() {
    }

    public RemoteServiceException(String detailMessage) {
        super(detailMessage);
    }

    public RemoteServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RemoteServiceException(Throwable throwable) {
        super(throwable);
    }
}
