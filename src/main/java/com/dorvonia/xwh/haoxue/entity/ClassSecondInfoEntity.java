/*
 * Mutable holder for a shorter class summary: four String fields and an int classpresent, set by
 * the constructor and exposed through plain getters and setters.
 */
package com.dorvonia.xwh.haoxue.entity;

public class ClassSecondInfoEntity {

	private String classid;
	private String classtitle;
	private String timelength;
	private String teacher;
	/**
	 * An int rather than the String used by ClassFirstInfoEntity, so it cannot be null.
	 */
	private int classpresent;

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClasstitle() {
		return classtitle;
	}

	public void setClasstitle(String classtitle) {
		this.classtitle = classtitle;
	}

	public String getTimelength() {
		return timelength;
	}

	public void setTimelength(String timelength) {
		this.timelength = timelength;
	}

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public int getClasspresent() {
		return classpresent;
	}

	public void setClasspresent(int classpresent) {
		this.classpresent = classpresent;
	}

	/**
	 * Declared after the accessors; it is the only constructor, so every instance gets all five
	 * values up front.
	 */
	public ClassSecondInfoEntity(String classid, String classtitle,
			String timelength, String teacher, int classpresent) {
		super();
		
		this.classid=classid;
		this.classtitle=classtitle;
		this.timelength=timelength;
		this.teacher=teacher;
		this.classpresent=classpresent;
	}

}
