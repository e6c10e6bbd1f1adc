/*
 * Sends a video file to the server starting at a byte offset, reports progress and outcome through
 * UploadListenner, and mirrors status into the owning CCVideoUploader. upload() first asks
 * SparkAPI for a new VideoInfo and passes it to the owner, then continues into resume(). resume()
 * asks the server for the offset, seeks the file there and streams the rest in one chunked POST.
 * pause() and delete() run on the caller's thread and only set flags, which the write loop checks
 * after each read. Failures are reported through callBackException, which sets PAUSE so a later
 * upload() can try again.
 */
package com.quasator.upload;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 上传文件到服务器
 */
class HttpUploader {
	/**
	 * 保存当前文件指针位置，作为返回进度的参数
	 */
	private long filePointer=0;  
	/**
	 * Written by pause() or delete() on the caller's thread and read by the write loop on the pool
	 * thread, hence volatile.
	 */
	private volatile boolean stop;
	/**
	 * 向服务器写数据及接收上传结果的连接
	 */
	private HttpURLConnection connection;
	/**
	 * 向服务器写数据
	 */
	private OutputStream outPutStream=null;   
	/**
	 * 用于作为上传的文件
	 */
	private RandomAccessFile videoFile;
	/**
	 * 当前视屏信息
	 */
	private VideoInfo videoInfo;
	/**
	 * 上传的信息
	 */
	private UploadInfo uploadInfo;
	/**
	 * 上传回调
	 */
	private UploadListenner uploadListenner;
	/**
	 * 删除开关，用于删除完成之后触发删除回调
	 */
	private boolean deleteSwitch=false;
	/**
	 * video上传工具类
	 */
	private CCVideoUploader ccVideoUploader;

	public HttpUploader(UploadListenner uploadListenner,UploadInfo uploadInfo, CCVideoUploader ccUpload) {
		this.uploadListenner = uploadListenner;
		this.uploadInfo=uploadInfo;
		this.ccVideoUploader=ccUpload;
	}
	public HttpUploader(UploadListenner uploadListenner,UploadInfo uploadInfo,CCVideoUploader ccVideoUploader,VideoInfo videoInfo) {
		this.uploadListenner = uploadListenner;
		this.uploadInfo=uploadInfo;
		this.ccVideoUploader=ccVideoUploader;
		this.videoInfo =videoInfo;
	}
	/**
	 * 上传操作
	 */
	public void upload() {
		ccVideoUploader.setStatus(CCVideoUploader.UPLOADING);
		uploadListenner.handleStatus(uploadInfo,CCVideoUploader.UPLOADING);
		// The owner receives this value even when it is null or carries an error, so its next
		// upload() starts a new upload again.
		videoInfo = SparkAPI.getVideoInfo(uploadInfo);   // 得到新的视屏信息
		ccVideoUploader.setVideoInfo(videoInfo);
		if (videoInfo==null||videoInfo.getError()!=null) {
			callBackException();
		} else {
			resume();
		}
	}
	/**
	 * Status is set before the listener is told, so a listener that calls getStatus sees PAUSE.
	 */
	private void callBackException() {
		ccVideoUploader.setStatus(CCVideoUploader.PAUSE);
		uploadListenner.handleException(new Exception("上传失败，请检查网络后重试"), uploadInfo);
		uploadListenner.handleStatus(uploadInfo, CCVideoUploader.PAUSE);   // PAUSE
	}

	/**
	 * 续传操作
	 */
	public void resume() {
		ccVideoUploader.setStatus(CCVideoUploader.UPLOADING);
		uploadListenner.handleStatus(uploadInfo,CCVideoUploader.UPLOADING);
		long fileRange = SparkAPI.getFileRangeFromServer(videoInfo, uploadInfo.getUserId());
		if(fileRange==RangeRequester.UNKNOW_ERROE){
			callBackException();
		}
		else{
			videoInfo.setRange(fileRange);
			Log.i("startUpload","---"+fileRange+"----");
			try {
				videoFile = new RandomAccessFile(uploadInfo.getPath(),"r");
				// Only the bytes after the server's offset are sent, e.g. an offset of 1048576 on
				// a 3145728-byte file sends the last 2097152 bytes.
				videoFile.seek(videoInfo.getRange());  // 偏移到上一次暂停的位置
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				callBackException();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				callBackException();
				return;
			}
			// The offset is also sent in the query so the server knows where this body begins.
			String resumeReceiveUrl = videoInfo.getServer()+SparkAPI.RESUMERECEIVE_URL+"?ccvid="+videoInfo.getVideoId()+"&range="+videoInfo.getRange();
			outputFile(resumeReceiveUrl,uploadListenner);
		}
	}
	/**
	 * 暂停上传
	 */
	public void pause() {
		// Status changes at once; the loop stops only after the read it is in.
		stop=true;
		ccVideoUploader.setStatus(CCVideoUploader.PAUSE);
	}
	/**
	 * 取消上传
	 */
	public void  delete() {
		// deleteSwitch makes outputFile call handleDelete once the loop has exited.
		deleteSwitch=true;
		stop=true;
	}
	/**
	 * 将文件RandomAccessFile中的数据以OutPutStream的形式写到服务器端
	 * @param resumeReceiveUrl  上传到服务端的地址
	 */
	private void outputFile(String resumeReceiveUrl,UploadListenner uploadListenner) {
		//一次性写数据的大小
		byte[] buffer=new byte[1024];  
		//接收一次性写数据的长度
		int len;       
		try {
			connection = createURLConnection(resumeReceiveUrl);
			if(connection==null){
				callBackException();
				return;
			}
			outPutStream=connection.getOutputStream();
			// Set before the loop so that when the offset already equals the file length, the
			// completion check below still runs.
			filePointer=videoFile.getFilePointer();
			// 从文件中每次读取一定的长度写到服务端
			while((len=videoFile.read(buffer))!=-1&&!stop){
				outPutStream.write(buffer,0,len);
				filePointer=videoFile.getFilePointer();
				// Progress counts the offset too, e.g. 1048576 of 3145728 right after resuming at
				// that point.
				uploadListenner.handleProcess(filePointer,videoFile.length(),videoInfo.getVideoId(),uploadInfo);
			}
			// 判断文件是否全部上传完毕
			if(filePointer==videoFile.length()){
				// 如果全部上传完毕，这时服务器会响应成功或者失败
				// 在这里要注意，连接服务器后，如果服务器没有返回响应，则这里可能会阻塞
				String result = getUploadResultFromServer();
				// "1" is the success reply; "" means the read failed and was already reported.
				if(result.equals("1")){
					Log.i("result",""+Integer.valueOf(result));
					uploadListenner.handleFinish(videoInfo.getVideoId(),uploadInfo);
					ccVideoUploader.setStatus(CCVideoUploader.FINISH);
				}else if(!result.equals("")){   // 读取失败时getUploadResultFromServer已回调
					callBackException();
				}
			}
			// 响应delete，则进行该操作
			if(deleteSwitch){
				uploadListenner.handleDelete(uploadInfo);
				deleteSwitch=false;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			callBackException();
		}finally {
			try {
				// close() sends what is left; once the result has been read the stream is already
				// closed, and a flush() there fails on some HttpURLConnection implementations
				if(outPutStream!=null){
					outPutStream.close();
				}
				// videoFile is open here because resume only calls outputFile after opening and
				// seeking succeeded.
				videoFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				callBackException();
			}
			if(connection!=null){
				connection.disconnect();
			}
		}

	} 
	/**
	 * 开始连接服务端并返回连接
	 * @param resumeReceiveUrl 服务端地址
	 * @return HttpURLConnection
	 */
	private HttpURLConnection createURLConnection(String resumeReceiveUrl) {
		HttpURLConnection conn = null;
		URL uploadUrl;
		try {
			uploadUrl = new URL(resumeReceiveUrl);
			conn = (HttpURLConnection) uploadUrl.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5*1000);
			// Chunked mode streams the body in 1024-byte chunks without buffering the whole file
			// or needing its length up front.
			conn.setChunkedStreamingMode(1024);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Null when the URL cannot be parsed or the connection cannot be opened; the caller treats
		// null as a failure.
		return conn;
	}

	/**
	 * 得到服务器的响应上传结果
	 * @return 返回服务器上传结果值
	 */
	private String getUploadResultFromServer() {
		String result="";
		try {
			// getInputStream finishes sending the request and waits for the response.
			InputStream is=connection.getInputStream();
			// Only the first byte of the reply is read, which is enough to compare with "1".
			byte[] inbuf=new byte[1];
			is.read(inbuf);
			is.close();
			result=new String(inbuf,"GBK");
		} catch (IOException e) {
			e.printStackTrace();
			callBackException();
		}
		return result;
	}
}
