package com.quasator.upload;

/**
 * Most callbacks run on the upload worker thread. WAITING and the delete of a non-running upload
 * are reported on the thread that called CCVideoUploader.
 */
public interface UploadListenner {
	/**
	 * 上传完成
	 * @param videoId 视屏ID
	 * @param uploadInfo 上传信息
	 */
	void handleFinish(String videoId, UploadInfo uploadInfo);
	/**
	 * 取消上传
	 * @param uploadInfo 上传信息
	 */
	void handleDelete(UploadInfo uploadInfo);
	/**
	 * 处理上传过程中出现的异常
	 * @param exception 异常
	 * @param uploadInfo 上传信息
	 */
	void handleException(Exception exception, UploadInfo uploadInfo);
	/**
	 * 上传状态的改变
	 * @param uploadInfo 上传信息
	 * @param status 上传状态
	 */
	void handleStatus(UploadInfo uploadInfo,int status);
	/**
	 * 上传进度的改变
	 * @param pointer 上传量（已上传）
	 * @param fileLength 上传总量
	 * @param videoId 视屏ID
	 * @param uploadInfo 上传信息
	 */
	void handleProcess(long pointer,long fileLength,String videoId,UploadInfo uploadInfo);
}
