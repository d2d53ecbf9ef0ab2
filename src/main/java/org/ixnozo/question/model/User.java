/*
 * Plain account bean. serialVersionUID is fixed at 1, so a serialized copy reads back into this
 * class as long as the fields stay compatible. The only derived value is the combined
 * grade-and-class text.
 */
package org.ixnozo.question.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A pupil's account; it travels between the register steps in a Bundle.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Defaults to the moment the object is built, in milliseconds since the epoch; a loaded
	 * account overwrites it through setCreateTime.
	 */
	private long createTime = System.currentTimeMillis();
	private String username;
	private String password;
	private String name;
	private String mobileOfStudent;
	private String mobileOfParent;
	private String serviceCode;
	private Grade grade;
	private String classroom;

	/**
	 * The grade followed by the class, as "初一3班".
	 */
	public String getGradeDescription() {
		// Requires grade to be set, or this throws NullPointerException; trimToEmpty only guards
		// against a null or padded description. classroom is appended as it stands and is not
		// trimmed.
		return StringUtils.trimToEmpty(grade.getDescription()) + classroom + "班";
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobileOfStudent() {
		return mobileOfStudent;
	}

	public void setMobileOfStudent(String mobileOfStudent) {
		this.mobileOfStudent = mobileOfStudent;
	}

	public String getMobileOfParent() {
		return mobileOfParent;
	}

	public void setMobileOfParent(String mobileOfParent) {
		this.mobileOfParent = mobileOfParent;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public String getClassroom() {
		return classroom;
	}

	public void setClassroom(String classroom) {
		this.classroom = classroom;
	}
}
