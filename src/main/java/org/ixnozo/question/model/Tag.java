/*
 * Holds a tag's id, text and type; only the text can be read back, while the id and type are only
 * ever set.
 */
package org.ixnozo.question.model;

/**
 * A tag of the user's list; type 0 is a default tag, 1 one the user added.
 */
public class Tag {

	private long id;
	private String text;
	private int type;

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setType(int type) {
		this.type = type;
	}
}
