/*
 * Plain holder of the installed version's code, name and description; the code is only set, while
 * the name and description are read back.
 */
package org.ixnozo.question.model;

/**
 * The installed version: code and name from the package, with a description of it.
 */
public class Version {

	private String code;
	private String name;
	private String description;

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
