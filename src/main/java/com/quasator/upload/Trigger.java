/*
 * Small HTTP GET helpers that return a response body as a string. Both stringTrigger overloads
 * pass the url and timeout to RetriveUtil.HttpRetrieve, and singleThreadTrigger reads the body
 * itself through a URLConnection.
 */
package com.quasator.upload;

import android.util.Log;

import com.quasator.upload.encrypt.RetriveUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

class Trigger {
	public static String stringTrigger(String trigger, int timeout) {
		return stringTrigger(trigger, null, timeout);
	}

	/**
	 * The param map is not used; only the url and timeout are passed on.
	 */
	public static String stringTrigger(String trigger,
			HashMap<String, String> param, int timeout) {
		return RetriveUtil.HttpRetrieve(trigger, timeout);
	}

	public static String singleThreadTrigger(String trigger, int timeout) {
		StringBuffer document = new StringBuffer();
		URL url;
		try {
			Log.i("URL", trigger);
			url = new URL(trigger);
			URLConnection conn = url.openConnection();
			// Only the connect timeout is set; reads use the connection's default.
			conn.setConnectTimeout(timeout);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			// readLine drops line breaks, so lines are joined with no separator.
			while ((line = reader.readLine()) != null) {
				document.append(line);
			}
			reader.close();
		} catch (MalformedURLException e) {
			Log.i("trigger失败：", trigger);
		} catch (IOException e) {
			Log.i("trigger失败：", trigger);
		}
		// On failure, whatever was read so far is returned, "" if nothing, so the result is never
		// null.
		return document.toString();
	}
}
