/*
 * Queues a file download with the system DownloadManager, which runs it in the background, shows a
 * notification with the given title and description, and writes the file under external storage.
 * The method returns as soon as the request is queued and does not keep the download id.
 */
package com.dorvonia.xwh.haoxue.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class NativeDownUtil {
	public static void download(String fileUrl, String localpath,String filename,String notifyStr,String notifycontent,Context mContext){
        //获取DownloadManager对象  
		DownloadManager mDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);  
        //创建一个下载请求 
        Uri uri = Uri.parse(fileUrl); 
        DownloadManager.Request request = new DownloadManager.Request(uri); 
         //通知栏中显示的标题和描述  
        request.setTitle("正在下载："+notifyStr);   
        request.setDescription(notifycontent);  
        
        // 允许WiFi和移动网络下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);  
      
        // 保存到 <SD卡>/localpath/filename
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + localpath + filename)));
        mDownloadManager.enqueue(request);
	}
}
