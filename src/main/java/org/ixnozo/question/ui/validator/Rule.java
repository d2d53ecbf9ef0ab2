/*
 * One check: match() reports pass or fail, and getMessage() gives the text listeners show for it.
 */
package org.ixnozo.question.ui.validator;

public interface Rule {

	public boolean match();
	
	public String getMessage();
	
}
