/*
 * Extends VideoView so a caller can play a CC video from a user id and a video id. setVideoCCURI
 * builds the file URL for the chosen definition, resolves it over HTTP to its final address, and
 * passes that to setVideoURI. The lookup is a blocking request on the calling thread, and any
 * failure is printed and leaves the video URI unset.
 */
package com.quasator.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * 封装videoview,增加播放cc视频的便利方法
 * 
 */
public final class CCVideoPlayHelper extends VideoView {
	/**
	 * Last built URL; for a shdtype other than the two constants it keeps its earlier value.
	 */
	private String path;
	public static final int DEFINITION_PHONE = 0;
	public static final int DEFINITION_PAD = 1;
	private static String prefix = "http://union.bokecc.com/file/";

	public CCVideoPlayHelper(Context context) {
		super(context);
	}

	public CCVideoPlayHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CCVideoPlayHelper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置cc的URI
	 * 
	 * @param userId
	 * @param videoId
	 * @param shdtype 0：标清，1，高清
	 */
	
	public void setVideoCCURI(String userId, String videoId,int shdtype) {
		//标清
		if(shdtype == DEFINITION_PHONE){
			path = prefix + userId + "/" + videoId + ".mp4";
		}else if(shdtype == DEFINITION_PAD){
			path = prefix + userId + "/" + videoId + ".mp4?shdtype=pad";
		}
		
		// Catches any exception from the lookup, including the one thrown for an unexpected
		// status.
		try {

			setVideoURI(Uri.parse(getCCPlayerUrl(path)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 默认是标清播放设置
	 * 
	 * @param userId
	 * @param videoId
	 */
	
	public void setVideoCCURI(String userId, String videoId) {
		this.setVideoCCURI(userId, videoId, DEFINITION_PHONE);
	}

	/**
	 * Returns the address after redirects. On 200, getURL gives the URL the connection ended on.
	 * On 301 or 302, the Location header, resolved against the current URL if relative, is fetched
	 * again recursively. Any other status throws.
	 */
	private String getCCPlayerUrl(String initPlayUrl) throws Exception {
		URL url = new URL(initPlayUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		setRequest(conn);
		if (conn.getResponseCode() == 200) {
			return conn.getURL().toString();
		} else if (conn.getResponseCode() == 301
				|| conn.getResponseCode() == 302) {
			// 未自动跟随的跳转（如换了协议）按Location继续
			return getCCPlayerUrl(new URL(conn.getURL(), conn.getHeaderField("Location")).toString());
		} else {
			throw new Exception("视频地址错误");
		}
	}

	/**
	 * Same headers as the downloader's request setup, but only a 5-second read timeout; no connect
	 * timeout is set here.
	 */
	private static void setRequest(HttpURLConnection httpUrlConnection)
			throws ProtocolException {
		HttpURLConnection.setFollowRedirects(true);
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
}
