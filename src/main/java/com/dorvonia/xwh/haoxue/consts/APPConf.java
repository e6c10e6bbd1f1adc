/*
 * App-wide constants: the SharedPreferences name, server endpoints, the database name, timing
 * values and the cache and download folder paths. Several fields are public static but not final,
 * so other code can reassign them at run time.
 */
package com.dorvonia.xwh.haoxue.consts;

import android.os.Environment;

import java.io.File;

public class APPConf {

	/** sharedreferece 名称key**/
	public static final String SHAREDPREFERENCEKEY = "hthaoxue"; 
	
	public static final String VERSION = "1.0";
	
    public static final String NETPATH_LOGIN = "http://www.learning-portal.example/api/ccmobile/login.php"; //登录
    public static final String NETPATH_REG = "http://www.learning-portal.example/api/ccmobile/reg.php"; //注册
    public static final String NETPATH_FIRSTLIST = "http://www.learning-portal.example/api/ccmobile/class.php";//GridView一级界面
    public static final String NETPATH_SECONDLIST = "http://www.learning-portal.example/api/ccmobile/lessonlist.php";//listview二级界面
    public static String SEND_LESSON_HISTORY="http://www.learning-portal.example/api/ccmobile/lessonlog.php";//班级历史数量
    public static String CHECK_UPDATE_URL="http://app.update-portal.example/download/Android/verCheck.txt";//专门给安卓 升级用
    
    public static final  long  INTRO_SHOW = 3000;
    
    public static String DB_NAME = "haoxue";//数据库名称

    /**
     * 6 * 60 * 1000 evaluates to 360000, which is six minutes when read as milliseconds.
     */
    public static final long VIDEO_DELAY = 6 * 60 * 1000;
    //缓存路径读取指定路径
    public static String LOCAL_CACHE_PATH = Environment.getExternalStorageDirectory()+File.separator+"hthaoxuecache"+File.separator+"userdata"+ File.separator;
    //点播视频缓存默认存储路径  
    public static String LOCAL_VIDEO_CACHE_PATH = Environment.getExternalStorageDirectory().getPath()+File.separator+"hthaoxuecache"+File.separator+"userdata"+File.separator+"cache"+File.separator;//硬盘//缓存路径读取指定路径;
    //保利威离线视频存储路径
    public static String LOCAL_DOWNLOAD_PATH = File.separator+"hthaoxuecache"+File.separator+"userdata_download"+File.separator ;  
    //设置锁屏界面间隔时间
    public static String OFFLINE_TIME_CNT ="20";//后台时间正在播放离线视频锁屏

}
