/*
 * Stores the failure message for subclasses; getMessage returns null until setMessage is called.
 */
package org.ixnozo.question.ui.validator;

/**
 * A rule that holds the message shown when it fails.
 */
public abstract class BaseRule implements Rule {

	private String message;

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
