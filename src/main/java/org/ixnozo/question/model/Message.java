/*
 * Holds one message for a user as a plain bean: getters and setters only, no behavior.
 */
package org.ixnozo.question.model;

public class Message {

	private long id;
	/**
	 * Defaults to the moment the object is built, in milliseconds since the epoch; a loaded record
	 * overwrites it through setCreateTime.
	 */
	private long createTime = System.currentTimeMillis();
	private long userId;
	private String content;
	private long receivedDate;
	/**
	 * False until set, so a newly built message starts unread.
	 */
	private boolean read;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(long receivedDate) {
		this.receivedDate = receivedDate;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
