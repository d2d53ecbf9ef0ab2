/*
 * Groups messages under one date string in the order they are added. getMessages returns the live
 * list, so changes made through it show in the bundle.
 */
package org.ixnozo.question.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages received on one day, as "yyyy-MM-dd".
 */
public class MessageBundle {

	private String date;
	private List<Message> messages = new ArrayList<Message>();

	public MessageBundle(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}
}
