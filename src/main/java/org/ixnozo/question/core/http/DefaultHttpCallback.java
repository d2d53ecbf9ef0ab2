package org.ixnozo.question.core.http;

/**
 * Base of the callbacks HttpManagerImpl runs through HttpTemplate.
 */
public abstract class DefaultHttpCallback implements HttpCallback {
}
