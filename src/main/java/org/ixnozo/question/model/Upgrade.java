/*
 * Collects what the service reports about a newer release: version fields, a download link, and
 * release notes added one at a time in order. Only the version name, the download URL and the
 * notes are read back; mandatory, version code and publish time are only set.
 */
package org.ixnozo.question.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A newer version published by the service.
 */
public class Upgrade {

	private boolean mandatory;
	private String versionCode;
	private String versionName;
	private long publishTime;
	private String downloadUrl;
	/**
	 * Starts empty, so getReleaseNotes never returns null.
	 */
	private List<String> releaseNotes = new ArrayList<String>();

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void addReleaseNote(String releaseNote) {
		releaseNotes.add(releaseNote);
	}

	public List<String> getReleaseNotes() {
		return releaseNotes;
	}
}
