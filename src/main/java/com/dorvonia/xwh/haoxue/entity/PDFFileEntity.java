package com.dorvonia.xwh.haoxue.entity;

/**
 * One handout: its title and the address it is downloaded from.
 */
public class PDFFileEntity {

	private String title;
	private String downUrl;

	/**
	 * Both values are fixed at construction; there are no setters.
	 */
	public PDFFileEntity(String title, String downUrl) {
		super();
		this.title = title;
		this.downUrl = downUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDownUrl() {
		return downUrl;
	}

}
