/*
 * Performs the actual transfer for one CCFileDownloader run on a pool thread. begin first learns
 * the total length over a separate probe connection. It then sends a ranged GET from start, writes
 * the body into the file two bytes past the data offset, and reports each chunk to the listener.
 * Reaching end appends two zero bytes and marks the owner DONE, while each failure reports one of
 * the owner's message strings and sets PAUSE. The volatile stop flag is shared with the owner,
 * whose pause and delete set it from another thread.
 */
package com.quasator.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 文件真正数据的下载
 * 
 */
class HttpDownloader {
	private URL url;
	private File file;
	private DownloadListenner downloadListenner;
	private String vid;
	private final int BUFFER_SIZE = 1024;
	private HttpURLConnection httpUrlConnection;
	private InputStream inputStream;
	private long start;
	private long end;
	private volatile boolean stop;
	private RandomAccessFile randomAccessFile;
	private CCFileDownloader ccFileDownloader;
	/**
	 * Set by the owner when deleting mid-transfer; checked once, after the read loop.
	 */
	private boolean delete=false;

	public HttpDownloader(URL url, File file,DownloadListenner downloadListenner, String vid) {
		this.url = url;
		this.file = file;
		this.stop = false;
		this.downloadListenner = downloadListenner;
		this.vid = vid;
	}

	/**
	 * The file keeps two bytes before the data and two zero bytes after it, so file offset equals
	 * data offset plus 2.
	 */
	private final long CODE_START_LENGTH = 2;
	private final long CODE_END_LENGTH = 2;

	/**
	 * Fills end from Content-Length. A non-200 reply leaves end unchanged, and an unknown length
	 * yields -1, so in both cases the next check in begin ends the run.
	 */
	private void setEnd(URL url,DownloadListenner downloadListenner, String vid) {
		try {
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			setRequest(httpUrlConnection);
			httpUrlConnection.connect();
			int responseCode = httpUrlConnection.getResponseCode();
			if (responseCode != 200) {
				downloadListenner.handleException(new RuntimeException(CCFileDownloader.NET_EXCEPTION), vid);
			} else {
				this.end = httpUrlConnection.getContentLength();
				if (httpUrlConnection != null)
					httpUrlConnection.disconnect();
			}
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
		}
	}

	public void begin() {
		ccFileDownloader.setStatus(CCFileDownloader.STATUS_DOWNLOADING);
		downloadListenner.handleStatus(vid, CCFileDownloader.STATUS_DOWNLOADING);
		// end is 0 on a new instance, and the owner builds one per run, so the probe runs at the
		// start of each run.
		if (end <= 0) {
			setEnd(url, downloadListenner, vid);
		}
		if (end <= 0) {
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		try {
			httpUrlConnection = (HttpURLConnection) url.openConnection();
			setRequest(httpUrlConnection);
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		System.out.println(start+"---start");
		System.out.println(end+"----end");
		// For example, start 1024 and end 5000 request bytes=1024-5000.
		httpUrlConnection.setRequestProperty("Range", "bytes=" + start + "-"
				+ end);
		try {
			// 断点下载要用rwd,不要用w
			randomAccessFile = new RandomAccessFile(file, "rwd");
			//多2个位置
			randomAccessFile.seek(start+CODE_START_LENGTH);
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.FILE_CREATE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		try {
			inputStream = httpUrlConnection.getInputStream();
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;
		try {
			// stop is checked after each read, so a chunk read after a pause is dropped rather
			// than written. Each chunk is written before start advances, so start counts only
			// bytes on disk.
			while ((length = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
				if (stop)
					break;
				randomAccessFile.write(buffer, 0, length);
				start+=length;
				// With end 5000, the chunk that brings start to exactly 5000 completes a 5004-byte
				// file; setting stop makes the loop break at its next read.
				if (start == end) {
					//写入2个0
					randomAccessFile.write(new byte[(int) CODE_END_LENGTH]);
					stop = true;
					ccFileDownloader.setStatus(CCFileDownloader.STATUS_DONE);
					downloadListenner.handleFinish(vid);
				}
				// Progress is reported after every written chunk, including the last, so
				// handleProcess also follows handleFinish.
				downloadListenner.handleProcess(start,end,vid);
			}
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.FILE_WRITE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		// 流在收完之前正常结束
		if (!stop && start < end) {
			// stop is still false only if neither a pause nor completion happened.
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
		}
		// Runs on the worker thread, after writing has stopped, for a delete issued while
		// downloading.
		if(delete){
			// 删除操作
			downloadListenner.handleDelete(vid);
			delete = false;
		}
		try {
			randomAccessFile.close();
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.FILE_CLOSE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(CCFileDownloader.NET_EXCEPTION), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		httpUrlConnection.disconnect();
	}

	public void pause() {
		stop = true;
	}

	/**
	 * Applied to both the probe and the transfer connection. setFollowRedirects is static and
	 * changes the default for every HttpURLConnection in the process. Connect and read each time
	 * out after 5 seconds.
	 */
	private void setRequest(HttpURLConnection httpUrlConnection)
			throws ProtocolException {
		HttpURLConnection.setFollowRedirects(true);
		httpUrlConnection.setConnectTimeout(5 * 1000);
		httpUrlConnection.setReadTimeout(5 * 1000);
		httpUrlConnection.setRequestMethod("GET");
		httpUrlConnection
				.setRequestProperty(
						"Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		httpUrlConnection.setRequestProperty("Accept-Language", "zh-CN");
		httpUrlConnection.setRequestProperty("Referer",
				"http://union.bokecc.com/flash/player.swf");
		httpUrlConnection.setRequestProperty("Charset", "UTF-8");
		httpUrlConnection.setRequestProperty("User-Agent", "Android,iPhone");
		httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
	}

	void setCcFileDownloader(CCFileDownloader ccFileDownloader) {
		this.ccFileDownloader = ccFileDownloader;
	}

	void setStart(long start) {
		this.start = start;
	}

	void setStop(boolean stop) {
		this.stop = stop;
	}
	
	void setDelete(boolean delete){
		this.delete = delete;
	}
}
