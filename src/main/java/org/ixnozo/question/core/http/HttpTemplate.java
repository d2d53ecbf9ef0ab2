/*
 * Wraps one HTTP exchange: the callback is given the template's client, failures are sorted into
 * the application's exception types, and the client's connections are released in every case.
 */
package org.ixnozo.question.core.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.ixnozo.question.exception.ApplicationException;
import org.ixnozo.question.exception.RemoteServiceException;

/**
 * Runs one callback on a fresh HttpClient. An ApplicationException from the callback passes
 * unchanged; any other failure becomes a RemoteServiceException with it as the cause.
 */
public class HttpTemplate {

    private HttpClient httpClient = new DefaultHttpClient();

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void execute(HttpCallback callback) {
        try {
            callback.call(httpClient);
        } catch (ApplicationException e) {
            // Caught before the general Exception branch, so the application's own failures keep
            // their type and message and are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RemoteServiceException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike. The client is built once per template and
            // never recreated after this shutdown, so one template serves one execute.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
