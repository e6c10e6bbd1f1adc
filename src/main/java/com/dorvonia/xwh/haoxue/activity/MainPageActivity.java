/*
 * Runs the main screen of a course app, with two pages held in one ViewFlipper: a course browser
 * and a download manager. Course lists are fetched on worker threads through
 * ServerCommunicationUtil and JsonParseUtil. Results reach the UI thread as message codes handled
 * by the inner mHandler, whose public static reference is mhandler. Lesson grids are built from
 * the parsed course details plus per-lesson state read from DbHelper, 30 lessons per page for
 * playback and 25 per page for download selection. Download requests are written to the database
 * and handed to DownloadService through its static handler. onCreate must call initWidget before
 * initAPP, because initAPP writes to the views that initWidget looks up.
 */
package com.dorvonia.xwh.haoxue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.dorvonia.xwh.haoxue.adapter.ClassFirstListViewAdapter;
import com.dorvonia.xwh.haoxue.adapter.ClassSecondListViewAdapter;
import com.dorvonia.xwh.haoxue.adapter.DownGridViewAdapter;
import com.dorvonia.xwh.haoxue.adapter.DownListFirstAdapter;
import com.dorvonia.xwh.haoxue.adapter.DownListSecondAdapter;
import com.dorvonia.xwh.haoxue.adapter.PDFDownListViewAdapter;
import com.dorvonia.xwh.haoxue.adapter.VideoGridViewAdapter;
import com.dorvonia.xwh.haoxue.common.BaseActivity;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.entity.ClassDetailEntity;
import com.dorvonia.xwh.haoxue.entity.ClassFirstInfoEntity;
import com.dorvonia.xwh.haoxue.entity.ClassSecondInfoEntity;
import com.dorvonia.xwh.haoxue.entity.DownGridViewEntity;
import com.dorvonia.xwh.haoxue.entity.DownVideoGridViewEntity;
import com.dorvonia.xwh.haoxue.entity.DownVideoSecondListEntity;
import com.dorvonia.xwh.haoxue.entity.PDFFileEntity;
import com.dorvonia.xwh.haoxue.entity.VideoGridViewEntity;
import com.dorvonia.xwh.haoxue.service.DownloadService;
import com.dorvonia.xwh.haoxue.util.GetFolderSpaceUtil;
import com.dorvonia.xwh.haoxue.util.GetSDCardInfo;
import com.dorvonia.xwh.haoxue.util.JsonParseUtil;
import com.dorvonia.xwh.haoxue.util.NetworkStateUtil;
import com.dorvonia.xwh.haoxue.util.ServerCommunicationUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The public static fields can be read from other classes without a reference to this activity.
 * instance, mhandler and userid are reassigned each time onCreate runs. classname, lessonData,
 * isPreDel and preDelVids change as the download manager is used.
 */
public class MainPageActivity extends BaseActivity {
	private Button myClassBtn,downloadMgrBtn,setupBtn;
	private ViewFlipper allPage,midarea_myclass,midarea_down,mViewFlipper_myclass;
	private Button secondlist_back_myclass,intro_myclass,down_myclass,pdf_myclass,ask_myclass,video_myclass;
	public static MainPageActivity instance;
	private ImageView classimg_main;
	private ListView firstList,secondList,down_list_first,down_list_second;
	/**
	 * One button per page of the video grid (30 lessons) and of the download grid (25 lessons).
	 * Each array is rebuilt whenever its grid is rebuilt, and index 0 is highlighted after every
	 * rebuild.
	 */
	private Button[] video_top_scroll_btn,down_top_scroll_btn;
	/**
	 * Distinct course names taken from the offline-video rows, in HashSet iteration order. The
	 * first download list shows them and indexes them by click position.
	 */
	private ArrayList<String> down_first_list_data;
	private ClassFirstListViewAdapter firstListAdapter;
	private DownListFirstAdapter mDownListFirstAdapter;
	private DownListSecondAdapter mDownListSecondAdapter;
	private ClassSecondListViewAdapter secondListAdapter;
	/**
	 * downListdata holds every offline-video row from the database. downDetailData holds one entry
	 * per lesson of the open course and keeps its select and in-list flags across grid page
	 * changes.
	 */
	private ArrayList<DownGridViewEntity> downListdata,downDetailData;
	private Bitmap classimg;
	private DbHelper mDbHelper;
	public static mHandler mhandler;
	private HashSet<String> downclassnamelist;
	private ArrayList<ClassFirstInfoEntity> firstListData;
	private ArrayList<ClassSecondInfoEntity> secondListData;
	/**
	 * classId selects what getSecondListTh loads. desc, ver and downurl are written by
	 * checkUpdateTh and read by the update dialog. firstClassIntro is the intro of the first-level
	 * item last clicked, and reloadList(2) shows it.
	 */
	private String classId,desc,ver,downurl,firstClassIntro;
	private ArrayList<ClassDetailEntity> classDetailData;
	private TextView delete_ok_tip,classnamemain,teachernamemain,timelengthmain,classinfotxt,down_total_space,down_free_space,
	down_use_space,down_other_space,down_secondlist_title,down_down_total_space,down_down_free_space,
	down_down_use_space,down_down_other_space;
	public static String userid,username,classname;
	private ProgressBar down_spaceBar,spaceBar;
	private RelativeLayout leftarea;
	private ArrayList<PDFFileEntity> pdfDetailData;
	private ListView pdfListView;
	/**
	 * Long-lived dialog shown on a first-list click. It is dismissed when the second list loads,
	 * on empty data, on an offline failure and at the end of updateRightPart. It is separate from
	 * mProgressDialog.
	 */
	private ProgressDialog pDialog;
	private BroadcastReceiver receiver=null;
	private LinearLayout rightarea_myclass,video_top_scroll,down_top_scroll;
	/**
	 * Message codes for mHandler. The values are distinct, so each message runs at most one block
	 * of handleMessage.
	 */
	public static final int INSERT_DOWN_DB=9,LOAD_SECONDLIST_OK=2,LOAD_FIRSTLIST_OK=0,LOAD_FIRSTLIST_ERR=1,LOAD_SECONDLIST_ERR=3,
			RIGHT_PART_BTN_PRESS=5,UPDATE_RIGHT_PART=4,UPDATE_RIGHT_EMPTY=13,NEED_REFRESH_DISKSPACE=10,NEED_PROGRESS_DIALOG=-1,
			LOAD_DATA_EMPTY=12,LOAD_CLASS_IMG_OK=6,NEED_REFRESH_DOWN_SECONDLIST=7,CHECK_UPDATE_NEW_VERSION=11,NEED_REFRESH_DOWN_FIRSTLIST=8;
	public static int screenX,screenY;
	/**
	 * isCanRefresh becomes true once updateRightPart has built a course pane and false after the
	 * second-list back button. While it is true, the My Class button and onResume rebuild the
	 * pane.
	 */
	private boolean ifWifi, isCanRefresh;
	private int downcount=0;
	private Button myclass_down_selectallbtn,startdownbtn,down_list_editbtn,downList_Second_backbtn;
	/**
	 * State of the select-all toggle; it is reset to false after downloads are queued.
	 */
	private boolean isSelectAll;
	private BroadcastReceiver receiver_net = null;
	private IntentFilter filter = null;
	/**
	 * Set to -1 by UPDATE_RIGHT_PART and the My Class button, and to 0 by UPDATE_RIGHT_EMPTY.
	 */
	public static int play=-1;
	/**
	 * lessonCount is the number of entries in classDetailData, or 0 for an empty course. Every
	 * grid and page-button loop is bounded by it.
	 */
	private int resizebtn,lessonCount;
	public static HashMap<String, ArrayList<String>>lessonslist;
	/**
	 * isNet stays false until MyReceiver sees an available network, and the worker threads read it
	 * to choose local-only loading. isPreDel is true while the second download list is in delete
	 * mode.
	 */
	public static boolean isNet,isPreDel;
	public static HashSet<String> preDelVids;
	/**
	 * Rows of the course opened in the download manager, loaded from the database by classname.
	 * Their positions match the rows of the second download list.
	 */
	public static ArrayList<DownVideoSecondListEntity>lessonData;
	/**
	 * Given to each second-list adapter. Its callback sends the same message as tapping a row
	 * outside delete mode.
	 */
	private DownListSecondAdapter.OnErrorListener listener=new DownListSecondAdapter.OnErrorListener() {
		
		@Override
		public void onErrorPause(int arg) {
			// PAUSE_DOWNLOAD with a vid and userid asks the download service to act on that lesson.
			// The progress dialog stays up until the service answers through mhandler.
			Message msg=new Message();
			Bundle b=new Bundle();
			b.putString("vid", lessonData.get(arg).getVid());
			b.putString("userid", userid);
			msg.setData(b);
			msg.what=DownloadService.PAUSE_DOWNLOAD;
			DownloadService.mHandler.sendMessage(msg);
			showProgressDialog("操作进行中，请稍后...");	
		}
	};
	private SharedPreferences mSharedPreferences;
	private GridView video_gridview,down_gridview;
	private VideoGridViewAdapter videoGridAdapter;
	private DownGridViewAdapter downGridAdapter;
	private ArrayList<VideoGridViewEntity> videoDetailData;
	/**
	 * Cells of the download grid's current page, at most 25. Cell i on page p stands for
	 * downDetailData entry p*25+i.
	 */
	private ArrayList<DownVideoGridViewEntity> down;
	private ProgressDialog mProgressDialog;

	@SuppressLint("HandlerLeak")
	public class mHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			// ver, desc and downurl were written by checkUpdateTh before it posted this code. The
			// upgrade button opens downurl with ACTION_VIEW; the continue button only closes the
			// dialog.
			if (msg.what==CHECK_UPDATE_NEW_VERSION) {
				AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
				mBuilder.setTitle("请升级新版本！-"+ver);
				mBuilder.setMessage(desc);
				mBuilder.setPositiveButton("立即升级", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(downurl);
						intent.setData(content_url);
						startActivity(intent);
					}
				});
				mBuilder.setNegativeButton("继续使用", null);
				mBuilder.show();
			}
			// reloadList takes the parsed first-level list from JsonParseUtil.
			if (msg.what==LOAD_FIRSTLIST_OK) {
				reloadList(1);
			}
			// The no-network dialog appears only when isNet is false; otherwise only the spinner
			// is closed.
			if (msg.what==LOAD_FIRSTLIST_ERR) {
				dismissProgressDialog();
				if (!isNet) {
					noNetTip();
				}
			}
			if (msg.what==LOAD_SECONDLIST_OK) {
				reloadList(LOAD_SECONDLIST_OK);
			}
			// Closes both dialogs, because an empty result can follow a first-list click, which
			// shows pDialog, or a second-list click, which shows mProgressDialog.
			if (msg.what==LOAD_DATA_EMPTY) {
				Toast.makeText(MainPageActivity.this, "暂无内容，请选择别的项！", Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				pDialog.dismiss();
			}
			
			if (msg.what==LOAD_SECONDLIST_ERR) {
				dismissProgressDialog();
				if (!isNet) {
					pDialog.dismiss();
					noNetTip();
				}
			}
			// num is the 1-based position reported by a grid cell. On the video tab (child 1) it
			// opens PlayerActivity for lesson num-1. On the download tab (child 2) it toggles that
			// lesson's selection.
			if (msg.what==RIGHT_PART_BTN_PRESS) {
				if (mViewFlipper_myclass.getDisplayedChild()==1) {        //单视频
						Intent intent=new Intent();
						intent.putExtra("netpath", classDetailData.get(msg.getData().getInt("num")-1).getFileurl());
						intent.putExtra("userid", userid);
						intent.putExtra("cwid", classDetailData.get(msg.getData().getInt("num")-1).getLessionsid());
						intent.setClass(MainPageActivity.this, PlayerActivity.class);
						startActivity(intent);
				}
				
				// Example: num 27 toggles downDetailData[26] and replaces cell (27-1)%25 = 1 of
				// the current page, keeping that cell's downloaded flag.
				if (mViewFlipper_myclass.getDisplayedChild()==2) {   //下载选择
					if (!downDetailData.get(msg.getData().getInt("num")-1).isSelect()) {
						downDetailData.get(msg.getData().getInt("num")-1).setSelect(true);
						down.set((msg.getData().getInt("num")-1)%25, new DownVideoGridViewEntity(true, down.get((msg.getData().getInt("num")-1)%25).isDowned()));
					}else {
						downDetailData.get(msg.getData().getInt("num")-1).setSelect(false);
						down.set((msg.getData().getInt("num")-1)%25, new DownVideoGridViewEntity(false, down.get((msg.getData().getInt("num")-1)%25).isDowned()));
					}
					downGridAdapter.notifyDataSetChanged();
					down_gridview.setAdapter(downGridAdapter);
					
					// The start button ends enabled only if some lesson is selected. The loop
					// breaks at the first selected lesson, and if none is selected the last pass
					// leaves the button disabled. With an empty downDetailData the button keeps
					// its previous state.
					for (int i = 0;i<downDetailData.size();i++) {
						if (downDetailData.get(i).isSelect()) {
							startdownbtn.setEnabled(true);
							startdownbtn.setClickable(true);
							startdownbtn.requestFocus();
							startdownbtn.setFocusable(true);
							startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_enable);
							break;
						}else {
							startdownbtn.setEnabled(false);
							startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_unable);
						}
					}
				}
			}
			// UPDATE_RIGHT_PART and UPDATE_RIGHT_EMPTY both rebuild the right pane. They differ
			// only in the value written to play.
			if (msg.what==UPDATE_RIGHT_PART) {
				play=-1;
				updateRightPart();
			}
			// getClassImgTh decoded the bitmap into classimg on its own thread; it is applied here
			// on the UI thread.
			if (msg.what==LOAD_CLASS_IMG_OK) {   //课程预览图片
				classimg_main.setImageBitmap(classimg);
			}
			
			if(msg.what==UPDATE_RIGHT_EMPTY){  //课程空对应数据传0
				play=0;
				updateRightPart();
			}
			
			// While isPreDel is true the rows are not reloaded, so the check marks being edited
			// stay on the list.
			if (msg.what==NEED_REFRESH_DOWN_SECONDLIST) {   //二级下载列表刷新
				dismissProgressDialog();
				if (!isPreDel) {
					// A null query result is replaced with an empty list, so later loops over
					// lessonData can run.
					lessonData=mDbHelper.getVideoOffLineListByClassName(userid, classname);	
					if (lessonData==null) {
						lessonData=new ArrayList<DownVideoSecondListEntity>();
					}
					try {
						mDownListSecondAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			}
			// Regroups all offline rows by getLesson into a distinct list and installs a new
			// first-list adapter; a null result gives an empty list. If anything throws, the old
			// adapter stays in place.
			if (msg.what==NEED_REFRESH_DOWN_FIRSTLIST) {  //一级下载列表刷新
				dismissProgressDialog();
			try {
				downListdata=mDbHelper.getVideoOffLineList();	
				if (downListdata!=null) {
					downclassnamelist=new HashSet<String>();
					for (int i = 0; i <downListdata.size(); i++) {
						downclassnamelist.add(downListdata.get(i).getLesson());
					}
					down_first_list_data=new ArrayList<String>();
					Iterator<String> mIterator=downclassnamelist.iterator();
					while (mIterator.hasNext()) {
						down_first_list_data.add(mIterator.next());
					}					
					mDownListFirstAdapter=new DownListFirstAdapter(down_first_list_data, MainPageActivity.this, userid);
				}else{
					downListdata=new ArrayList<DownGridViewEntity>();
					down_first_list_data=new ArrayList<String>();
					mDownListFirstAdapter=new DownListFirstAdapter(down_first_list_data, MainPageActivity.this, userid);
				}
				down_list_first.setAdapter(mDownListFirstAdapter);
			} catch (Exception e) {
			}
			}
			
			// Clears the static DownGridViewAdapter.preDown flag once the insert is reported.
			if (msg.what==INSERT_DOWN_DB) {
				dismissProgressDialog();
				Toast.makeText(MainPageActivity.this, "您的下载已经开始！", Toast.LENGTH_SHORT).show();
				DownGridViewAdapter.preDown=false;
			}
			if (msg.what==NEED_REFRESH_DISKSPACE) {
				getDiskSpace();
			}
		}
	}
	
	/**
	 * Runs off the UI thread. It reads VerResponse.Results[0] and keeps its Ver, details and url
	 * values in ver, desc and downurl for the dialog that mhandler shows.
	 */
	class checkUpdateTh extends Thread{
		@Override
		public void run() {
			super.run();
			HttpGet mHttpGet=new HttpGet(APPConf.CHECK_UPDATE_URL);
			HttpResponse httpResponse;
			try {
				httpResponse = new DefaultHttpClient().execute(mHttpGet);
				String result=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				JSONObject mJsonObject = new JSONObject(result);
				JSONObject mJsonObject2=mJsonObject.getJSONObject("VerResponse");
				JSONArray downarray=mJsonObject2.getJSONArray("Results");
				JSONObject downobj=downarray.getJSONObject(0);
				ver=downobj.getString("Ver");
				desc=downobj.getString("details");
				downurl=downobj.getString("url");
				// Any reported version other than exactly APPConf.VERSION counts as new and
				// triggers the prompt. Network or JSON errors are silently ignored.
				if (!ver.equals(APPConf.VERSION)) {
					mhandler.sendEmptyMessage(CHECK_UPDATE_NEW_VERSION);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Starts the check and returns at once; the dialog appears only if the handler receives
	 * CHECK_UPDATE_NEW_VERSION.
	 */
	private void checkUpdate() {
		new checkUpdateTh().start();
	}
	/**
	 * The spinner is shown first, then loading starts. firstListData is an empty list until
	 * reloadList(1) replaces it with the parsed one.
	 */
	private void showMyClassList(){
		showProgressDialog("加载中");
		new getFirstListTh().start();
		firstListData=new ArrayList<ClassFirstInfoEntity>();
		firstList.setFocusable(true);
	}
	
	/**
	 * Any DownloadManager completion broadcast, whatever the download, shows a toast and rebuilds
	 * the PDF list from pdfDetailData. onDestroy unregisters this receiver.
	 */
	private void setReceiver(){
		receiver=new BroadcastReceiver() {  ///注册广播接收器
			@Override   //重写相关方法
			public void onReceive(Context context, Intent intent) {
				Toast.makeText(MainPageActivity.this, "下载完成！", Toast.LENGTH_SHORT).show();
				pdfListView.setAdapter(new PDFDownListViewAdapter(pdfDetailData, MainPageActivity.this));
			}
		};
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Must run before initAPP starts any threads, because it creates mhandler, which checkUpdateTh
	 * posts to. userid comes from the launching intent's userid extra, and username comes from
	 * LoginActivity's static field.
	 */
	private void getUserInfo(){
		userid=getIntent().getStringExtra("userid");
		username=LoginActivity.username;
		mhandler=new mHandler();
		// Each directory is created when its path is missing or is a plain file. The download
		// directory is per user: external storage plus LOCAL_DOWNLOAD_PATH plus the username.
		File mFile=new File(APPConf.LOCAL_CACHE_PATH);   //创建缓存目录
		if (mFile.isFile()||mFile.exists()==false) {
			mFile.mkdirs();
		}
		mFile=new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH+LoginActivity.username);
		if (mFile.isFile()||mFile.exists()==false) {
			mFile.mkdirs();
		}
		mFile=new File(APPConf.LOCAL_VIDEO_CACHE_PATH);
		if (mFile.isFile()||mFile.exists()==false) {
			mFile.mkdirs();
		}
	}
	
	/**
	 * Fills two copies of the same storage summary, one on the course page and one in the download
	 * manager. Elements 0 and 1 of getSdCardInfo() are shown as total and free, and the download
	 * figure is the size of the whole download folder. Other is total minus downloads minus free:
	 * a total of 16 GB, 6 GB free and 2 GB of downloads gives 8 GB.
	 */
	private void getDiskSpace(){
		down_total_space.setText(calcSpace(GetSDCardInfo.getSdCardInfo()[0])+"GB");
		down_free_space.setText("剩余："+calcSpace(GetSDCardInfo.getSdCardInfo()[1])+"GB");
		down_use_space.setText("下载："+calcSpace(GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH)))+"GB");
		down_other_space.setText("其他："+calcSpace(GetSDCardInfo.getSdCardInfo()[0]-GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH))-GetSDCardInfo.getSdCardInfo()[1])+"GB");
		// Both bars run from 0 to 100. Secondary progress is element 2 over element 0 as a
		// percent, and primary progress is element 2 minus the download folder over element 0.
		// Example: element 2 at 10 GB of 16 GB with 2 GB of downloads gives 62 and 50.
		spaceBar.setMax(100);
		spaceBar.setSecondaryProgress((int)(GetSDCardInfo.getSdCardInfo()[2]*1.0/GetSDCardInfo.getSdCardInfo()[0]*100));
		spaceBar.setProgress((int)((GetSDCardInfo.getSdCardInfo()[2]-GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH)))*1.0/GetSDCardInfo.getSdCardInfo()[0]*100));	
		
		
		down_down_total_space.setText("总量："+calcSpace(GetSDCardInfo.getSdCardInfo()[0])+"GB");
		down_down_free_space.setText("剩余："+calcSpace(GetSDCardInfo.getSdCardInfo()[1])+"GB");
		down_down_use_space.setText("下载："+calcSpace(GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH)))+"GB");
		down_down_other_space.setText("其他："+calcSpace(GetSDCardInfo.getSdCardInfo()[0]-GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH))-GetSDCardInfo.getSdCardInfo()[1])+"GB");
		down_spaceBar.setMax(100);
		down_spaceBar.setSecondaryProgress((int)(GetSDCardInfo.getSdCardInfo()[2]*1.0/GetSDCardInfo.getSdCardInfo()[0]*100));
		down_spaceBar.setProgress((int)((GetSDCardInfo.getSdCardInfo()[2]-GetFolderSpaceUtil.getFolderSpace(new File(Environment.getExternalStorageDirectory()+APPConf.LOCAL_DOWNLOAD_PATH)))*1.0/GetSDCardInfo.getSdCardInfo()[0]*100));	
		}
	
	/**
	 * Sends ADD_NEW_DOWN to DownloadService and ignores any exception from the send, then groups
	 * the offline rows by getLesson into the first download list. mDbHelper is assigned here, and
	 * every later grid build uses it. The service is started only when the database returns a
	 * non-null list.
	 */
	private void getDownList() {
		try {
			DownloadService.mHandler.sendEmptyMessage(DownloadService.ADD_NEW_DOWN);
		} catch (Exception e) {
		}
		mDbHelper=DbHelper.getInstance(this);
		downclassnamelist=new HashSet<String>();
		downListdata=mDbHelper.getVideoOffLineList();   //传的是文件下载的属性，文件名
		if (downListdata!=null) {
			for(int i = 0;i<downListdata.size();i++){
				downclassnamelist.add(downListdata.get(i).getLesson());
			}
			down_first_list_data=new ArrayList<String>();
			Iterator<String> mIterator=downclassnamelist.iterator();
			while (mIterator.hasNext()) {
				down_first_list_data.add(mIterator.next());
			}					
			mDownListFirstAdapter=new DownListFirstAdapter(down_first_list_data, MainPageActivity.this, userid);
			down_list_first.setAdapter(mDownListFirstAdapter);
			startService(new Intent(MainPageActivity.this,DownloadService.class));
		}
	}
	
	// 字节数换算成GB，保留两位小数
	private float calcSpace(long space) {
		// Truncates rather than rounds. For 1,234,567,890 bytes: that is 1.1498 GB, times 100 is
		// 114.98, the cast gives 114, so 1.14 is returned.
		return (int)(space*1.0/1024.0/1024.0/1024.0*100.0)*1.0f/100.0f;
	}
	
	/**
	 * Order matters. getDiskSpace needs the views from initWidget, getUserInfo creates mhandler
	 * and the cache directories, getDownList sets mDbHelper, and checkUpdate starts its thread
	 * last.
	 */
	private void initAPP(){
		instance=this;
		getDiskSpace();
		getUserInfo();
		setReceiver();
		showMyClassList();
		getDownList();
		checkUpdate();
	}
	
		/**
		 * pDialog and the connectivity receiver are set up before initWidget and initAPP.
		 * setWidgetListener runs last, after initAPP has created the fields the listeners read.
		 */
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main_page);
			AppManager.getInstance().addActivity(this);  //程序管理,加入activity堆栈
			pDialog=new ProgressDialog(this);
			pDialog.setTitle("请稍等");
			pDialog.setMessage("正在加载,请等待.....");
			filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver_net = new MyReceiver();
			registerReceiver(receiver_net, filter);
			initWidget();
			initAPP();
			setWidgetListener();
		}
		
		/**
		 * Back opens the exit dialog and returns true, so the default back handling never finishes
		 * the activity; only the dialog's confirm button calls finish. Other keys go to the
		 * superclass.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				AlertDialog.Builder mBuilder=new AlertDialog.Builder(this)
												.setTitle("注意")
												.setMessage("您确定要退出吗？")
												.setPositiveButton("是的", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														finish();
													}
												})
												.setNegativeButton("取消", null);
				mBuilder.show();	
			}
			return keyCode==KeyEvent.KEYCODE_BACK||super.onKeyDown(keyCode, event);
		}
		
		/**
		 * commonWidget must run first, because it sets screenX and screenY, which the other two
		 * methods use for sizes.
		 */
		private void initWidget() {
			commonWidget();
			myClassWidget();
			downMgrWidget();
		}
		/**
		 * The download manager's middle column gets the full screen height and 320/1024 of the
		 * screen width; on a 1280-pixel-wide screen that is 400 pixels.
		 */
		private void downMgrWidget() {
			midarea_down=(ViewFlipper) findViewById(R.id.midarea_down_main);
			down_list_first=(ListView) findViewById(R.id.listview_firstlist_down_main);
			ViewGroup.LayoutParams lp = midarea_down.getLayoutParams();
			lp.height=screenY;
			lp.width=screenX*320/1024;
			midarea_down.setLayoutParams(lp);	
			downList_Second_backbtn=(Button) findViewById(R.id.backbtn_secondlist_down_main);
			down_list_second=(ListView) findViewById(R.id.listview_secondlist_down_main);
			down_list_editbtn=(Button) findViewById(R.id.editbtn_secondlist_down_main);
			down_down_total_space=(TextView) findViewById(R.id.down_bottom_allspace);
			down_down_free_space=(TextView) findViewById(R.id.down_bottom_freespace_txt);
			down_down_use_space=(TextView) findViewById(R.id.down_bottom_usespace_txt);
			down_down_other_space=(TextView) findViewById(R.id.down_bottom_otherspace_txt);
			down_spaceBar=(ProgressBar) findViewById(R.id.down_bottom_progress);
			down_secondlist_title=(TextView) findViewById(R.id.listview_title_secondlist_down_main);
			delete_ok_tip=(TextView) findViewById(R.id.listview_secondlist_delete_ok);
		}
		/**
		 * Looks up the course page views and splits the width 64:320:640 out of 1024 for the left,
		 * middle and right columns; on a 1280-pixel screen that is 80, 400 and 800 pixels. The
		 * start-download button begins disabled.
		 */
		private void myClassWidget() {
			classimg_main=(ImageView) findViewById(R.id.classimg_main);
			firstList=(ListView) findViewById(R.id.listview_firstlist_main);
			secondList=(ListView) findViewById(R.id.listview_secondlist_main);
			leftarea=(RelativeLayout) findViewById(R.id.leftarea_main);
			mViewFlipper_myclass=(ViewFlipper) findViewById(R.id.viewflipper_myclass);
			midarea_myclass=(ViewFlipper) findViewById(R.id.midarea_main);
			rightarea_myclass=(LinearLayout) findViewById(R.id.rightarea_main);
			intro_myclass=(Button) findViewById(R.id.introbtn_main);
			down_myclass=(Button) findViewById(R.id.downbtn_main);
			pdf_myclass=(Button) findViewById(R.id.pdfbtn_main);
			ask_myclass=(Button) findViewById(R.id.askbtn_main);
			video_myclass=(Button) findViewById(R.id.videobtn_main);
			secondlist_back_myclass=(Button) findViewById(R.id.backbtn_secondlist_main);
			classnamemain=(TextView) findViewById(R.id.classname_main);
			teachernamemain=(TextView) findViewById(R.id.teachername_main);
			timelengthmain=(TextView) findViewById(R.id.timelength_main);
			classinfotxt=(TextView) findViewById(R.id.classintrotxt_main);
			pdfListView=(ListView) findViewById(R.id.pdf_listview_main);
			video_top_scroll=(LinearLayout) findViewById(R.id.video_top_scroll);
			video_gridview=(GridView) findViewById(R.id.video_gridview);
			down_total_space=(TextView) findViewById(R.id.down_bottom_allspace_main);
			down_free_space=(TextView) findViewById(R.id.down_bottom_freespace_txt_main);
			down_use_space=(TextView) findViewById(R.id.down_bottom_usespace_txt_main);
			down_other_space=(TextView) findViewById(R.id.down_bottom_otherspace_txt_main);
			spaceBar=(ProgressBar) findViewById(R.id.down_bottom_progress_main);
			down_gridview=(GridView) findViewById(R.id.down_gridview);
			down_top_scroll=(LinearLayout) findViewById(R.id.down_top_scroll);
			startdownbtn=(Button) findViewById(R.id.down_bottom_downbtn_main);
			startdownbtn.bringToFront();
			startdownbtn.setEnabled(false);
			startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_unable);
			myclass_down_selectallbtn=(Button) findViewById(R.id.down_select_all_btn_main);
			ViewGroup.LayoutParams lp = leftarea.getLayoutParams();
			lp.height=screenY;
			lp.width=screenX*64/1024;
			leftarea.setLayoutParams(lp);	
			lp = midarea_myclass.getLayoutParams();
			lp.height=screenY;
			lp.width=screenX*320/1024;
			midarea_myclass.setLayoutParams(lp);	
			lp = rightarea_myclass.getLayoutParams();
			lp.height=screenY;
			lp.width=screenX*640/1024;
			rightarea_myclass.setLayoutParams(lp);	
		}
		/**
		 * Page 0 of allPage, the course browser, is shown as pressed at start.
		 */
		private void commonWidget() {
			DisplayMetrics display = this.getResources().getDisplayMetrics();
			 screenX = display.widthPixels;
			 screenY = display.heightPixels;
			myClassBtn=(Button) findViewById(R.id.myclass_mainpage);
			downloadMgrBtn=(Button) findViewById(R.id.downmgr_mainpage);
			setupBtn=(Button) findViewById(R.id.setup_mainpage);
			allPage=(ViewFlipper) findViewById(R.id.allpage_main);
			myClassBtn.setBackgroundResource(R.drawable.main_myclass_press);
			downloadMgrBtn.setBackgroundResource(R.drawable.main_downmgr_npress);
		}
		/**
		 * Level 1 closes mProgressDialog. Level 2 also shows firstClassIntro, read as HTML, in the
		 * intro text and closes pDialog. Any other level does nothing.
		 */
		private void reloadList(int listLevel){
			switch (listLevel) {   //通过所传入的等级判断刷新一级还是二级列表
			case 1:
				firstListData=JsonParseUtil.getmClassFirstInfoEntities();
				firstListAdapter=new ClassFirstListViewAdapter(firstListData,this);
				firstList.setAdapter(firstListAdapter);
				dismissProgressDialog();
				break;
			case 2:
				secondListData=JsonParseUtil.getmClassSecondInfoEntities();
				secondListAdapter=new ClassSecondListViewAdapter(secondListData,this);
				secondList.setAdapter(secondListAdapter);
				classinfotxt.setText(Html.fromHtml(firstClassIntro));
				pDialog.dismiss();
				break;
			default:
				break;
			}
		}
		
		/**
		 * Offline, only the local JSON is parsed. Online, the local copy is parsed first and then
		 * the server reply for userid and username.
		 */
		class getFirstListTh extends Thread{  //获取课程一级目录数据线程

			@Override
			public void run() {
				super.run();
				//这里进行联网操作
				if (isNet) {
					JsonParseUtil.jsonParse_firstList(ServerCommunicationUtil.localgetMyClassJson());
					JsonParseUtil.jsonParse_firstList(ServerCommunicationUtil.getMyClassJson(userid,username));
				}else {
					JsonParseUtil.jsonParse_firstList(ServerCommunicationUtil.localgetMyClassJson());					
				}
			}
		}
		
		/**
		 * Loads lessons for the current classId; both list click handlers set it before starting
		 * this thread.
		 */
		class getSecondListTh extends Thread{ //获取二级课程数据线程
			@Override
			public void run() {
				super.run();
				//这里进行联网操作
				if (isNet) {
					JsonParseUtil.jsonParse_secondList(ServerCommunicationUtil.localgetMyLessonJson(classId));
					if (ServerCommunicationUtil.getMyLessonJson(classId)!=null) {
						JsonParseUtil.jsonParse_secondList(ServerCommunicationUtil.getMyLessonJson(classId));
					}else {
						// The toast is shown on the UI thread, so this worker thread ends.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainPageActivity.this, "暂时无内容，请重试！", Toast.LENGTH_LONG).show();
							}
						});
					}
				}else {
					JsonParseUtil.jsonParse_secondList(ServerCommunicationUtil.localgetMyLessonJson(classId));
				}
			}
		}
		
		/**
		 * Downloads the first detail's class image into classimg and posts LOAD_CLASS_IMG_OK, so
		 * the bitmap is set on the UI thread. On an exception the stack trace is printed and no
		 * message is sent.
		 */
		class getClassImgTh extends Thread{  //获取课程预览图片线程

		@Override
		public void run() {
			super.run();
			try {
				if (classDetailData.isEmpty()||classDetailData.size()==0){
					Toast.makeText(MainPageActivity.this, "暂时没有内容！", Toast.LENGTH_LONG).show();
				}else{
					String picImg=classDetailData.get(0).getClassimg();
					URL mURL=new URL(picImg);
					URLConnection conn=mURL.openConnection();
					conn.connect();
					InputStream is=conn.getInputStream();
					classimg=BitmapFactory.decodeStream(is);
					is.close();
					Message msg=new Message();
					msg.what=LOAD_CLASS_IMG_OK;
					mhandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
		 /**
		  * Rebuilds the right pane for the course whose details JsonParseUtil last parsed. All
		  * five tab buttons are sized to the intro button's current width and restyled, then the
		  * PDF list is reloaded and the image thread started. For a non-empty course it fills the
		  * header and page 1 of the video grid. It ends by rebuilding the page buttons, setting
		  * isCanRefresh and closing both dialogs.
		  */
		 public void updateRightPart(){
			 DownGridViewAdapter.preDown=false;
			 resizebtn=intro_myclass.getRight()-intro_myclass.getLeft();
				intro_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
				intro_myclass.setTextColor(Color.WHITE);
				intro_myclass.setWidth(resizebtn);
				video_myclass.setWidth(resizebtn);
				ask_myclass.setWidth(resizebtn);
				pdf_myclass.setWidth(resizebtn);
				down_myclass.setWidth(resizebtn);   //设置每个选项的大小
				video_myclass.setBackgroundResource(0);
				video_myclass.setTextColor(Color.parseColor("#757575"));
				down_myclass.setBackgroundResource(0);
				down_myclass.setTextColor(Color.parseColor("#757575"));
				pdf_myclass.setBackgroundResource(0);
				pdf_myclass.setTextColor(Color.parseColor("#757575"));
				ask_myclass.setBackgroundColor(0);
				ask_myclass.setTextColor(Color.parseColor("#757575"));
				pdfDetailData=JsonParseUtil.getmPdfFileEntities();
				pdfListView.setAdapter(new PDFDownListViewAdapter(pdfDetailData, MainPageActivity.this));
			 classDetailData=JsonParseUtil.getmClassDetailEntities();    //获取课程视频等详情
			 new getClassImgTh().start();   //加载图片
			 // An empty detail list shows a toast, and the grid and page buttons below are rebuilt
			 // for 0 lessons, so none of the previous course's lessons stays on them.
			 if (classDetailData.isEmpty()||classDetailData.size()==0) {
				 Toast.makeText(MainPageActivity.this, "暂时没有内容！", Toast.LENGTH_LONG).show();
				 lessonCount=0;
				 videoDetailData=new ArrayList<VideoGridViewEntity>();
			}else{
			classnamemain.setText(classDetailData.get(0).getClasstitle());   //左侧显示课程名等信息
			teachernamemain.setText("授课教师："+classDetailData.get(0).getTeachername());
			videoDetailData=new ArrayList<VideoGridViewEntity>();
			downDetailData=new ArrayList<DownGridViewEntity>();
			lessonCount=classDetailData.size();  //课程集数
			timelengthmain.setText("学习课时："+lessonCount+" 学时");  //暂时将课时当做课程集数
			rightarea_myclass.setVisibility(View.VISIBLE);
			mViewFlipper_myclass.setDisplayedChild(1);
			video_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
			video_myclass.setTextColor(Color.WHITE);
			intro_myclass.setBackgroundResource(0);
			intro_myclass.setTextColor(Color.parseColor("#757575"));
			down_myclass.setBackgroundResource(0);
			down_myclass.setTextColor(Color.parseColor("#757575"));
			pdf_myclass.setBackgroundResource(0);
			pdf_myclass.setTextColor(Color.parseColor("#757575"));
			ask_myclass.setBackgroundColor(0);
			ask_myclass.setTextColor(Color.parseColor("#757575"));
			videoDetailData=new ArrayList<VideoGridViewEntity>();
			// Page 1 holds min(lessonCount, 30) cells. Each fileurl must contain videoID= followed
			// by a value with an underscore. For videoID=A_B&..., B is used for the download
			// state, and getLessonHistory receives B and then A.
			if (lessonCount<=30) {
				for (int k = 0; k < lessonCount; k++) {
					String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
					boolean isDowned=false;
					if (state!=null) {
						// In the video grid, only DOWN_FINISH marks a lesson as downloaded. Any
						// other value, or a missing row, shows as not downloaded.
						if (state.equals(DownloadService.DOWN_FINISH)) {
							isDowned=true;
						}
					}
				 VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
				 videoDetailData.add(mVideoGridViewEntity);
			 }
			}else {
				for (int k = 0; k <30; k++) {
					String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
					boolean isDowned=false;
					if (state!=null) {
						if (state.equals(DownloadService.DOWN_FINISH)) {
							isDowned=true;
						}
					}
					VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
					videoDetailData.add(mVideoGridViewEntity);
				}
			}
			}
			// The adapter's offset says which page it shows; 0 is page 1.
			VideoGridViewAdapter.offset=0;
			videoGridAdapter=new VideoGridViewAdapter(MainPageActivity.this, videoDetailData);
			video_gridview.setAdapter(videoGridAdapter);
			// Creates lessonCount/30+1 page buttons, each labelled with its 1-based range.
			// Example: 45 lessons give two buttons, 1-30 and 31-45.
			video_top_scroll_btn=new Button[lessonCount/30+1];
			int offset_video=0;
			video_top_scroll.removeAllViews();
			 for (int k = 0; k < lessonCount/30+1; k++) {
				video_top_scroll_btn[k]=new Button(MainPageActivity.this);
				if (offset_video+30>=lessonCount) {
					video_top_scroll_btn[k].setText(offset_video+1+"-"+lessonCount);
					video_top_scroll_btn[k].setBackgroundResource(0);
				}else {
					video_top_scroll_btn[k].setText(offset_video+1+"-"+(offset_video+30));
					video_top_scroll_btn[k].setBackgroundResource(0);
				}
				video_top_scroll_btn[k].setOnClickListener(new video_top_btn_listener(k));
				video_top_scroll.addView(video_top_scroll_btn[k]);
				offset_video+=30;
			 }
			 video_top_scroll_btn[0].setBackgroundResource(R.drawable.myclass_class_index_bg);
			 isCanRefresh=true;
			 dismissProgressDialog();
			 pDialog.dismiss();
		}
		 
		/**
		 * Does nothing when no dialog exists or the dialog is already hidden.
		 */
		private void dismissProgressDialog() {
			if (mProgressDialog!=null&&mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
		/**
		 * At most one mProgressDialog is visible: a visible one is closed before the new one
		 * replaces it. Touches outside the dialog do not cancel it.
		 */
		private void showProgressDialog(String string) {
			if (mProgressDialog!=null&&mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog=new ProgressDialog(this);
			mProgressDialog.setTitle("请稍候...");
			mProgressDialog.setMessage(string);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
		/**
		 * The listeners read fields that initAPP fills, so this runs after it.
		 */
		private void setWidgetListener(){
			commonListener();
			myClassListener();
			downMgrListener();
		}
		private void downMgrListener() {
			// In delete mode this cancels deletion and restores the edit button; otherwise it
			// slides back to the list of course names.
			downList_Second_backbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isPreDel) {
						downList_Second_backbtn.setBackgroundResource(R.drawable.main_midbackbtn);
						isPreDel=false;
						mDownListSecondAdapter.notifyDataSetChanged();
						down_list_editbtn.setVisibility(View.VISIBLE);
						down_list_editbtn.setBackgroundResource(R.drawable.main_down_secondlist_btn_edit);
					}else {
						midarea_down.setInAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_in_to_left));
						midarea_down.setOutAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_out_from_right));
						midarea_down.setDisplayedChild(0);
					}
				}
			});
			// The tapped name becomes the static classname, which is used later to reload
			// lessonData. A new adapter is built for that course's rows and wired to listener.
			down_list_first.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					classname=down_first_list_data.get(position);
					lessonData=mDbHelper.getVideoOffLineListByClassName(userid, classname);
					mDownListSecondAdapter=new DownListSecondAdapter(lessonData, classname, userid, MainPageActivity.this);
					mDownListSecondAdapter.setErrorListener(listener);
					down_list_second.setAdapter(mDownListSecondAdapter);
					down_secondlist_title.setText(down_first_list_data.get(position));
					midarea_down.setInAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_in_from_right));
					midarea_down.setOutAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_out_to_left));
					midarea_down.setDisplayedChild(1);
				}
			});
			// The first tap enters delete mode and hides the edit button until a row is checked;
			// the next tap asks for confirmation.
			down_list_editbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						
					if (isPreDel) {
						AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
						mBuilder.setTitle("您确定？");
						mBuilder.setMessage("确定要删除吗？");
						mBuilder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downList_Second_backbtn.setBackgroundResource(R.drawable.main_midbackbtn);
								down_list_editbtn.setBackgroundResource(R.drawable.main_down_secondlist_btn_edit);
								// The checked vids are stored in the static preDelVids before
								// DELETE_DOWNLOAD is sent. The service reads the set from here to
								// know what to delete.
								preDelVids=new HashSet<String>();
								for(int i= 0;i<lessonData.size();i++){
									if (lessonData.get(i).isChecked()) {
										preDelVids.add(lessonData.get(i).getVid());
									}
								}
								// The list is reloaded from the database before DELETE_DOWNLOAD is
								// sent. The tip counts preDelVids, which are the rows checked at
								// confirmation.
								lessonData=mDbHelper.getVideoOffLineListByClassName(userid, classname);	
								if (lessonData==null) {
									lessonData=new ArrayList<DownVideoSecondListEntity>();
								}
								DownloadService.mHandler.sendEmptyMessage(DownloadService.DELETE_DOWNLOAD);
						        mDownListSecondAdapter.notifyDataSetChanged();
						        isPreDel=false;
						        delete_ok_tip.setText("已删除"+preDelVids.size()+"个任务");
						        delete_ok_tip.setVisibility(View.VISIBLE);
						        // The tip is hidden again when the delete_ok animation ends.
						        Animation mAnimation=AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.delete_ok);
						        delete_ok_tip.setAnimation(mAnimation);
						        mAnimation.start();
						        mAnimation.setAnimationListener(new Animation.AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										delete_ok_tip.setVisibility(View.INVISIBLE);
									}
								});
							}
						});
						mBuilder.setNegativeButton("取消", null);
						mBuilder.show();	
					}else {
						downList_Second_backbtn.setBackgroundResource(R.drawable.main_midbackbtn_cancel);
						down_list_editbtn.setVisibility(View.INVISIBLE);
						down_list_editbtn.setBackgroundResource(R.drawable.main_down_secondlist_btn_del);
						mDownListSecondAdapter.notifyDataSetChanged();
						isPreDel=true;
					}
				}
			});
			// In delete mode a tap toggles that row's check, and the edit button is shown only
			// while at least one row is checked. Otherwise the tap sends PAUSE_DOWNLOAD for that
			// row's vid and waits on a spinner.
			down_list_second.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					if(isPreDel){
						if (lessonData.get(position).isChecked()) {
							lessonData.get(position).setChecked(false);
						}else {
							lessonData.get(position).setChecked(true);
						}
						down_list_editbtn.setVisibility(View.INVISIBLE);
						for (int i = 0; i < lessonData.size(); i++) {
							if (lessonData.get(i).isChecked()) {
								down_list_editbtn.setVisibility(View.VISIBLE);
								break;
							}
							
						}
						mDownListSecondAdapter.notifyDataSetChanged();
					}else {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("vid", lessonData.get(position).getVid());
						b.putString("userid", userid);
						msg.setData(b);
						msg.what = DownloadService.PAUSE_DOWNLOAD;
						DownloadService.mHandler.sendMessage(msg);
						showProgressDialog("操作进行中，请稍后...");
					}
				}
			});
		}
		private void myClassListener() {
			// Shows pDialog, slides to the second-level list and stores the clicked course's id
			// and intro. It then starts getSecondListTh, which reads classId.
			firstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					pDialog.show();
					midarea_myclass.setInAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_in_from_right));
					midarea_myclass.setOutAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_out_to_left));
					midarea_myclass.setDisplayedChild(1);
					classId=firstListData.get(position).getClassid();
					firstClassIntro=firstListData.get(position).getClassintro();
					new getSecondListTh().start();
				}
			});
			
			// Reuses getSecondListTh with the second-level item's id and shows the default image
			// until the new class image loads.
			secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					showProgressDialog("请稍候");
					classId=secondListData.get(position).getClassid();
					classimg_main.setImageResource(R.drawable.default_class_img);
					new getSecondListTh().start();
				}
			});
			
			// Each tab button shows its mViewFlipper_myclass child: 0 for intro, 1 video, 2 down,
			// 3 pdf and 4 ask. It shows itself as pressed and greys the other four.
			intro_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewFlipper_myclass.setDisplayedChild(0);
					intro_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					intro_myclass.setTextColor(Color.WHITE);
					video_myclass.setBackgroundResource(0);
					video_myclass.setTextColor(Color.parseColor("#757575"));
					down_myclass.setBackgroundResource(0);
					down_myclass.setTextColor(Color.parseColor("#757575"));
					pdf_myclass.setBackgroundResource(0);
					pdf_myclass.setTextColor(Color.parseColor("#757575"));
					ask_myclass.setBackgroundColor(0);
					ask_myclass.setTextColor(Color.parseColor("#757575"));
				}
			});
			
			// Rebuilds page 1 of the video grid and its page buttons from the classDetailData and
			// lessonCount left by the last updateRightPart, so download states are read fresh from
			// the database.
			video_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewFlipper_myclass.setDisplayedChild(1);
					video_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					video_myclass.setTextColor(Color.WHITE);
					intro_myclass.setBackgroundResource(0);
					intro_myclass.setTextColor(Color.parseColor("#757575"));
					down_myclass.setBackgroundResource(0);
					down_myclass.setTextColor(Color.parseColor("#757575"));
					pdf_myclass.setBackgroundResource(0);
					pdf_myclass.setTextColor(Color.parseColor("#757575"));
					ask_myclass.setBackgroundColor(0);
					ask_myclass.setTextColor(Color.parseColor("#757575"));
					videoDetailData=new ArrayList<VideoGridViewEntity>();
					if (lessonCount<=30) {
						for (int k = 0; k < lessonCount; k++) {
							String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
							boolean isDowned=false;
							if (state!=null) {
								if (state.equals(DownloadService.DOWN_FINISH)) {
									isDowned=true;
								}
							}
						 VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
							videoDetailData.add(mVideoGridViewEntity);
						}
					}else {
						for (int k = 0; k <30; k++) {
							String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
							boolean isDowned=false;
							if (state!=null) {
								if (state.equals(DownloadService.DOWN_FINISH)) {
									isDowned=true;
								}
							}
							VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
							videoDetailData.add(mVideoGridViewEntity);
						}
					}
					VideoGridViewAdapter.offset=0;
					videoGridAdapter=new VideoGridViewAdapter(MainPageActivity.this, videoDetailData);
					video_gridview.setAdapter(videoGridAdapter);
					video_top_scroll_btn=new Button[lessonCount/30+1];
					int offset_video=0;
					video_top_scroll.removeAllViews();
					 for (int k = 0; k < lessonCount/30+1; k++) {
						video_top_scroll_btn[k]=new Button(MainPageActivity.this);
						if (offset_video+30>=lessonCount) {
							video_top_scroll_btn[k].setText(offset_video+1+"-"+lessonCount);
							video_top_scroll_btn[k].setBackgroundResource(0);
						}else {
							video_top_scroll_btn[k].setText(offset_video+1+"-"+(offset_video+30));
							video_top_scroll_btn[k].setBackgroundResource(0);
						}
						video_top_scroll_btn[k].setOnClickListener(new video_top_btn_listener(k));
						video_top_scroll.addView(video_top_scroll_btn[k]);
						offset_video+=30;
					 }
					 video_top_scroll_btn[0].setBackgroundResource(R.drawable.myclass_class_index_bg);
				}
			});
			// Resets to page 1 with the start button disabled, and rebuilds downDetailData for
			// every lesson of the course, not only the visible page.
			down_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DownGridViewAdapter.offset=0;
					mViewFlipper_myclass.setDisplayedChild(2);
					startdownbtn.setEnabled(false);
					startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_unable);
					down_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					down_myclass.setTextColor(Color.WHITE);
					intro_myclass.setBackgroundResource(0);
					intro_myclass.setTextColor(Color.parseColor("#757575"));
					video_myclass.setBackgroundResource(0);
					video_myclass.setTextColor(Color.parseColor("#757575"));
					pdf_myclass.setBackgroundResource(0);
					pdf_myclass.setTextColor(Color.parseColor("#757575"));
					ask_myclass.setBackgroundColor(0);
					ask_myclass.setTextColor(Color.parseColor("#757575"));
					// The rows are rebuilt each time the tab opens, so each lesson is listed once.
					downDetailData=new ArrayList<DownGridViewEntity>();
					for(int i= 0;i<classDetailData.size();i++){
					String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
					boolean inList=false;
					if (state!=null) {
						// In the download grid, every download state counts as already
						// queued. Those lessons are treated as in the list and are skipped by
						// select-all.
						if (state.equals(DownloadService.DOWN_FINISH)||state.equals(DownloadService.DOWN_PAUSE)||state.equals(DownloadService.DOWN_WAIT)||state.equals(DownloadService.DOWN_DOING)) {
							inList=true;
						}
					}
					// Each new entry starts unselected, with state DOWN_WAIT and the strings "0"
					// and "0". Its third and fourth arguments are the parts of videoID after and
					// before the underscore.
					DownGridViewEntity mDownGridViewEntity=new DownGridViewEntity(inList, false, classDetailData.get(i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0], userid, classDetailData.get(i).getClasstitle(), classDetailData.get(i).getLessionstitle(), DownloadService.DOWN_WAIT, "0","0", classDetailData.get(i).getClassid(),"");
					downDetailData.add(mDownGridViewEntity);
					}
					// Page 1 gets min(lessonCount, 25) cells.
					down=new ArrayList<DownVideoGridViewEntity>();
					if (lessonCount<=25) {
						for (int i = 0; i < lessonCount; i++) {
							down.add(new DownVideoGridViewEntity(false, downDetailData.get(i).isInList()));
						}
					}else{
						for (int i = 0; i <25; i++) {
							down.add(new DownVideoGridViewEntity(false, downDetailData.get(i).isInList()));
						}
					}
					downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
					down_gridview.setAdapter(downGridAdapter);
					int offset_down=0;
					down_top_scroll.removeAllViews();
					// Creates lessonCount/25+1 buttons. Example: 60 lessons give 1-25, 26-50 and
					// 51-60.
					down_top_scroll_btn=new Button[lessonCount/25+1];
					for (int i = 0; i <lessonCount/25+1; i++) {
						down_top_scroll_btn[i]=new Button(MainPageActivity.this);
						if (offset_down+25>=lessonCount) {
							down_top_scroll_btn[i].setText(offset_down+1+"-"+lessonCount);
							down_top_scroll_btn[i].setBackgroundResource(0);
						}else {
							down_top_scroll_btn[i].setText(offset_down+1+"-"+(offset_down+25));
							down_top_scroll_btn[i].setBackgroundResource(0);
						}
						down_top_scroll_btn[i].setOnClickListener(new down_top_btn_listener(i));
						down_top_scroll.addView(down_top_scroll_btn[i]);
						offset_down+=25;
					}
					down_top_scroll_btn[0].setBackgroundResource(R.drawable.myclass_class_index_bg);
				}
			});    //下载
			
			pdf_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewFlipper_myclass.setDisplayedChild(3);
					pdf_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					pdf_myclass.setTextColor(Color.WHITE);
					video_myclass.setBackgroundResource(0);
					video_myclass.setTextColor(Color.parseColor("#757575"));
					down_myclass.setBackgroundResource(0);
					down_myclass.setTextColor(Color.parseColor("#757575"));
					intro_myclass.setBackgroundResource(0);
					intro_myclass.setTextColor(Color.parseColor("#757575"));
					ask_myclass.setBackgroundColor(0);
					ask_myclass.setTextColor(Color.parseColor("#757575"));
				}
			});
			
			ask_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewFlipper_myclass.setDisplayedChild(4);
					ask_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					ask_myclass.setTextColor(Color.WHITE);
					video_myclass.setBackgroundResource(0);
					video_myclass.setTextColor(Color.parseColor("#757575"));
					down_myclass.setBackgroundResource(0);
					down_myclass.setTextColor(Color.parseColor("#757575"));
					pdf_myclass.setBackgroundResource(0);
					pdf_myclass.setTextColor(Color.parseColor("#757575"));
					intro_myclass.setBackgroundColor(0);
					intro_myclass.setTextColor(Color.parseColor("#757575"));
				}
			});
			
			// Returns to the course list. It hides the right pane, clears the image, resets to the
			// intro tab and clears isCanRefresh, so the My Class button and onResume stop
			// rebuilding the pane.
			secondlist_back_myclass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightarea_myclass.setVisibility(View.INVISIBLE);
					classimg_main.setImageResource(0);
					midarea_myclass.setInAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_in_to_left));
					midarea_myclass.setOutAnimation(AnimationUtils.loadAnimation(MainPageActivity.this, R.anim.midarea_out_from_right));      
					midarea_myclass.setDisplayedChild(0);
					mViewFlipper_myclass.setDisplayedChild(0);
					intro_myclass.setBackgroundResource(R.drawable.main_myclass_btn_press);
					intro_myclass.setTextColor(Color.WHITE);
					video_myclass.setBackgroundResource(0);
					video_myclass.setTextColor(Color.parseColor("#757575"));
					down_myclass.setBackgroundResource(0);
					down_myclass.setTextColor(Color.parseColor("#757575"));
					pdf_myclass.setBackgroundResource(0);
					pdf_myclass.setTextColor(Color.parseColor("#757575"));
					ask_myclass.setBackgroundColor(0);
					ask_myclass.setTextColor(Color.parseColor("#757575"));
					isCanRefresh=false;
					
				}
			});
			
			// Offline, a failure dialog is shown. Online, on a mobile connection the wifi-only
			// preference stored under APPConf.SHAREDPREFERENCEKEY decides what happens; any other
			// network type goes straight to startDown.
			startdownbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!isNet) {
						AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
						mBuilder.setTitle("下载失败！");
						mBuilder.setMessage("请检查您的网络连接");
						mBuilder.setNegativeButton("我知道了", null);
						mBuilder.show();
					}else {
					mSharedPreferences=getSharedPreferences(APPConf.SHAREDPREFERENCEKEY, MODE_PRIVATE);
					ifWifi=mSharedPreferences.getBoolean("ifwifi", false);
					// MOBILE_NET stands for a mobile connection. With the wifi-only preference off,
					// the user must confirm. With it on, the download is refused.
					if (NetworkStateUtil.getNetWorkState(MainPageActivity.this)==NetworkStateUtil.MOBILE_NET) {    //判断目前是否使用的3G
						if (ifWifi==false) {    //如果没有启用Wifi环境下才下载
							AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
							mBuilder.setTitle("您确认？");
							mBuilder.setMessage("您当前使用的是3G网络，是否继续？");
							mBuilder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {    //如果继续下载
									startDown();
								}
							});
							mBuilder.setNegativeButton("取消", null);
							mBuilder.show();	
						}else {   //已经启用了wifi功能
							AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
							mBuilder.setTitle("下载失败");
							mBuilder.setMessage("wifi连接中断，请保持良好的网络状态以便观看和下载。");
							mBuilder.setNegativeButton("我知道了", null);   //这种我知道了是提示，点击后取消那个dialog
							mBuilder.show();
						}
					}else {
						startDown();
					}
				}}
			});//下载
			
			// The first tap selects every lesson not already in the download list, across all
			// pages, and marks every cell of the current page as selected. The start button is
			// enabled only if at least one such lesson exists. The second tap clears all
			// selections and disables the button.
			myclass_down_selectallbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {  //全选按钮设置
					if (!isSelectAll) {
						myclass_down_selectallbtn.setText("取消");
						for (int i = 0; i < downDetailData.size(); i++) {
							if (!downDetailData.get(i).isInList()) {
								downDetailData.get(i).setSelect(true);
								startdownbtn.setEnabled(true);
								startdownbtn.setClickable(true);
								startdownbtn.requestFocus();
								startdownbtn.setFocusable(true);
								startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_enable);
							}
						}
						for (int i = 0; i < down.size(); i++) {
							if (!down.get(i).isSelected()) {
								down.get(i).setSelected(true);
							}
						}
						downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
						down_gridview.setAdapter(downGridAdapter);
						isSelectAll = true;
					}else{
						myclass_down_selectallbtn.setText("全选");
						for (int i = 0; i < downDetailData.size(); i++) {
								downDetailData.get(i).setSelect(false);
						}
						for (int i = 0; i < down.size(); i++) {
							down.get(i).setSelected(false);
						}
						downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
						down_gridview.setAdapter(downGridAdapter);
						startdownbtn.setEnabled(false);
						startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_unable);
						isSelectAll = false;
					}
				}
			});
		}
		
		private void commonListener() {
			// Opens SetupActivity with the username extra.
			setupBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MainPageActivity.this,SetupActivity.class);
					intent.putExtra("username", username);
					startActivity(intent);
				}
			});
			// When a course pane is open it is rebuilt first; then page 0 of allPage is shown.
			myClassBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isCanRefresh) {
						play=-1;
						updateRightPart();
					}
					allPage.setDisplayedChild(0);
					setupBtn.setBackgroundResource(R.drawable.main_setup_npress);
					myClassBtn.setBackgroundResource(R.drawable.main_myclass_press);
					downloadMgrBtn.setBackgroundResource(R.drawable.main_downmgr_npress);
				}
			});
			downloadMgrBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					allPage.setDisplayedChild(1);
					setupBtn.setBackgroundResource(R.drawable.main_setup_npress);
					myClassBtn.setBackgroundResource(R.drawable.main_myclass_npress);
					downloadMgrBtn.setBackgroundResource(R.drawable.main_downmgr_press);
				}
			});
		}
		
		/**
		 * Counts the selected lessons and asks for confirmation, showing the count. The start
		 * button stays disabled after either answer until a new grid selection enables it again.
		 */
		private void startDown() {
			downcount=0;
			for (int i = 0; i < downDetailData.size(); i++) {
				if(downDetailData.get(i).isSelect()){
					downcount++;   //记录选择下载数量
				}
			}
			startdownbtn.setBackgroundResource(R.drawable.myclass_startdown_unable);   //防止重叠下载，禁用下载功能，使下载按钮变成灰色
			startdownbtn.setEnabled(false);
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
			mBuilder.setTitle("下载提示");
			mBuilder.setMessage("是否"+downcount+"条新的下载任务");
			// Cancelling clears the selection of every lesson; lessons already queued stay in the
			// list.
			mBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {    //在下载函数里面，取消重置所有选择
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < downDetailData.size(); i++) {
						downDetailData.get(i).setSelect(false);   //所有下载条目中都是没选择，不是选中，而且清0,恢复原本的颜色
					}
					for (int i = 0; i < down.size(); i++) {
						down.get(i).setSelected(false);
					}
					downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
					down_gridview.setAdapter(downGridAdapter);
				}
			});
			mBuilder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// isNet is checked again when the user confirms; offline, noNetTip is shown
					// and nothing is queued.
					if (isNet) {
					myclass_down_selectallbtn.setText("全选");
					isSelectAll = false;
					// Each selected lesson is marked as in the list, written as an offline-video
					// row and unselected. An insert error is printed and the loop continues.
					for (int i = 0; i <downDetailData.size(); i++) {
						if(downDetailData.get(i).isSelect()){
							downDetailData.get(i).setInList(true);
							try {
								mDbHelper.insertOffLineVideo(downDetailData.get(i).getVid(),downDetailData.get(i).getUid(),downDetailData.get(i).getUserid(),downDetailData.get(i).getLesson(),downDetailData.get(i).getTitle(),downDetailData.get(i).getSuccess(),downDetailData.get(i).getStart(),downDetailData.get(i).getEnd(),downDetailData.get(i).getClassid(),downDetailData.get(i).getExpired());
							} catch (Exception e) {
								e.printStackTrace();
							}
							downDetailData.get(i).setSelect(false);   //所有下载条目中都是没选择，不是选中，而且清0
						}
					}
					// Page buttons return to page 1 to match the grid, which is reset below.
					for(int i= 0;i<down_top_scroll_btn.length;i++)
					{
						down_top_scroll_btn[i].setBackgroundResource(0);
						down_top_scroll_btn[i].setEnabled(true);
					}
					down_top_scroll_btn[0].setBackgroundResource(R.drawable.myclass_class_index_bg);
					DownGridViewAdapter.offset=0;
					// Resets the cells to a full page one, at most 25, after the queued lessons are
					// marked in the list. The grid then shows those lessons as already added.
					int count = lessonCount<=25 ? lessonCount : 25;
					down.clear();
					for (int i = 0; i < count; i++) {
						down.add(new DownVideoGridViewEntity(false, downDetailData.get(i).isInList()));
					}
					downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
					down_gridview.setAdapter(downGridAdapter);
					
					// If sending to the service's handler throws, the service is started instead.
					try {
						DownloadService.mHandler.sendEmptyMessage(DownloadService.ADD_NEW_DOWN);
					} catch (Exception e) {
						startService(new Intent(MainPageActivity.this,DownloadService.class));
					}
					// The first download list is regrouped so the newly queued courses appear
					// there.
					downclassnamelist=new HashSet<String>();
					downListdata=mDbHelper.getVideoOffLineList();   //传的是文件下载的属性，文件名
					if (downListdata!=null) {
						for(int i = 0;i<downListdata.size();i++){
							downclassnamelist.add(downListdata.get(i).getLesson());
						}
						down_first_list_data=new ArrayList<String>();
						Iterator<String> mIterator=downclassnamelist.iterator();
						while (mIterator.hasNext()) {
							down_first_list_data.add(mIterator.next());
						}					
						mDownListFirstAdapter=new DownListFirstAdapter(down_first_list_data, MainPageActivity.this, userid);
						down_list_first.setAdapter(mDownListFirstAdapter);
					}
					
					// Logs a click_download statistics event with value 1, then reports how many
					// tasks were added; closing that dialog resets downcount.
					StatService.onEvent(MainPageActivity.this, "click_download", "下载", 1);
					AlertDialog.Builder mBuilder2=new AlertDialog.Builder(MainPageActivity.this).setTitle("提示").setMessage("您已添加"+downcount+"条任务，请去“下载管理”中查看").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downcount=0;
						}
					});
					mBuilder2.create().show();
				}else {
					noNetTip();
					
				}
					
					
				}
			});
		    mBuilder.show();	
		}
		/**
		 * Each page button carries its index. A click highlights it, sets
		 * VideoGridViewAdapter.offset to index*30 and refills videoDetailData with that page's
		 * lessons. Example: with 75 lessons, index 2 shows lessons 60 to 74 in 15 cells.
		 */
		class video_top_btn_listener implements View.OnClickListener{
			private int index=0;
			public video_top_btn_listener(int index) {
				this.index=index;
			}
			@Override
			public void onClick(View v) {
				for(int i= 0;i<video_top_scroll_btn.length;i++)
				{
					video_top_scroll_btn[i].setBackgroundResource(0);
					if (index==i) {
						video_top_scroll_btn[index].setBackgroundResource(R.drawable.myclass_class_index_bg);
					}else {
						video_top_scroll_btn[i].setEnabled(true);
					}
				}
				VideoGridViewAdapter.offset=index*30;
				videoDetailData.clear();
				// Page 1 stops early when fewer than 30 lessons exist.
				if (index==0) {
					for (int k = 0; k < 30; k++) {
						if (index*30+k>=classDetailData.size()) {
							break;
						}
						String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(index*30+k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
						boolean isDowned=false;
						if (state!=null) {
							if (state.equals(DownloadService.DOWN_FINISH)) {
								isDowned=true;
							}
						}
						VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(k).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
						videoDetailData.add(mVideoGridViewEntity);
					}
				}else {
					if (lessonCount-index*30>=30) {
						for (int i = 0; i < 30; i++) {
							String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
							boolean isDowned=false;
							if (state!=null) {
								if (state.equals(DownloadService.DOWN_FINISH)) {
									isDowned=true;
								}
							}
							VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
							videoDetailData.add(mVideoGridViewEntity);
						}
					}else {
						for (int i = 0; i < lessonCount-index*30; i++) {
							String state=mDbHelper.getVideoOffLineSuccessState(userid, classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1]);
							boolean isDowned=false;
							if (state!=null) {
								if (state.equals(DownloadService.DOWN_FINISH)) {
									isDowned=true;
								}
							}
							VideoGridViewEntity mVideoGridViewEntity=new VideoGridViewEntity(isDowned,mDbHelper.getLessonHistory(classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[1], classDetailData.get(index*30+i).getFileurl().split("videoID=")[1].split("[&]")[0].split("[_]")[0]));
							videoDetailData.add(mVideoGridViewEntity);
						}
					}
				}
				videoGridAdapter=new VideoGridViewAdapter(MainPageActivity.this, videoDetailData);
				video_gridview.setAdapter(videoGridAdapter);
			
			}
		}
		/**
		 * Pages the download grid the same way, 25 per page. Cells copy the select and in-list
		 * flags from downDetailData, so selections made on other pages survive a page change.
		 * Example: with 60 lessons, index 2 gives offset 50 and 10 cells for lessons 50 to 59.
		 */
		class down_top_btn_listener implements View.OnClickListener{
			private int index=0;
			public down_top_btn_listener(int index) {
				this.index=index;
			}
			@Override
			public void onClick(View v) {
				for (int i = 0; i <down_top_scroll_btn.length; i++) {
					down_top_scroll_btn[i].setBackgroundResource(0);
					if (index==i) {
						down_top_scroll_btn[i].setBackgroundResource(R.drawable.myclass_class_index_bg);
					}else {
						down_top_scroll_btn[i].setEnabled(true);
					}
				}
				DownGridViewAdapter.offset=index*25;
				down.clear();
				if (index==0) {
					for (int i = 0; i < 25 && i < lessonCount; i++) {
						down.add(new DownVideoGridViewEntity(downDetailData.get(i).isSelect(), downDetailData.get(i).isInList()));
					}
				}else {
					if (lessonCount-index*25>=25) {
						for (int i = 0; i <25; i++) {
							down.add(new DownVideoGridViewEntity(downDetailData.get(index*25+i).isSelect(), downDetailData.get(index*25+i).isInList()));
						}
					}else {
						for (int i = 0; i <lessonCount-index*25; i++) {
							down.add(new DownVideoGridViewEntity(downDetailData.get(index*25+i).isSelect(), downDetailData.get(index*25+i).isInList()));
						}
					}
				}
				downGridAdapter=new DownGridViewAdapter(MainPageActivity.this, down);
				down_gridview.setAdapter(downGridAdapter);
			}
		}
		
		/**
		 * Suggests restarting the app after a network change; closing the dialog does nothing
		 * else.
		 */
		private void noNetTip() {
			AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this);
			mBuilder.setTitle("提示");
			mBuilder.setMessage("您好像没有可用的网络连接，如果您刚刚更改了网络设置，请关闭程序，然后重新打开。");
			mBuilder.setNegativeButton("我知道了", null);
			mBuilder.show();
		}
		
		/**
		 * Registered in onCreate for CONNECTIVITY_ACTION and unregistered in onDestroy. Only the
		 * active network decides the result. If it exists and is available, isNet becomes true and
		 * a dialog names the network type and offers the wireless settings screen. Otherwise a
		 * toast is shown and isNet becomes false.
		 */
		class MyReceiver extends BroadcastReceiver{
			//当Connectivity Action发生变化会执行该方法
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager mConnectivityManager=(ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo dataNetworkInfo=mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo workNetworkInfo=mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				//获得了当前网络的信息
				NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
				Log.e("activeInfo", String.valueOf(activeInfo));
				if (activeInfo!=null&&activeInfo.isAvailable()){//当前网络是连接的
					isNet=true;
					String name=activeInfo.getTypeName();
					AlertDialog.Builder mBuilder=new AlertDialog.Builder(MainPageActivity.this).setTitle("温馨提示").setMessage("您正在使用"
							+name+"网络，观看在线课程和下载课程将消耗过多的流量,如果非WIFI,建议您切换到Wifi连接，或者观看已下载的课程。")
							.setPositiveButton("好的，请继续", null)
							.setNegativeButton("我要设置网络", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
								}
							});
					mBuilder.show();
				}else {
					Toast.makeText(MainPageActivity.this, "您的网络没有连接，自动进入离线状态", Toast.LENGTH_SHORT).show();
					isNet=false;
				}
			}

		}
		/**
		 * Rebuilds the course pane when one is open, so download states and history are read
		 * again. Before any course is loaded, videoGridAdapter is null and the resulting exception
		 * is swallowed.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			StatService.onResume(this); 
			try {
				if (isCanRefresh) {
					updateRightPart();
				}
				videoGridAdapter.notifyDataSetChanged();
				video_gridview.setAdapter(videoGridAdapter);
			} catch (Exception e) {
			}
			
		}
		
		/**
		 * Unregisters both receivers, ignoring exceptions, then calls AppManager's AppExit.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			try {
				unregisterReceiver(receiver);
				unregisterReceiver(receiver_net);
			} catch (Exception e) {
			}
			AppManager.getInstance().AppExit(this);
		}
		/**
		 * Pairs with StatService.onResume in onResume.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			StatService.onPause(this); 
		}
}
