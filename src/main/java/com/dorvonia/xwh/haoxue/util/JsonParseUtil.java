/*
 * Parses server JSON for login, the first-level course list and the second-level list, and reports
 * each outcome by posting a Message to the login or main page handler instead of returning a
 * value. Parsed entities go into static lists that the handler side reads back through the getters
 * after the message arrives. Each list is rebuilt by the parse that fills it. The JSON object,
 * array and message fields are static and shared by all three parsers, so calls must not overlap.
 * The second-level parse falls back to a lesson-detail layout when the response has no pactclasses
 * array.
 */
package com.dorvonia.xwh.haoxue.util;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.entity.ClassDetailEntity;
import com.dorvonia.xwh.haoxue.entity.ClassFirstInfoEntity;
import com.dorvonia.xwh.haoxue.entity.ClassSecondInfoEntity;
import com.dorvonia.xwh.haoxue.entity.PDFFileEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParseUtil {
	private static ArrayList<ClassFirstInfoEntity> mClassFirstInfoEntities;
	private static ArrayList<ClassSecondInfoEntity> mClassSecondInfoEntities;
	private static ArrayList<ClassDetailEntity> mClassDetailEntities;
	private static ArrayList<PDFFileEntity> mPdfFileEntities;
	private static JSONObject mJsonObject;
	private static JSONArray mJsonArray;
	private static Message msg;

	public static void jsonParse_login(String json) {
		// A fresh Message on each call, because an Android Message that has been sent must not be
		// sent again.
		msg=new Message();
		try {
			//解析失败时不能沿用上一次的对象
			mJsonObject = null;
			mJsonObject = new JSONObject(json);
			String userid=mJsonObject.getString("userid");
			String username=mJsonObject.getString("username");
			//传到Activity中
			msg.what=LoginActivity.LOGIN_OK;
			Bundle b=new Bundle();
			b.putString("userid", userid);
			b.putString("username", username);
			msg.setData(b);
			LoginActivity.mhandler.sendMessage(msg);
		} catch (Exception e) {
			// Reached when either userid or username is missing: the server's msg and returncode
			// are sent as LOGIN_ERR_INFO, and if these are missing too, LOGIN_ERR_NET is sent.
			try {
				String msg_info=mJsonObject.getString("msg");
				int returncode=mJsonObject.getInt("returncode");
				//传到Activity中
				msg.what=LoginActivity.LOGIN_ERR_INFO;
				Bundle b=new Bundle();
				b.putInt("returncode", returncode);
				b.putString("msg", msg_info);
				msg.setData(b);
				LoginActivity.mhandler.sendMessage(msg);
			} catch (Exception e2) {
				//传到Activity中
				msg.what=LoginActivity.LOGIN_ERR_NET;
				LoginActivity.mhandler.sendMessage(msg);
			}
		}
	}

	/**
	 * An empty array still sends LOAD_FIRSTLIST_OK with an empty list. One element missing any of
	 * the eight keys ends the loop with LOAD_FIRSTLIST_ERR, and the entries added before it stay
	 * in the list.
	 */
	public static void jsonParse_firstList(String json) {
		msg=new Message();
		mClassFirstInfoEntities = new ArrayList<ClassFirstInfoEntity>();
		try {
			mJsonArray = new JSONArray(json);
			for (int i = 0; i < mJsonArray.length(); i++) {
				mJsonObject = mJsonArray.getJSONObject(i);
				mClassFirstInfoEntities.add(new ClassFirstInfoEntity(
						mJsonObject.getString("oid"), 
						mJsonObject.getString("classid"),
						mJsonObject.getString("classtitle"),
						mJsonObject.getString("timelength"),
						mJsonObject.getString("learning"), 
						mJsonObject.getString("classpresent"),
						mJsonObject.getString("teacher"),
						mJsonObject.getString("class_content")));
			}
			//传到Activity中
			msg.what=MainPageActivity.LOAD_FIRSTLIST_OK;
			MainPageActivity.mhandler.sendMessage(msg);
		} catch (Exception e) {
			//传到Activity中
			msg.what=MainPageActivity.LOAD_FIRSTLIST_ERR;
			MainPageActivity.mhandler.sendMessage(msg);
		}
	}

	
	//解析二级列表；没有pactclasses时按课程详情(lessonlist)解析，
	//有讲义字段时将其加入mPdfFileEntities
	public static void jsonParse_secondList(String json) {
		msg=new Message();
		mClassSecondInfoEntities = new ArrayList<ClassSecondInfoEntity>();
		mPdfFileEntities = new ArrayList<PDFFileEntity>();
		try {
			mJsonObject = new JSONObject(json);
			try {
				mJsonArray = mJsonObject.getJSONArray("pactclasses");
				//判断有无实际内容
				if (mJsonArray.length() == 0) {
					msg.what=MainPageActivity.LOAD_DATA_EMPTY;
					MainPageActivity.mhandler.sendMessage(msg);
					Log.e("erji", "LOAD_DATA_EMPTY");
				} else {
					for (int i = 0; i < mJsonArray.length(); i++) {
						// This overwrites the shared root object, so after the loop or a failure
						// inside it, mJsonObject points at an element, not at the response root.
						mJsonObject = mJsonArray.getJSONObject(i);
						mClassSecondInfoEntities.add(new ClassSecondInfoEntity(mJsonObject.getString("classid"),
								mJsonObject.getString("classtitle"), 
								mJsonObject.getString("timelength"), 
								mJsonObject.getString("teacher"), 
								mJsonObject.getInt("classpresent")));
					}
					msg.what=MainPageActivity.LOAD_SECONDLIST_OK;
					MainPageActivity.mhandler.sendMessage(msg);
					Log.e("erji", "LOAD_SECONDLIST_OK");
				}
			} catch (Exception e) {//没有pactclasses时按lessonlist解析
				// Entered when the root has no pactclasses array. If the exception came from an
				// element inside the loop, mJsonObject already points at that element, so the
				// lessonlist lookup fails unless that element has one, and the outer catch sends
				// LOAD_SECONDLIST_ERR.
				mClassDetailEntities = new ArrayList<ClassDetailEntity>();
				mJsonArray = mJsonObject.getJSONArray("lessonlist");
				for (int i = 0; i < mJsonArray.length(); i++) {
					mJsonObject = mJsonArray.getJSONObject(i);
					// Each lesson needs every one of these keys, with lessonnum as an int; the
					// last argument is always false here.
					mClassDetailEntities.add(new ClassDetailEntity(
							mJsonObject.getString("lessionsid"),
							mJsonObject.getString("lessionstitle"),
							mJsonObject.getString("timelength"),
							mJsonObject.getString("teachername"),
							mJsonObject.getString("fileurl"),
							mJsonObject.getString("downloadurl"),
							mJsonObject.getString("classtitle"),
							mJsonObject.getString("jyfileUrl"),
							mJsonObject.getString("classid"),
							mJsonObject.getString("classimg"),
							mJsonObject.getInt("lessonnum"),
							false));
				}
				// 有讲义文件时加入列表
				if (mJsonObject.optString("jytitle", null) != null && mJsonObject.optString("jyfileUrl", null) != null) {
					mPdfFileEntities.add(new PDFFileEntity(mJsonObject.getString("jytitle"),
							mJsonObject.getString("jyfileUrl")));
				}else {
					// 无讲义：另发一条UPDATE_RIGHT_EMPTY，msg留给下面的UPDATE_RIGHT_PART
					MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.UPDATE_RIGHT_EMPTY);
					Log.e("json  msg", ""+msg);
				}
				// Sent on both branches, so when there is no handout the handler gets
				// UPDATE_RIGHT_EMPTY first, then UPDATE_RIGHT_PART.
				msg.what=MainPageActivity.UPDATE_RIGHT_PART;
				MainPageActivity.mhandler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Invalid JSON, a missing lessonlist or a lesson missing a key all end here, and lists
			// already filled keep their partial contents.
			msg.what=MainPageActivity.LOAD_SECONDLIST_ERR;
			MainPageActivity.mhandler.sendMessage(msg);
		}
	}

	/**
	 * The getters return the static lists themselves, not copies, and each one is null until its
	 * parse has run once.
	 */
	public static ArrayList<ClassFirstInfoEntity> getmClassFirstInfoEntities() {
		return mClassFirstInfoEntities;
	}
 
	public static ArrayList<ClassSecondInfoEntity> getmClassSecondInfoEntities() {
		return mClassSecondInfoEntities;
	}

	/**
	 * Only the lessonlist path creates this list, so it keeps the previous lessons after a
	 * pactclasses response.
	 */
	public static ArrayList<ClassDetailEntity> getmClassDetailEntities() {
		return mClassDetailEntities;
	}
	
	public static ArrayList<PDFFileEntity> getmPdfFileEntities() {
		return mPdfFileEntities;
	}
}
