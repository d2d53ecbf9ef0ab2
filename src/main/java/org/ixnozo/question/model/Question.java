/*
 * Plain bean for a question record plus tag handling. tags is one delimited string; each tag
 * method splits it into a fresh list, changes that list and joins it back. status starts at
 * NOT_UPLOAD and createTime at the moment of construction.
 */
package org.ixnozo.question.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A photographed question. Tags are kept as one "|"-separated string, as "概念模糊|粗心大意".
 */
public class Question {

	public enum Status {
		NOT_UPLOAD, UPLOAD_SUCCESS, UPLOAD_FAILED
	}

	private long id;
	private long createTime = System.currentTimeMillis();
	private long userId;
	private String title;
	private String mimeType;
	private String remark;
	private Status status = Status.NOT_UPLOAD;
	private int difficulty;
	private String tags;
	private String serverId;
	private boolean markAsDelete;
	private String photoId;
	private String category;

	/**
	 * Only UPLOAD_SUCCESS counts; NOT_UPLOAD and UPLOAD_FAILED both read as not uploaded.
	 */
	public boolean isUploaded() {
		return status == Status.UPLOAD_SUCCESS;
	}

	private List<String> getTagList() {
		// trimToEmpty turns a null tags into an empty string, which splits to no elements.
		// StringUtils.split also drops empty pieces, so "a||b" gives [a, b]. The result is copied
		// into an ArrayList because the list from Arrays.asList is fixed-size and cannot add or
		// remove.
		return new ArrayList<String>(Arrays.asList(StringUtils.split(StringUtils.trimToEmpty(tags), "|")));
	}

	public boolean containsTag(String tag) {
		return getTagList().contains(tag);
	}

	public void toggleTag(String tag) {
		List<String> tagList = getTagList();
		// remove returns false when the tag is absent, so one call both drops a present tag and
		// appends a missing one: with tags "a|b", toggling "b" leaves "a", and toggling "c" gives
		// "a|b|c".
		if (!tagList.remove(tag)) {
			tagList.add(tag);
		}
		// An emptied list joins to an empty string, not to null.
		tags = StringUtils.join(tagList, "|");
	}

	public void removeTag(String tag) {
		List<String> tagList = getTagList();
		// List.remove(Object) drops only the first match, so a tag stored twice keeps its other
		// copy.
		tagList.remove(tag);
		tags = StringUtils.join(tagList, "|");
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public boolean isMarkAsDelete() {
		return markAsDelete;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
