/*
 * Holds one lesson's download record as plain values: two flags that callers may change, and ten
 * string columns fixed at construction, since only the flags have setters. inList and select are
 * independent booleans, so the code reading this entity decides for itself how a lesson that is
 * both in the list and selected is treated.
 */
package com.dorvonia.xwh.haoxue.entity;

/**
 * One lesson of the download grid, or one offline_class_new row: whether it is already in the
 * download list, whether it is selected, and the columns it is stored with.
 */
public class DownGridViewEntity {

	private boolean inList;
	private boolean select;
	private String vid;
	private String uid;
	private String userid;
	private String lesson;
	private String title;
	private String success;
	private String start;
	private String end;
	private String classid;
	private String expired;

	/**
	 * Ten String parameters follow the two flags in a fixed order, so passing two of them swapped
	 * still compiles; callers must keep the order vid, uid, userid, lesson, title, success, start,
	 * end, classid, expired.
	 */
	public DownGridViewEntity(boolean inList, boolean select, String vid,
			String uid, String userid, String lesson, String title,
			String success, String start, String end, String classid,
			String expired) {
		super();
		this.inList = inList;
		this.select = select;
		this.vid = vid;
		this.uid = uid;
		this.userid = userid;
		this.lesson = lesson;
		this.title = title;
		this.success = success;
		this.start = start;
		this.end = end;
		this.classid = classid;
		this.expired = expired;
	}

	public boolean isInList() {
		return inList;
	}

	public void setInList(boolean inList) {
		this.inList = inList;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public String getVid() {
		return vid;
	}

	public String getUid() {
		return uid;
	}

	public String getUserid() {
		return userid;
	}

	public String getLesson() {
		return lesson;
	}

	public String getTitle() {
		return title;
	}

	public String getSuccess() {
		return success;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public String getClassid() {
		return classid;
	}

	public String getExpired() {
		return expired;
	}

}
