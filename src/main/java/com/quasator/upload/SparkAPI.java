/*
 * Calls the video platform's web API. getVideoInfo measures the local file and calls
 * getUploadInfo, which registers a new upload using a query signed with the server time and api
 * key. It parses the XML reply into a VideoInfo, then adds the file name, size, MD5, title and
 * first-upload flag that RangeRequester later sends. getFileRangeFromServer hands off to
 * RangeRequester, and isVideoCanPlay uses the same signing to ask whether the video's JSON info
 * has a video node. getServerTime returns 0 on any failure, and callers replace 0 with the device
 * clock.
 */
package com.quasator.upload;

import android.util.Log;

import com.quasator.upload.encrypt.Md5Encrypt;
import com.quasator.upload.encrypt.RetriveUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SparkAPI {

    private static final String SPARKAPI_CCVID = "http://spark.bokecc.com/api/uploadvalidate";
    private static final String SPARKAPI_VIDEO_INFO = "http://spark.bokecc.com/api/video";
    /**
     * Appended by HttpUploader to VideoInfo's server to form the upload URL.
     */
    public static final String RESUMERECEIVE_URL = "servlet/resumereceive";
    private static final String SPARKAPI_TIME = "http://spark.bokecc.com/api/system/localtime?format=json";

    /**
     * api校验并创建一个新上传
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param userID 用户id
     * @param title 标题
     * @param description 描述
     * @param tag 标签
     * @param apiKey 密钥
     * @param notifyUrl 通知回调url
     * @return uploadinfo
     */
    public static VideoInfo getUploadInfo(String fileName, String fileSize, String userID,
                                          String title, String description, String tag, String apiKey, String notifyUrl) {
        long time = getServerTime();
        // The server time is in seconds; dividing the device clock's milliseconds by 1000 gives
        // the same unit.
        if (0 == time) time = System.currentTimeMillis() / 1000;

        Map<String, String> otherParams = new HashMap<String, String>();
        otherParams.put("userid", userID.trim());
        otherParams.put("title", title);
        otherParams.put("description", description);
        otherParams.put("tag", tag);
        // Only user id, title, description and tag go into the signed part; file name, size and
        // notify url are appended afterwards, so they are outside what RetriveUtil hashed.
        String hashedString = RetriveUtil.createHashedQueryString(
                otherParams, time, apiKey);
        hashedString += "&filename=" + encode(fileName)+ "&filesize="+ fileSize
                + "&videouploadtype=10&client_type=2"
                + "&notify_url="+ encode(notifyUrl);
        String document = Trigger.stringTrigger(SPARKAPI_CCVID + "?"
                + hashedString, 5000);
        Log.i("document", String.valueOf(document));
        // A failed request and a parse error both come back as null, so callers check for one
        // failure value.
        if (document == null) return null;
        VideoInfo videoInfo = null;
        try {
            videoInfo = getVideoFromDocument(document);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return videoInfo;
    }

    private static VideoInfo getVideoFromDocument(String document)
            throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(document));
        int eventType = xpp.getEventType();
        VideoInfo videoInfo = new VideoInfo();
        // Walks the XML events in order; a tag that appears twice overwrites the earlier value.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("error".equals(xpp.getName())) {
                        // An error element ends parsing at once; fields read before it stay set,
                        // and callers detect failure through getError.
                        videoInfo.setError(xpp.nextText());
                        return videoInfo;
                    }
                    if ("videoid".equals(xpp.getName()))
                        videoInfo.setVideoId(xpp.nextText());
                    if ("createtime".equals(xpp.getName()))
                        videoInfo.setStartDate(xpp.nextText());
                    if ("servicetype".equals(xpp.getName()))
                        videoInfo.setServicetype(xpp.nextText());
                    if ("priority".equals(xpp.getName()))
                        videoInfo.setPriority(xpp.nextText());
                    if ("encodetype".equals(xpp.getName()))
                        videoInfo.setEncodetype(xpp.nextText());
                    if ("server".equals(xpp.getName()))
                        videoInfo.setServer(xpp.nextText());
                    break;
            }
            eventType = xpp.next();
        }
        return videoInfo;
    }

    /**
     * Returns "" if encoding throws, which cannot happen for UTF-8.
     */
    private static String encode(String s) {
        String encodeStr = "";
        try {
            encodeStr = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encodeStr;
    }

    /**
     * 获取上传信息，能够进行断点续传
     * @param uploadInfo
     * @return VideoInfo
     */
    public static VideoInfo getVideoInfo(UploadInfo uploadInfo) {
        File file = new File(uploadInfo.getPath());
        // The size is sent as a decimal string; File.length() is 0 for a missing file.
        VideoInfo videoInfo = SparkAPI.getUploadInfo(file.getName(), file
                        .length() + "", uploadInfo.getUserId(), uploadInfo.getTitle(),
                uploadInfo.getDescription(), uploadInfo.getTag(),
                uploadInfo.getApiKey(), uploadInfo.getNotifyUrl());
        if (null == videoInfo) {
            videoInfo = null;
        } else {
            videoInfo.setFilePath(uploadInfo.getPath());
            // The MD5 covers the whole file and is computed before any byte is sent, so this step
            // takes longer as the file grows.
            String md5 = Md5Encrypt.md5(new File(videoInfo.getFilePath()));
            videoInfo.setFileName(file.getName());
            videoInfo.setFileByteSize(file.length() + "");
            videoInfo.setMd5(md5);
            videoInfo.setTitle(uploadInfo.getTitle());
            // Marks a first upload; CCVideoUploader switches it to "2" when resuming.
            videoInfo.setFirstOrResume("1");
        }
        return videoInfo;
    }

    /**
     * get file range from server
     *@param videoInfo video info
     *@param userId user id
     *@return range
     **/
    public static long getFileRangeFromServer(VideoInfo videoInfo,
                                              String userId) {
        return new RangeRequester(videoInfo, userId).getRange();
    }

    /**
     * get server time
     *@return time
     **/
    public static long getServerTime() {
        long serverTime = 0;
        String result = Trigger.stringTrigger(SPARKAPI_TIME, 5000);
        // null or empty reply means 0, the value callers treat as "use the device clock".
        if(null == result || "".equals(result)){
            serverTime = 0;
        }else{
            try {
                JSONObject jsResult = new JSONObject(result);
                // Expects a "system" object holding "time"; a missing key throws JSONException and
                // gives 0.
                JSONObject jsSystem = (JSONObject) jsResult.get("system");
                serverTime = jsSystem.getLong("time");
            } catch (JSONException e) {
                e.printStackTrace();
                serverTime = 0;
            }
        }
        return serverTime;
    }
    /**
     * 判断视频 用此接口(http://spark.bokecc.com/api/video)，会返回 video节点
     * 如果视频没有转码后，则会返回error节点
     * @param uid
     * @param vid
     * @param apiKey
     * @return
     */
    public static boolean isVideoCanPlay(String uid, String vid,String apiKey) {
        long time = getServerTime();
        if (0 == time) time = System.currentTimeMillis() / 1000;

        boolean isVideoCanPlay = false;
        Map<String,String> otherParams = new HashMap<String,String>();
        otherParams.put("userid", uid);
        otherParams.put("videoid", vid);
        otherParams.put("format", "json");
        System.out.println("  uid: "+uid+"  vid:"+vid);
        String hashedString = RetriveUtil.createHashedQueryString(otherParams, time, apiKey);
        String document = Trigger.stringTrigger(SPARKAPI_VIDEO_INFO + "?"+hashedString,5000);
        System.out.println(document);

        if(null != document && !"".equals(document)){
            JSONObject result;
            try {
                result = new JSONObject(document);
                // org.json's get throws for a missing key instead of returning null, so a reply
                // without "video" ends in the catch and gives false.
                JSONObject json =(JSONObject) result.get("video");
                if(null == json){
                    isVideoCanPlay = false;
                } else {
                    isVideoCanPlay = true;
                }
            } catch (JSONException e) {
                isVideoCanPlay = false;
                Log.i("SparkAPI","视频正在处理中");
            }
        }else{
            isVideoCanPlay = false;
        }
        return  isVideoCanPlay;
    }
}
