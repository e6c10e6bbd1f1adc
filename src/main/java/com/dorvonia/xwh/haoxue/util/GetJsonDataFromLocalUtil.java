/*
 * Reads a cached JSON text file into one string and asks the main page handler to show its
 * progress dialog; on any read error it returns an empty string and sends that message only when
 * the main page's network flag is set.
 */
package com.dorvonia.xwh.haoxue.util;

import com.dorvonia.xwh.haoxue.activity.MainPageActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * 
 * 用于从本地获取json数据
 * 
 */
public class GetJsonDataFromLocalUtil {
	private static StringBuffer sb;
	public static String getLocalJson(String localpath) {
		try {
			sb=new StringBuffer();
			File file=new File(localpath);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line=br.readLine())!=null){
				// Lines are joined with no separator, so the file's line breaks are dropped, which
				// JSON text allows.
				sb.append(line);
			}
			br.close();
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_PROGRESS_DIALOG);
		} catch (Exception e) {
			
			//只有联网时才发送消息
			if (MainPageActivity.isNet) {
				MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_PROGRESS_DIALOG);
			} 
			return "";
		}
		return sb.toString();
	}
}
