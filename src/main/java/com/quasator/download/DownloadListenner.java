package com.quasator.download;

/**
 * Download callbacks; every method carries the vid, so one listener can serve several downloads.
 */
public interface DownloadListenner {
	/**
	 * 下载完成
	 * @param vid 视频ID
	 */
	void handleFinish(String vid);
	/**
	 * 处理下载过程中出现的异常
	 * @param exception 异常
	 * @param vid 视频ID
	 */
	void handleException(Exception exception, String vid);
	/**
	 * 下载状态的改变
	 * @param vid 视频ID
	 * @param status 下载状态
	 */
	void handleStatus(String vid, int status);
	/**
	 * 下载进度的改变
	 * @param start 已下载的字节数
	 * @param end 文件总字节数
	 * @param vid 视频ID
	 */
	void handleProcess(long start, long end, String vid);
	/**
	 * 下载已删除
	 * @param vid 视频ID
	 */
	void handleDelete(String vid);
}
