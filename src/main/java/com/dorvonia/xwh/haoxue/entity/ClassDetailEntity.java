/*
 * Mutable holder for one lesson and the class it belongs to: the constructor fills all twelve
 * fields in the declared order, and each field has a plain getter and setter with no checks,
 * conversion or copying.
 */
package com.dorvonia.xwh.haoxue.entity;

public class ClassDetailEntity {

	private String lessionsid;
	private String lessionstitle;
	/**
	 * Kept as a String and never parsed here, so whatever format the source supplies passes
	 * through unchanged.
	 */
	private String timelength;
	private String teachername;
	private String fileurl;
	private String downloadurl;
	private String classtitle;
	private String jyfileurl;
	private String classid;
	private String classimg;
	/**
	 * Primitive int, so unlike the String fields it can never be null.
	 */
	private int classnum;
	/**
	 * Exposed through isPredown and setPredown, following the boolean accessor pattern.
	 */
	private boolean predown;

	/**
	 * Ten of the twelve parameters are Strings, so swapping two of them still compiles and
	 * silently stores values in the wrong fields; callers must match this order exactly.
	 */
	public ClassDetailEntity(String lessionsid, String lessionstitle,
			String timelength, String teachername, String fileurl,
			String downloadurl, String classtitle, String jyfileurl,
			String classid, String classimg, int classnum, boolean predown) {
		this.lessionsid = lessionsid;
		this.lessionstitle = lessionstitle;
		this.timelength = timelength;
		this.teachername = teachername;
		this.fileurl = fileurl;
		this.downloadurl = downloadurl;
		this.classtitle = classtitle;
		this.jyfileurl = jyfileurl;
		this.classid = classid;
		this.classimg = classimg;
		this.classnum = classnum;
		this.predown = predown;
	}

	public String getLessionsid() {
		return lessionsid;
	}

	/**
	 * Setters accept any value including null, so the getters may return null for any String
	 * field.
	 */
	public void setLessionsid(String lessionsid) {
		this.lessionsid = lessionsid;
	}

	public String getLessionstitle() {
		return lessionstitle;
	}

	public void setLessionstitle(String lessionstitle) {
		this.lessionstitle = lessionstitle;
	}

	public String getTimelength() {
		return timelength;
	}

	public void setTimelength(String timelength) {
		this.timelength = timelength;
	}

	public String getTeachername() {
		return teachername;
	}

	public void setTeachername(String teachername) {
		this.teachername = teachername;
	}

	public String getFileurl() {
		return fileurl;
	}

	public void setFileurl(String fileurl) {
		this.fileurl = fileurl;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	public String getClasstitle() {
		return classtitle;
	}

	public void setClasstitle(String classtitle) {
		this.classtitle = classtitle;
	}

	public String getJyfileurl() {
		return jyfileurl;
	}

	public void setJyfileurl(String jyfileurl) {
		this.jyfileurl = jyfileurl;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassimg() {
		return classimg;
	}

	public void setClassimg(String classimg) {
		this.classimg = classimg;
	}

	public int getClassnum() {
		return classnum;
	}

	public void setClassnum(int classnum) {
		this.classnum = classnum;
	}

	public boolean isPredown() {
		return predown;
	}

	public void setPredown(boolean predown) {
		this.predown = predown;
	}

}
