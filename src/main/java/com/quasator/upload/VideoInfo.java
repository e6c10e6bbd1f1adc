/*
 * Mutable record filled field by field with the server's reply about a video and the local file
 * details needed to continue an upload. Every field starts null, or 0 for range, until its setter
 * runs, and nothing here checks or converts the values.
 */
package com.quasator.upload;

/**
 * spark返回的视频信息，以及续传所需的文件信息
 */
public class VideoInfo {
	private String error;
	private String videoId;
	private String startDate;
	private String servicetype;
	private String priority;
	private String encodetype;
	private String server;
	private String filePath;
	private String fileName;
	/**
	 * The file size is held as text, so a caller parses it before any arithmetic.
	 */
	private String fileByteSize;
	/**
	 * Stored as given; nothing here computes or verifies it.
	 */
	private String md5;
	private String title;
	private String firstOrResume;
	/**
	 * The only numeric field; it reads 0 until setRange is called.
	 */
	private long range;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getServicetype() {
		return servicetype;
	}

	public void setServicetype(String servicetype) {
		this.servicetype = servicetype;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getEncodetype() {
		return encodetype;
	}

	public void setEncodetype(String encodetype) {
		this.encodetype = encodetype;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileByteSize() {
		return fileByteSize;
	}

	public void setFileByteSize(String fileByteSize) {
		this.fileByteSize = fileByteSize;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstOrResume() {
		return firstOrResume;
	}

	public void setFirstOrResume(String firstOrResume) {
		this.firstOrResume = firstOrResume;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}
}
