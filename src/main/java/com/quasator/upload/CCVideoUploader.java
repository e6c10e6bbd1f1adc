/*
 * Runs one video upload on behalf of a listener. initUploadInfo must be called first to store the
 * upload details and the listener. upload() then chooses between a fresh start and a resume based
 * on the last VideoInfo, wraps the matching HttpUploader call in a Runnable, reports WAITING and
 * queues it on the shared thread pool. The HttpUploader writes status and VideoInfo back through
 * setStatus and setVideoInfo, so later pause, upload and delete calls act on what the worker last
 * recorded.
 */
package com.quasator.upload;

import com.quasator.download.ThreadPoolWrap;

public class CCVideoUploader {

	/**
	 * Status codes passed to UploadListenner.handleStatus; HttpUploader also sets them on this
	 * object while it runs.
	 */
	public static int UPLOADING = 1;      // 正在上传
	public static int PAUSE     = 2;      // 暂停
	public static int WAITING   = 3;      // 等待
	public static int FINISH    = 4;      // 完成
	/**
	 * Task most recently queued on the thread pool; pause and delete remove it so a task still
	 * waiting in the queue never starts.
	 */
	private Runnable runnable;
	/**
	 * 当前的上传状态
	 */
	private int status;    
	/**
	 * 上传文件的一些基本信息
	 */
	private UploadInfo uploadInfo;
	/**
	 * 网络请求库
	 */ 
	private HttpUploader httpUploader;
	/**
	 * 上传的进度监听器
	 */
	private UploadListenner uploadListenner;
	/**
	 * spark返回的视屏相关信息
	 */
	private VideoInfo videoInfo;

	/**
	 * 获取当前的上传状态
	 * @return int
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 设置当前上传的状态
	 */
	void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 设置上传的相关信息
	 * @param userId 账户用户ID
	 * @param apiKey 账户密钥
	 * @param title 视频标题
	 * @param tag 视频标签
	 * @param desc 视频描述
	 * @param path 视频完整路径
	 * @param notifyUrl 通知回调URL
	 * @param uploadListenner 上传回调
	 */
	public void initUploadInfo(String userId, String apiKey, String title,String desc, String tag, String path,
							   String notifyUrl,UploadListenner uploadListenner){
		this.uploadInfo = new UploadInfo(userId ,apiKey,title,desc,tag,path,notifyUrl);
		this.uploadListenner = uploadListenner;
		httpUploader = new HttpUploader(uploadListenner,uploadInfo,this);
	}

	/**
	 * 暂停上传
	 */
	public void pauseUpload() {
		// Removing the task only helps if it has not started yet; pause() then raises
		// HttpUploader's stop flag so a running write loop ends after its current buffer.
		ThreadPoolWrap.getThreadPool().removeTask(runnable);
		httpUploader.pause();
	}


	/**
	 * 获取spark返回的视屏信息，然后开始上传，分两种情况，一种为首次上传，一种为续传！
	 */
	public void upload(){
		// 如果videoInfo==null 这表明还未创建视屏，直接调用upload方法进行上传
		// 如果videoInfo!=null &&getError() != null ，表明这个视屏信息有问题，需要重新创建视屏信息
		if (videoInfo==null||videoInfo.getError()!=null){      // 首次上传
			// An HttpUploader built without VideoInfo makes upload() request a new VideoInfo from
			// the server, which it hands back through setVideoInfo.
			httpUploader = new HttpUploader(uploadListenner,uploadInfo,this);
			runnable = new Runnable() {
				@Override
				public void run() {
					httpUploader.upload();
				}
			};
			status = WAITING;
			uploadListenner.handleStatus(uploadInfo, status);
		}else{  // 续传
			// "2" is sent as the "first" field of the range check; SparkAPI.getVideoInfo sets "1"
			// for a fresh start.
			videoInfo.setFirstOrResume("2");
			httpUploader = new HttpUploader(uploadListenner,uploadInfo,this,videoInfo);
			runnable = new Runnable() {
				@Override
				public void run() {
					httpUploader.resume();
				}
			};
			status = WAITING;
			uploadListenner.handleStatus(uploadInfo, status);
		}
		ThreadPoolWrap.getThreadPool().executeTask(runnable);
	}

	/**
	 * 取消上传
	 */
	public void  deleteUpload() {
		// While uploading, handleDelete is reported by HttpUploader after its write loop has
		// stopped, not here.
		if(status==UPLOADING){
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			httpUploader.delete();
		}
		else if(status==PAUSE||status==FINISH){
			uploadListenner.handleDelete(uploadInfo);
		}
		else if(status==WAITING){
			// The task is still queued, so removing it is enough before the delete is reported.
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			uploadListenner.handleDelete(uploadInfo);
		}
	}

	/**
	 * Called by HttpUploader after each new-upload request, so the next upload() call can resume
	 * instead of starting over.
	 */
	void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}
}
