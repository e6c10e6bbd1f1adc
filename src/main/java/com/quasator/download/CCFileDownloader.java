/*
 * Tracks one video download's state and hands the transfer to an HttpDownloader that runs on a
 * shared thread pool. The constructor builds the source URL and picks INIT or PAUSE by whether the
 * file exists. The public methods move the state and start, stop or cancel the worker, and the
 * worker writes state back through setStatus.
 */
package com.quasator.download;

import com.quasator.player.CCVideoPlayHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @description 下载一个文件
 */
public class CCFileDownloader {
	public static final int STATUS_WAITING = 4;
	public static final int STATUS_INIT = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_DONE = 3;
	private URL url;
	private File file;
	private Runnable runnable;
	private HttpDownloader httpDownloader;
	private DownloadListenner downloadListenner;
	private volatile int status;
	private String vid;
	public static final String NET_EXCEPTION = "网络错误";
	public static final String FILE_WRITE_FAILED = "文件写入失败";
	public static final String FILE_CLOSE_FAILED = "文件关闭错误";
	public static final String FILE_CREATE_FAILED = "建立文件失败";

	public CCFileDownloader(String userId, String videoId, File file,
			DownloadListenner downloadListenner, int shdtype) {
		if (!file.exists()) {
			status = STATUS_INIT;
		} else {
			status = STATUS_PAUSE;
		}
		try {
			url = new URL(getCCURI(userId, videoId, shdtype));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.file = file;
		this.vid = videoId;
		this.downloadListenner = downloadListenner;
		httpDownloader = new HttpDownloader(url, file, downloadListenner, videoId);
		httpDownloader.setCcFileDownloader(this);
	}
	
	// 默认是手机标清
	public CCFileDownloader(String userId, String videoId, File file,DownloadListenner downloadListenner) {
		this(userId, videoId, file, downloadListenner, CCVideoPlayHelper.DEFINITION_PHONE);
	}

	/**
	 * Takes the current file length: for a 1026-byte file the run resumes from data offset 1024.
	 * It returns the resulting status, usually WAITING, or DOWNLOADING if the worker has already
	 * started.
	 */
	public int beginDownload(long start) {
		// 文件不存在时从头开始下载
		if (!file.exists()) {
			status = STATUS_INIT;
			start = 0;
		} else {
			// start is the file's length, which counts the 2 bytes written before the data
			start = Math.max(0, start - 2);
		}

		// Returns without queuing when a run is already active, queued or finished, so only INIT
		// and PAUSE go on.
		if (status == STATUS_DOWNLOADING || status == STATUS_DONE
				|| status == STATUS_WAITING) {
			return status;
		}
		status = STATUS_WAITING;
		downloadListenner.handleStatus(vid, STATUS_WAITING);
		// A new instance for each run resets its end, stop and delete fields, so the length probe
		// runs again and an earlier pause no longer applies.
		httpDownloader = new HttpDownloader(url, file, downloadListenner, vid);
		httpDownloader.setCcFileDownloader(this);
		start(start);
		return status;
	}
	
	public int pauseDownload() {
		// Only an active transfer can pause; any other state is returned unchanged.
		if (status != STATUS_DOWNLOADING) {
			return status;
		} else {
			status = STATUS_PAUSE;
			// The worker checks the stop flag after its current read, so the chunk in flight is
			// not written and the file length still matches the resume point.
			httpDownloader.pause();
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			return status;
		}
	}
	
	/**
	 * For DOWNLOADING, handleDelete is left to the worker, which calls it once its read loop
	 * exits; every other branch calls it here.
	 */
	public int deleteDownload() {
		if(status == STATUS_INIT){
			downloadListenner.handleDelete(vid);
		}else if(status == STATUS_WAITING){
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			downloadListenner.handleDelete(vid);
			status = STATUS_INIT;
		}else if(status == STATUS_DOWNLOADING){
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			httpDownloader.setDelete(true);
			httpDownloader.pause();
			status = STATUS_INIT;
		}else{
			downloadListenner.handleDelete(vid);
			status = STATUS_INIT;
		}
		return status;
	}

	/**
	 * Sets the resume offset and clears stop before submitting, so begin reads from start on a
	 * pool thread.
	 */
	private void start(final long start) {
		httpDownloader.setStart(start);
		httpDownloader.setStop(false);
		runnable = new Runnable() {
			public void run() {
				httpDownloader.begin();
			}
		};
		ThreadPoolWrap.getThreadPool().executeTask(runnable);
	}

	/**
	 * 获取cc地址
	 * 
	 * @param userId
	 * @param videoId
	 * @return 带参数的cc视频地址
	 */
	private String getCCURI(String userId, String videoId, int shdtype) {
		String result = "";
		if(shdtype == CCVideoPlayHelper.DEFINITION_PHONE){
			result = "http://union.bokecc.com/file/" + userId + "/" + videoId+ ".mp4";
		}else if(shdtype == CCVideoPlayHelper.DEFINITION_PAD){
			result = "http://union.bokecc.com/file/" + userId + "/" + videoId+ ".mp4?shdtype=pad";
		}
		return result;
	}

	public int getStatus() {
		return status;
	}
	
	void setStatus(int status){
		this.status = status;
	}
}
