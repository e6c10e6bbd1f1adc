/*
 * Builds request URLs for the login, registration, course-list and lesson-list endpoints and
 * fetches each response as UTF-8 text through one shared POST helper. The two list responses are
 * also written to per-user cache files, which the local loaders read back for offline use. Login
 * and registration return null on any failure; the list calls return null when either the fetch or
 * the cache write fails. Cache names include LoginActivity.username, so that field must be set
 * before any list call or local load.
 */
package com.dorvonia.xwh.haoxue.util;

import android.net.Uri;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.consts.APPConf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerCommunicationUtil {

	// 请求登录接口，得到该接口提供的json数据
	public static String getLoginJson(String username, String usercode) {
		// The parameters go in the query string of a POST with no body, and Uri.encode escapes
		// them, e.g. a space becomes %20.
		String path = "http://www.learnsite.example/api/ccmobile/login.php?username="
				+ Uri.encode(username) + "&password=" + Uri.encode(usercode);
		String json = null;
		try {
			json = getJson(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	// 请求注册接口，得到该接口提供的json数据
	public static String getRegJson(String username, String usercode,
			String usercodeagain, String usermail) {
		String path = "http://www.learnsite.example/api/ccmobile/reg.php?username="
				+ Uri.encode(username) + "&password=" + Uri.encode(usercode) + "&repassword="
				+ Uri.encode(usercodeagain) + "&email=" + Uri.encode(usermail);
		String json = null;
		try {
			json = getJson(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	// 请求我的课程界面，得到该接口提供的json数据
	public static String getMyClassJson(String userid, String username) {
		// userid is appended without encoding, so it must already be safe in a URL.
		String path = "http://www.learnsite.example/api/ccmobile/class.php?userid="
				+ userid + "&v=and&key="
				+ "YOUR_API_KEY";
		String json = null;
		try {
			json = getJson(path);
			//把json保存到本地，供离线时加载
			FileOutputStream fos = new FileOutputStream(new StringBuilder().append(APPConf.LOCAL_CACHE_PATH).append(LoginActivity.username).append("_firstclasslist.dat").toString(),false);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(json);
			osw.flush();
			osw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed cache write also throws away a response that was fetched, so the caller
			// gets null in both cases.
			json = null;
		}
		return json;
	}
	
	// 从本地加载获取数据
		public static String localgetMyClassJson() {
			// Gives an empty string, not null, when the cache file cannot be read, and the read
			// also messages MainPageActivity's handler.
			return GetJsonDataFromLocalUtil.getLocalJson(new StringBuilder().append(APPConf.LOCAL_CACHE_PATH).append(LoginActivity.username).append("_firstclasslist.dat").toString());
		}

	// 请求课程docment列表获取json数据
	public static String getMyLessonJson(String classid) {
		String path = "http://www.learnsite.example/api/ccmobile/lessonlist.php?classid="
				+ classid + "&v=and&key="
				+ "YOUR_API_KEY";
		String json = null;
		try {
			json = getJson(path);
			//把json保存到本地，供离线时加载
			FileOutputStream fos1 = new FileOutputStream(new StringBuilder().append(APPConf.LOCAL_CACHE_PATH).append(LoginActivity.username).append("_secondclasslist").append(classid).append(".dat").toString(),false);
			OutputStreamWriter osw1 = new OutputStreamWriter(fos1, "UTF-8");
			osw1.write(json);
			osw1.flush();
			osw1.close();
			fos1.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	//加载本地文件数据
	public static String localgetMyLessonJson(String classId) {
		return GetJsonDataFromLocalUtil.getLocalJson(new StringBuilder().append(APPConf.LOCAL_CACHE_PATH).append(LoginActivity.username).append("_secondclasslist").append(classId).append(".dat").toString());
	}

	// to get json
	private static String getJson(String path) throws ClientProtocolException,
			IOException {
		// HTTP error statuses do not throw here: their response body is returned like any other.
		HttpPost mHttpPost = new HttpPost(path);
		DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient();
		HttpResponse httpResponse = mDefaultHttpClient.execute(mHttpPost);
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}
}
