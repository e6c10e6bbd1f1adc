package com.dorvonia.xwh.haoxue.entity;

/**
 * One row of a class's download list; start and end are the progress in MB as stored, success
 * the download state.
 */
public class DownVideoSecondListEntity {

	private String lessonname;
	private String vid;
	private String start;
	private String end;
	private String success;
	private boolean checked;

	/**
	 * start, end and success stay strings as stored; only checked can change after construction.
	 */
	public DownVideoSecondListEntity(String lessonname, String vid,
			String start, String end, String success, boolean checked) {
		super();
		this.lessonname = lessonname;
		this.vid = vid;
		this.start = start;
		this.end = end;
		this.success = success;
		this.checked = checked;
	}

	public String getLessonname() {
		return lessonname;
	}

	public String getVid() {
		return vid;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public String getSuccess() {
		return success;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
