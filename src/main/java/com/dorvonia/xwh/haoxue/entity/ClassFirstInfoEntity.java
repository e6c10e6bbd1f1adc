/*
 * Mutable holder for eight String fields describing a class, all set by the constructor in
 * declared order, each with a plain getter and setter that neither checks nor converts values.
 */
package com.dorvonia.xwh.haoxue.entity;

public class ClassFirstInfoEntity {

	private String oid;
	private String classid;
	private String classtitle;
	private String timelength;
	private String learning;
	/**
	 * A String here but an int in ClassSecondInfoEntity, so moving the value between the two needs
	 * an explicit parse.
	 */
	private String classpresent;
	private String teacher;
	private String classintro;

	/**
	 * With eight String parameters, argument order is the only thing tying a value to its field;
	 * the explicit super call only runs Object's constructor.
	 */
	public ClassFirstInfoEntity(String oid, String classid, String classtitle,
			String timelength, String learning, String classpresent,
			String teacher, String classintro) {
		super();
		this.oid = oid;
		this.classid = classid;
		this.classtitle = classtitle;
		this.timelength = timelength;
		this.learning = learning;
		this.classpresent = classpresent;
		this.teacher = teacher;
		this.classintro = classintro;
	}

	/**
	 * No setter validates, so null or empty values pass through unchanged.
	 */
	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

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

	public String getLearning() {
		return learning;
	}

	public void setLearning(String learning) {
		this.learning = learning;
	}

	public String getClasspresent() {
		return classpresent;
	}

	public void setClasspresent(String classpresent) {
		this.classpresent = classpresent;
	}

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getClassintro() {
		return classintro;
	}

	public void setClassintro(String classintro) {
		this.classintro = classintro;
	}

}
