/*
 * Runs offline video downloads as a started service with two downloaders side by side: downloader
 * 1 takes the even positions of the offline list read from DbHelper, downloader 2 the odd ones,
 * each skipping finished and paused entries. onStart calls init, which re-reads the list, resets
 * both positions and starts both walks. Listeners write progress to the database and, on a finish,
 * post ADD_NEW_DOWN so init runs again and picks the next waiting entries. Other components steer
 * the service through the static mHandler, null until the first onStart, while a background thread
 * requests list refreshes every second.
 */
package com.dorvonia.xwh.haoxue.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quasator.download.CCFileDownloader;
import com.quasator.download.DownloadListenner;
import com.quasator.player.CCVideoPlayHelper;
import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.entity.DownGridViewEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadService extends Service {

	/**
	 * Download states as stored in each entry's success string; they are compared with equals, so
	 * any other value makes a downloader stop its walk at that entry without starting it.
	 */
	public static final String DOWN_FINISH = "1";
	public static final String DOWN_PAUSE = "2";
	public static final String DOWN_DOING = "3";
	public static final String DOWN_WAIT = "-1";

	/**
	 * Message codes read from msg.what by taskHandler; PAUSE_DOWNLOAD also reads the "vid" and
	 * "userid" strings from the message Bundle.
	 */
	public static final int PAUSE_DOWNLOAD = 0x00;// 暂停离线下载
	public static final int DELETE_DOWNLOAD = 0x01;// 删除已下载的视频
	public static final int STOP_DOWNLOAD = 0x02;// 离线服务销毁
	public static final int ADD_NEW_DOWN = 0x03;// 增加离线下载
	public static final int CLEAR_DOWNLOAD = 0x04;// 清空下载项

	private CCFileDownloader mCcFileDownloader_1;// 定义视频下载器文件
	private CCFileDownloader mCcFileDownloader_2;// 定义视频下载器文件

	private mDownloadListener_1 downListener_1;// 下载监听器
	private mDownloadListener_2 downListener_2;

	/**
	 * Folder for .vdo files, ending in a separator so a vid plus ".vdo" can be appended directly;
	 * rebuilt in every init from the current username.
	 */
	private String downloadPath;

	private DbHelper mDbHelper;// 数据库操作的对象
	/**
	 * Offline list from the latest init; the listeners look up uid and userid at index_1 and
	 * index_2, so the list and both indexes are only replaced together in init.
	 */
	private ArrayList<DownGridViewEntity> data;
	private updateUITh mUiTh;
	/**
	 * Positions the two downloaders are on; they start at 0 and 1 and move by 2, so the two never
	 * take the same entry.
	 */
	private int index_1;
	private int index_2;

	/**
	 * Vid last reported by each downloader's progress callback; DELETE_DOWNLOAD uses them to tell
	 * whether a running download belongs to a vid queued for deletion.
	 */
	private String vid_1;
	private String vid_2;
	/**
	 * Static so other components can post commands; a new handler replaces it on every init.
	 */
	public static taskHandler mHandler;
	/**
	 * Set once a walk reaches a position inside the list and cleared on finish; progress is
	 * written to the database only while set.
	 */
	private boolean storage_1;
	private boolean storage_2;

	/**
	 * Returns null, so the service cannot be bound; it is driven by start requests and mHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The once-per-second UI refresh runs until the service is destroyed.
		mUiTh = new updateUITh();
		mUiTh.start();

	}

	/**
	 * Each start request reruns init, restarting both downloaders from the current database list.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		init();
	}

	/**
	 * Stops the refresh thread and pauses both downloaders; a null downloader throws, and the
	 * separate catches keep the second pause from being skipped.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiTh.interrupt();
		try {
			mCcFileDownloader_1.pauseDownload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mCcFileDownloader_2.pauseDownload();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		mDbHelper = DbHelper.getInstance(DownloadService.this);
		downloadPath = Environment.getExternalStorageDirectory()
				+ APPConf.LOCAL_DOWNLOAD_PATH + LoginActivity.username
				+ File.separator;
		// The no-argument Handler binds to the looper of the thread running init, the main thread
		// when called from onStart or from this handler.
		mHandler = new taskHandler();

		downListener_1 = new mDownloadListener_1();// 实例化下载监听器
		downListener_2 = new mDownloadListener_2();

		// With a list of a single entry, download_2 finds index 1 out of range and starts nothing.
		index_1 = 0;
		index_2 = 1;
		data = mDbHelper.getVideoOffLineList();
		// With no list nothing starts, but the refresh messages below are still sent.
		if (data != null) {
			download_1();
			download_2();
		}

		// Any exception from the sends is swallowed so a failed refresh cannot stop init.
		try {
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);

		} catch (Exception e) {
		}

	}

	// 下载器 1 处理偶数位置的离线项，跳过已完成和已暂停的
	private void download_1() {
		// Example with states FINISH, WAIT, PAUSE, DOING, WAIT at positions 0 to 4: this walk
		// skips 0 and 2 and starts 4, download_2 starts 1, and position 3 waits until 1 is marked
		// finished and a later init runs.
		if (index_1 < data.size()) {
			storage_1 = true;
			if (data.get(index_1).getSuccess().equals(DOWN_WAIT)
					|| data.get(index_1).getSuccess().equals(DOWN_DOING)) {
				File mFile = new File(downloadPath
						+ data.get(index_1).getVid() + ".vdo");// 视频下载文件
				mCcFileDownloader_1 = new CCFileDownloader(data.get(index_1)
						.getUid(), data.get(index_1).getVid(), mFile,
						downListener_1, CCVideoPlayHelper.DEFINITION_PAD);// 创建视频下载器
				// An existing file resumes from its current length in bytes; otherwise the
				// download starts at 0.
				if (mFile.exists()) {
					mCcFileDownloader_1.beginDownload(mFile.length());// 开始下载视频
				} else {
					mCcFileDownloader_1.beginDownload(0);// 开始下载视频
				}
			} else if (data.get(index_1).getSuccess().equals(DOWN_FINISH)
					|| data.get(index_1).getSuccess().equals(DOWN_PAUSE)) {
				// Moves to the next entry of the same parity; the recursion goes one level deeper
				// per skipped entry.
				index_1 = index_1 + 2;
				download_1();
			}
		}
	}

	// 下载器 2 处理奇数位置的离线项，跳过已完成和已暂停的
	private void download_2() {
		if (index_2 < data.size()) {
			storage_2 = true;
			if (data.get(index_2).getSuccess().equals(DOWN_WAIT)
					|| data.get(index_2).getSuccess().equals(DOWN_DOING)) {
				File mFile_2 = new File(downloadPath
						+ data.get(index_2).getVid() + ".vdo");
				mCcFileDownloader_2 = new CCFileDownloader(data.get(index_2)
						.getUid(), data.get(index_2).getVid(), mFile_2,
						downListener_2, CCVideoPlayHelper.DEFINITION_PAD);// 创建视频下载器
				if (mFile_2.exists()) {
					mCcFileDownloader_2.beginDownload(mFile_2.length());// 开始下载视频
				} else {
					mCcFileDownloader_2.beginDownload(0);// 开始下载视频
				}
			} else if ((data.get(index_2).getSuccess().equals(DOWN_FINISH) || data
					.get(index_2).getSuccess().equals(DOWN_PAUSE))) {
				index_2 = index_2 + 2;
				download_2();
			}
		}
	}

	class mDownloadListener_1 implements DownloadListenner {

		/**
		 * Marks the entry at index_1 finished using that entry's userid, not anything from the
		 * callback, which holds only while index_1 still points at the entry that was started.
		 */
		@Override
		public void handleFinish(String vid) {
			storage_1 = false;
			mDbHelper.updateOfflineVideoState(vid, data.get(index_1)
					.getUserid(), DOWN_FINISH);// 改变视频下载状态
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DISKSPACE);
			mCcFileDownloader_1 = null;
			// ADD_NEW_DOWN pauses both downloaders and reruns init; the other
			// downloader's task is restarted from its saved file length.
			mHandler.sendEmptyMessage(ADD_NEW_DOWN);
		}

		@Override
		public void handleException(Exception e, String vid) {
			// getMessage() can be null, which Log.e does not take.
			Log.e("download service", String.valueOf(e.getMessage()));
		}

		@Override
		public void handleStatus(String vid, int status) {
			Log.e("download service", vid + "------" + status);
		}

		/**
		 * Stores start and end in megabytes cut to two decimals: 1,572,864 bytes is 1.5 MB, times
		 * 100 is 150, back to 1.5, written as a string with state DOING; database errors are
		 * swallowed so the callback never throws.
		 */
		@Override
		public void handleProcess(long start, long end, String vid) {
			vid_1 = vid;
			try {
				if (storage_1) {
					mDbHelper.updateOfflineVideoProgress(vid_1,
							data.get(index_1).getUid(),
							((int) (((start * 1.0) / 1024.0 / 1024.0) * 100)) * 0.01
									+ "",
							((int) (((end * 1.0) / 1024.0 / 1024.0) * 100)) * 0.01
									+ "", DOWN_DOING);// 更新下载进度
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void handleDelete(String vid) {
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);
		}
	}

	/**
	 * Same flow as mDownloadListener_1 for the odd positions, except that exceptions and status
	 * changes are ignored without logging.
	 */
	class mDownloadListener_2 implements DownloadListenner {

		@Override
		public void handleFinish(String vid) {
			storage_2 = false;
			mDbHelper.updateOfflineVideoState(vid, data.get(index_2)
					.getUserid(), DOWN_FINISH);// 改变视频下载状态
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DISKSPACE);
			mCcFileDownloader_2 = null;
			mHandler.sendEmptyMessage(ADD_NEW_DOWN);

		}

		@Override
		public void handleException(Exception e, String vid) {

		}

		@Override
		public void handleStatus(String vid, int status) {

		}

		@Override
		public void handleProcess(long start, long end, String vid) {
			vid_2 = vid;
			try {
				if (storage_2) {
					mDbHelper.updateOfflineVideoProgress(vid_2, data.get(
							index_2).getUid(),
							((int) (((start * 1.0) / 1024.0 / 1024.0) * 100)) * 0.01
									+ "",
							((int) (((end * 1.0) / 1024.0 / 1024.0) * 100)) * 0.01
									+ "", DOWN_DOING);// 更新下载进度
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void handleDelete(String vid) {
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
			MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);
		}

	}

	@SuppressLint("HandlerLeak")
	public class taskHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			File mFile_1;// 视频的位置
			switch (msg.what) {
			// Pauses both downloaders, showing an alert when one is null, then flips the state of
			// the entry named in the Bundle: PAUSE becomes WAIT, WAIT or DOING becomes PAUSE,
			// FINISH stays; the final init restarts the walks, which now skip or include that
			// entry.
			case PAUSE_DOWNLOAD:
				try {
					if (mCcFileDownloader_1 == null) {
						new AlertDialog.Builder(DownloadService.this)
								.setTitle("提示")
								.setMessage("服务器暂时出现错误，请删除重新下载此项")
								.setPositiveButton("知道了", null).create().show();
					} else {
						mCcFileDownloader_1.pauseDownload();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					if (mCcFileDownloader_2 == null) {
						new AlertDialog.Builder(DownloadService.this)
								.setTitle("提示")
								.setMessage("服务器暂时出现错误，请删除重新下载此项")
								.setPositiveButton("知道了", null).create().show();
					} else {
						mCcFileDownloader_2.pauseDownload();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (mDbHelper.getVideoOffLineSuccessState(
						msg.getData().getString("userid"),
						msg.getData().getString("vid")).equals(DOWN_PAUSE)) {
					mDbHelper.updateOfflineVideoState(msg.getData().getString(
							"vid"), msg.getData().getString("userid"),
							DOWN_WAIT);
				} else if (mDbHelper.getVideoOffLineSuccessState(
						msg.getData().getString("userid"),
						msg.getData().getString("vid")).equals(DOWN_WAIT)
						|| mDbHelper.getVideoOffLineSuccessState(
								msg.getData().getString("userid"),
								msg.getData().getString("vid")).equals(
								DOWN_DOING)) {
					mDbHelper
							.updateOfflineVideoState(
									msg.getData().getString("vid"), msg
											.getData().getString("userid"),
									DOWN_PAUSE);
				}
				init();
				break;
			case DELETE_DOWNLOAD:
				try {
					if (mCcFileDownloader_1 == null) {
						new AlertDialog.Builder(DownloadService.this)
								.setTitle("提示")
								.setMessage("服务器暂时出现错误，请删除重新下载此项")
								.setPositiveButton("知道了", null).create().show();
					} else {
						mCcFileDownloader_1.pauseDownload();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					if (mCcFileDownloader_2 == null) {
						new AlertDialog.Builder(DownloadService.this)
								.setTitle("提示")
								.setMessage("服务器暂时出现错误，请删除重新下载此项")
								.setPositiveButton("知道了", null).create().show();
					} else {
						mCcFileDownloader_2.pauseDownload();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// If the vid a downloader last reported is queued in preDelVids, that download's
				// data and database row are removed and the vid forgotten.
				if (vid_1 != null
						&& MainPageActivity.preDelVids.contains(vid_1)) {
					try {
						mCcFileDownloader_1.deleteDownload();
					} catch (Exception e) {
					}
					mDbHelper.deleteVideoByVid(vid_1);
					vid_1=null;
				}
				if (vid_2 != null && MainPageActivity.preDelVids.contains(vid_2)) {
					try {
						mCcFileDownloader_2.deleteDownload();
					} catch (Exception e) {
					}
					mDbHelper.deleteVideoByVid(vid_2);
					vid_2=null;
				}
				// Both downloaders are dropped so init creates fresh ones; every queued vid is
				// then removed from the database and its .vdo file deleted if present, while
				// preDelVids itself is not emptied here.
				mCcFileDownloader_1=null;
				mCcFileDownloader_2=null;
				Iterator<String> delVids = MainPageActivity.preDelVids
						.iterator();
				while (delVids.hasNext()) {
					String vid = delVids.next();
					mDbHelper.deleteVideoByVid(vid);// 从数据库中删除此项
					mFile_1 = new File(downloadPath + vid
							+ ".vdo");// 视频下载文件
					if (mFile_1.exists())
						mFile_1.delete();
				}
				init();
				break;
			// Only pauses; nothing restarts until another command or start request runs init.
			case STOP_DOWNLOAD:
				try {
					mCcFileDownloader_1.pauseDownload();
				} catch (Exception e) {
				}
				try {
					mCcFileDownloader_2.pauseDownload();
				} catch (Exception e) {
				}
				break;
			case ADD_NEW_DOWN:
				try {
					// Pausing first lets init restart the downloader that was still running,
					// resuming from its file length.
					mCcFileDownloader_1.pauseDownload();
				} catch (Exception e) {
				}
				try {
					mCcFileDownloader_2.pauseDownload();
				} catch (Exception e) {
				}
				init();
				break;

			case CLEAR_DOWNLOAD:
				try {
					mCcFileDownloader_1.pauseDownload();
				} catch (Exception e) {
				}
				try {
					mCcFileDownloader_2.pauseDownload();
				} catch (Exception e) {
				}
				// Removes stored data for MainPageActivity.userid through the helper, then init
				// re-reads whatever list remains.
				mDbHelper.deleteAllTablesAndOfflineClass(MainPageActivity.userid);
				init();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Started in onCreate and interrupted in onDestroy.
	 */
	class updateUITh extends Thread {

		@Override
		public void run() {
			super.run();
			// Sends both list refreshes every second until interrupted; other errors are swallowed so
			// the loop keeps going.
			while (true) {
				try {
					// An interrupt that lands during the sends leaves the flag set, so the next
					// sleep throws at once and the thread still returns.
					sleep(1000);
					MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_FIRSTLIST);
					MainPageActivity.mhandler.sendEmptyMessage(MainPageActivity.NEED_REFRESH_DOWN_SECONDLIST);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
				}
			}
		}
	}

}
