/*
 * Callback handed an Apache HttpClient to run requests with; it may throw any exception.
 */
package org.ixnozo.question.core.http;

import org.apache.http.client.HttpClient;

public interface HttpCallback {
    void call(HttpClient client) throws Exception;
}
