/*
 * Plays a lesson video through CCVideoPlayHelper, or hands off to PlayOffLine when the database
 * marks the download finished. onCreate parses uid and vid from the "netpath" extra, then
 * initPlayer starts streaming directly on other networks, or after a confirmation on the mobile
 * network, resuming from the position DbHelper stored. Once playback starts, a one-shot timer
 * writes lesson history if isplaying is still true, and netSendTh reports the viewing over HTTP on
 * a background thread. Any key press saves the current position, and onResume leaves this screen
 * when PlayOffLine has set its isOffLine flag.
 */
package com.dorvonia.xwh.haoxue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.widget.MediaController;

import com.baidu.mobstat.StatService;
import com.quasator.player.CCVideoPlayHelper;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.service.DownloadService;
import com.dorvonia.xwh.haoxue.util.NetworkStateUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlayerActivity extends Activity {
	private CCVideoPlayHelper mCCVideoView;
	private SharedPreferences mSharedPreferences;
	private ProgressDialog mProgressDialog;
	private DbHelper mDbHelper;
	/**
	 * vid and uid are parsed once in onCreate and then used as the key pair for every DbHelper
	 * call and for the player source.
	 */
	private String vid;
	private String uid;
	private String cwid;
	/**
	 * Set to true when playback is started and to false in onDestroy; the delayed history task
	 * reads it from the Timer thread.
	 */
	private boolean isplaying;
	private boolean ifWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		AppManager.getInstance().addActivity(this);
		this.outPutNetWorkInMain();
		showProgressDialog("视频正在缓冲，请稍等");
		mDbHelper = DbHelper.getInstance(PlayerActivity.this);
		String netPath = getIntent().getStringExtra("netpath");
		cwid = getIntent().getStringExtra("cwid");
		mCCVideoView = (CCVideoPlayHelper) findViewById(R.id.videoplayer);
		mCCVideoView.requestFocus();
		mCCVideoView.setMediaController(new MediaController(this));
		// videoID parameter has the form <uid>_<vid>
		uid = netPath.split("videoID=")[1].split("[&]")[0].split("[_]")[0];
		vid = netPath.split("videoID=")[1].split("[&]")[0].split("[_]")[1];
		// The download state is looked up with the intent's "userid" extra, not with the uid
		// parsed from the path.
		String success = mDbHelper.getVideoOffLineSuccessState(getIntent()
				.getStringExtra("userid"), vid);
		// A completed download (DOWN_FINISH) skips online playback entirely and the player is never
		// set up.
		if (success != null && success.equals(DownloadService.DOWN_FINISH)) {
			mProgressDialog.dismiss();
			Intent intent = new Intent();
			intent.putExtra("netpath", netPath);
			intent.setClass(PlayerActivity.this, PlayOffLine.class);
			PlayerActivity.this.startActivity(intent);
		} else if (MainPageActivity.isNet) {
			initPlayer();
		} else {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(
					PlayerActivity.this);
			mBuilder.setTitle("请确认");
			mBuilder.setMessage("网络未联接，请联网后观看");
			mBuilder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PlayerActivity.this.finish();
						}
					});
			mBuilder.show();
		}

	}

	/**
	 * The thread policy only logs disk and network access on the main thread, while the VM policy
	 * both logs and ends the process when a leaked SQLite object is detected.
	 */
	private void outPutNetWorkInMain() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyDeath()
				.penaltyLog().build());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProgressDialog.dismiss();
		this.isplaying = false;
	}

	/**
	 * Checks null and isShowing because onPrepared can call this after the dialog was already
	 * closed.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void showProgressDialog(String string) {
		// A new dialog replaces the field on each call, so only the latest one can be dismissed
		// through mProgressDialog.
		mProgressDialog = new ProgressDialog(PlayerActivity.this);
		mProgressDialog.setTitle("请稍候...");
		mProgressDialog.setMessage(string);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	private void initPlayer() {
		if (MainPageActivity.isNet) {
			mSharedPreferences = this.getSharedPreferences(APPConf.SHAREDPREFERENCEKEY,
					Context.MODE_PRIVATE);
			// A missing "ifwifi" entry reads as false, so the user is asked rather than refused.
			ifWifi = mSharedPreferences.getBoolean("ifwifi", false);
			// MOBILE_NET is handled as the mobile network, matching the 3G prompt below; with the
			// "ifwifi" preference on, playback is refused instead of asking.
			if (NetworkStateUtil.MOBILE_NET == NetworkStateUtil.getNetWorkState(PlayerActivity.this)) {
				if (!ifWifi) {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							PlayerActivity.this);
					mBuilder.setTitle("您确认？");
					mBuilder.setMessage("您当前使用的是3G网络，是否继续？");
					mBuilder.setPositiveButton("是的",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isplaying = true;
									Timer mTimer = new Timer();
									// record the lesson history once playback has run for six minutes
									TimerTask mTimerTask = new TimerTask() {

										@Override
										public void run() {
											if (isplaying) {
												mDbHelper
														.addOrUpdateLessonHistory(
																vid, uid);
												mDbHelper
														.updateClassVerification(
																vid, uid);
											}
										}
									};
									// The task runs once; if isplaying is false at that moment,
									// nothing is recorded for this session.
									mTimer.schedule(mTimerTask, 360000);
									mCCVideoView.setVideoCCURI(uid, vid, CCVideoPlayHelper.DEFINITION_PAD);
									mCCVideoView.start();
									// The stored position comes from the value onKeyDown saved for
									// the same vid and uid pair.
									mCCVideoView.seekTo(mDbHelper
											.getVideoPosition(vid, uid));
									mCCVideoView
											.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(
														MediaPlayer mp) {
													PlayerActivity.this.finish();
												}
											});
									mCCVideoView
											.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

												@Override
												public void onPrepared(
														MediaPlayer mp) {
													dismissProgressDialog();
												}
											});
									// The HTTP report starts as soon as playback is requested,
									// independent of the six-minute timer.
									new netSendTh().start();
								}
							});

					// Cancelling leaves the buffering dialog open and the player unstarted.
					mBuilder.setNegativeButton("取消", null);

					mBuilder.show();
				} else {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							PlayerActivity.this);
					mBuilder.setTitle("播放失败");
					mBuilder.setMessage("wifi连接中断，请保持良好的网络状态以便观看和下载。");
					mBuilder.setNegativeButton("我知道了", null);
					mBuilder.show();
				}
			} else {

				// Same start sequence as the mobile confirmation handler, run without asking.
				isplaying = true;
				Timer mTimer = new Timer();
				// record the lesson history once playback has run for six minutes
				TimerTask mTimerTask = new TimerTask() {

					@Override
					public void run() {
						if (isplaying) {
							mDbHelper.addOrUpdateLessonHistory(vid, uid);
							mDbHelper.updateClassVerification(vid, uid);
						}
					}
				};
				mTimer.schedule(mTimerTask, 360000);
				mCCVideoView.setVideoCCURI(uid, vid, CCVideoPlayHelper.DEFINITION_PAD);
				mCCVideoView.start();
				mCCVideoView.seekTo(mDbHelper.getVideoPosition(vid, uid));
				mCCVideoView
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								PlayerActivity.this.finish();
							}
						});
				mCCVideoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								dismissProgressDialog();
							}
						});
				new netSendTh().start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs on every key press, including back, so the position is stored before the default
		// handling finishes the activity.
		mDbHelper.addOrUpdatePosition(vid, uid, mCCVideoView.getCurrentPosition());
		return super.onKeyDown(keyCode, event);
	}

	class netSendTh extends Thread {
		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() {
			super.run();
			String ipAddr = "";
			// The username comes from a static field of LoginActivity.
			String username = LoginActivity.username;
			try {
				// Every interface is scanned and each matching address overwrites ipAddr, so the
				// last non-loopback IPv4 address wins; with none it stays empty.
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							if (inetAddress instanceof Inet4Address) {
								ipAddr = inetAddress.getHostAddress();
							}
						}
					}
				}
				Calendar c = Calendar.getInstance();
				// The '%' and digits are not pattern letters, so "%20" appears literally and
				// stands for an encoded space, which lets logtime go straight into the query
				// string. HH is the 0-23 hour.
				SimpleDateFormat f = new SimpleDateFormat(
						"yyyy-MM-dd%20HH:mm:ss");
				String logtime = f.format(c.getTime());
				// The other values are concatenated into the query without URL encoding.
				HttpGet mHttpGet = new HttpGet(APPConf.SEND_LESSON_HISTORY
						+ "?cwid=" + cwid + "&username=" + username
						+ "&logtime=" + logtime + "&userip=" + ipAddr);

				if (mHttpGet != null) {
					HttpClient mHttpClient = new DefaultHttpClient();
					mHttpClient.execute(mHttpGet);
					// The response body is not read; shutting the connection manager down releases
					// the client's connections.
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// StatService pause and resume are paired across onPause and onResume for page tracking.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		if (PlayOffLine.isOffLine) {
			// The flag is cleared first so the next resume of this screen does not close it again;
			// onBackPressed does not pass through onKeyDown, so no position is saved here.
			PlayOffLine.isOffLine = false;
			this.onBackPressed();
		}
	}
}
