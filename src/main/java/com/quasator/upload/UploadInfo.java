/*
 * Immutable bundle of an upload's owner, key, descriptive text, local file path and notification
 * address, all set in the constructor and only read back through getters. The seven parameters are
 * all Strings, so callers must keep their order; no value is checked for null.
 */
package com.quasator.upload;

/**
 * 上传文件的基本信息
 */
public class UploadInfo {
	private String userId;
	private String apiKey;
	private String title;
	private String description;
	private String tag;
	private String path;
	private String notifyUrl;

	public UploadInfo(String userId, String apiKey, String title, String description,
			String tag, String path, String notifyUrl) {
		this.userId = userId;
		this.apiKey = apiKey;
		this.title = title;
		this.description = description;
		this.tag = tag;
		this.path = path;
		this.notifyUrl = notifyUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTag() {
		return tag;
	}

	public String getPath() {
		return path;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}
}
