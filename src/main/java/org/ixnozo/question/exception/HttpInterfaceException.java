/*
 * Remote-service error for HTTP interface calls, built from a status code with message, a message
 * with cause, or just a cause.
 */
package org.ixnozo.question.exception;

public class HttpInterfaceException extends RemoteServiceException {

    public HttpInterfaceException() {
    }

    public HttpInterfaceException(int responseCode, String errorMessage) {
        // No space follows the prefix, so code 500 with "oops" gives "HTTP CODE500,oops".
        super("HTTP CODE" + responseCode + "," + errorMessage);
    }

    public HttpInterfaceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpInterfaceException(Throwable throwable) {
        super(throwable);
    }
}
