/*
 * Receives each rule's pass or fail result together with that rule's message.
 */
package org.ixnozo.question.ui.validator;

public interface ValidationListener {

    public void onValidation(boolean result, String message);

}
