/*
 * Asks the upload server, with a form-encoded POST to the video's server plus a fixed path, at
 * which byte offset an upload should continue. getParams builds the form from VideoInfo and the
 * user id, getEntity encodes it, createHttpPost aims it at the server, and getRange sends it and
 * turns the body into a long. HttpUploader uses the result as a seek offset; failures on this side
 * all come back as UNKNOW_ERROE.
 */
package com.quasator.upload;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 访问Api接口返回文件上传位置
 */
public class RangeRequester{
	/**
	 * 请求url参数
	 */
	private VideoInfo videoInfo;
	/**
	 * 续传检验url地址
	 */
	private static final String RANGE_REQUEST_URL = "servlet/checkupload";

	/**
	 * 返回-1:表示上传完成，或者参数有误
	 */
	public static final int FINAL_FAIL = -1;

	/**
	 * 返回-2：表示内部错误
	 */
	public static final int INTERNAL_ERROR = -2;

	/**
	 * 返回-3：表示获取参数有误
	 */
	public static final int INVALID_PARAM = -3;

	/**
	 * 返回-4：文件已上传完成
	 */
	public static final int FINAL_SUCCESS = -4;

	/**
	 * 返回-5:重传验证时，videoid重复
	 */
	public static final int DUPLICATE_VID = -5;

	/**
	 * 连接错误原因未知
	 */
	public static final int UNKNOW_ERROE = -6;

	/**
	 * User id sent as the "uid" form field.
	 */
	private String uid;

	public RangeRequester(VideoInfo videoInfo,String uid){
		this.videoInfo = videoInfo;
		this.uid = uid;
	}

	public long getRange(){
		// Starts as UNKNOW_ERROE so a failed encoding or request returns -6 without any parsing.
		long retErr = UNKNOW_ERROE;
		HttpClient httpClient = new DefaultHttpClient();
		List<NameValuePair> params = getParams();
		byte[] response = null;
		UrlEncodedFormEntity entity = getEntity(params);
		if(null != entity){
			HttpPost httpPost = createHttpPost(entity);
			ResponseHandler<byte[]> responseHandler = getResponseHandler();
			try {
				// The handler returns the body bytes whatever the HTTP status code is.
				response = httpClient.execute(httpPost, responseHandler);
			} catch (ClientProtocolException e) {
				return retErr;
			} catch (IOException e) {
				return retErr;
			}
			retErr = parseLong(response);
		}
		return retErr;
	}
	private long parseLong(byte[] response) {
		long retErr = UNKNOW_ERROE;
		// Decoded with the platform default charset.
		String res = response == null ? null : new String(response);
		if(null != res && !"".equals(res)){
			try{
				// Body "1048576" gives 1048576 and "-4" gives FINAL_SUCCESS; "abc", or a number
				// with trailing whitespace or a newline, fails parseLong and gives -6.
				retErr = Long.parseLong(res);
			}catch(NumberFormatException exp){
				retErr = UNKNOW_ERROE;
			}
		}
		return retErr;
	}
	private ResponseHandler<byte[]> getResponseHandler() {
		ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {
			@Override
			public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toByteArray(entity) : null;
			}
		};
		return responseHandler;
	}

	private HttpPost createHttpPost(UrlEncodedFormEntity entity) {
		// The server string from VideoInfo is used as a prefix with no separator added.
		HttpPost httpPost = new HttpPost(videoInfo.getServer()+RANGE_REQUEST_URL);
		httpPost.setEntity(entity);
		return httpPost;
	}

	private UrlEncodedFormEntity getEntity(List<NameValuePair> params) {
		UrlEncodedFormEntity entity = null;
		try {
			// UTF-8 is a charset every Java runtime must support, so the catch does not run in
			// practice.
			entity = new UrlEncodedFormEntity(params,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	private List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ccvid",videoInfo.getVideoId()));
		params.add(new BasicNameValuePair("uid",uid));
		params.add(new BasicNameValuePair("domain",videoInfo.getServer()));
		params.add(new BasicNameValuePair("servicetype",videoInfo.getServicetype()));
		params.add(new BasicNameValuePair("createtime",videoInfo.getStartDate()));
		params.add(new BasicNameValuePair("priority",videoInfo.getPriority()));
		params.add(new BasicNameValuePair("filename",videoInfo.getFileName()));
		params.add(new BasicNameValuePair("encodetype",videoInfo.getEncodetype()));
		// "1" for a fresh upload, "2" for a resume, as set by SparkAPI.getVideoInfo and
		// CCVideoUploader.upload.
		params.add(new BasicNameValuePair("first",videoInfo.getFirstOrResume()));
		params.add(new BasicNameValuePair("md5",videoInfo.getMd5()));
		params.add(new BasicNameValuePair("filesize",videoInfo.getFileByteSize()));
		params.add(new BasicNameValuePair("iscrop","1"));
		return params;
	}

}
