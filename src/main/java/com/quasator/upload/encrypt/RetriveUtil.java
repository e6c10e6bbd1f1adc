/*
 * Builds signed query strings and fetches a URL's body as UTF-8 text. createHashedQueryString
 * sorts parameters by name, URL-encodes the values, and appends the time and an Md5Encrypt.md5
 * hash of the query with the time and apiKey as salt; the salt itself is not in the returned text.
 */
package com.quasator.upload.encrypt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class RetriveUtil {

	/**
	 * 按参数名排序拼成查询串，附上时间和以apiKey加盐的md5
	 */
	public static String createHashedQueryString(Map<String, String> params, long time, String apiKey) {
		StringBuilder query = new StringBuilder();
		// TreeMap orders the keys so the hash does not depend on the caller's map order: {b=2, a=x
		// y} becomes a=x+y&b=2.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(entry.getKey()).append("=").append(encode(entry.getValue()));
		}
		String q = query.toString();
		// The hashed text ends with &salt=apiKey, while the returned text has &hash= in that
		// place.
		String hash = Md5Encrypt.md5(q + "&time=" + time + "&salt=" + apiKey);
		return q + "&time=" + time + "&hash=" + hash;
	}

	/**
	 * GET请求，返回响应内容，失败时返回null
	 */
	public static String HttpRetrieve(String url, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The same timeout, in milliseconds, applies to connecting and to each read.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			conn.disconnect();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, including an HTTP error status that makes getInputStream throw, returns
			// null, so callers must check for it.
			return null;
		}
	}

	/**
	 * Falls back to the raw value only if UTF-8 is unsupported; a null value makes URLEncoder
	 * throw.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
