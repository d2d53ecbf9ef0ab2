/*
 * Fixed list of grade levels, each carrying a display description read through getDescription.
 */
package org.ixnozo.question.model;

public enum Grade {
	
	C1("初一"),C2("初二"),C3("初三"),G1("高一"),G2("高二"),G3("高三")
	;

	private Grade(String description) {
		this.description = description;
	}
	private String description;
	
	public String getDescription() {
		return description;
	}
}
