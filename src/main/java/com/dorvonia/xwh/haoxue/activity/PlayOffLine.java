/*
 * Plays a downloaded lesson video from local storage and enforces offline viewing limits. The
 * limits are kept in a verification record for each video and user. onCreate parses uid and vid
 * from the netpath extra and loads that record. When offline, it refuses playback after 20 plays
 * or 30 days since the last verification. Otherwise it arms a six-minute timer that updates the
 * record and lesson history if the activity is still alive. startPlay opens the .vdo file, asking
 * for confirmation first when offline, and resumes from the position onKeyDown saved. onDestroy
 * clears isplaying, which gates the timer task, and closes the file stream.
 */
package com.dorvonia.xwh.haoxue.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quasator.download.CCVideoView;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.entity.ClassVerification;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PlayOffLine extends Activity {
	private CCVideoView mCcVideoView;
	private DbHelper mDbHelper;
	private String vid, netPath, uid;
	public static boolean isOffLine = false;
	private ClassVerification mClassVerification;
	public static boolean isNet_play = MainPageActivity.isNet;
	/**
	 * Set whenever a timer is armed and cleared in onDestroy. The timer task checks it, so a
	 * session closed within six minutes writes nothing.
	 */
	private boolean isplaying;
	private FileInputStream fileInputStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playoffline);
		AppManager.getInstance().addActivity(this);
		mCcVideoView = (CCVideoView) findViewById(R.id.videoview_offline);
		mCcVideoView.requestFocus();
		mCcVideoView.setMediaController(new MediaController(this));
		netPath = getIntent().getStringExtra("netpath");
		// the videoID parameter has the form "<uid>_<vid>"
		uid = netPath.split("videoID=")[1].split("[&]")[0].split("[_]")[0];
		vid = netPath.split("videoID=")[1].split("[&]")[0].split("[_]")[1];
		mDbHelper = DbHelper.getInstance(this);
		isOffLine = true;
		mClassVerification = mDbHelper.getClassVerification(vid, uid);
		// First play of this video by this user. A record is inserted, but mClassVerification
		// stays null and no timer is armed.
		if (mClassVerification == null) {
			Log.e("xiazai", vid + "," + uid);
			mDbHelper.insertClassVerification(vid, uid, "");
			startPlay();
		} else {
			if (!MainPageActivity.isNet) {
				// 不在网络状态
				if (mClassVerification.getBofangcishu() >= 20) {
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
					mBuilder.setTitle("请确认");
					mBuilder.setMessage("您已经观看了" + mClassVerification.getBofangcishu() + "次，达到离线观看上限，请联网验证。");
					mBuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					mBuilder.show();
					

				} else {
					// 30*24*60*60*1000L is 2,592,000,000 ms. The L keeps the product in long
					// arithmetic, since the value exceeds Integer.MAX_VALUE.
					if (System.currentTimeMillis() - mClassVerification.getYanzhengshijian() >= 30 * 24 * 60 * 60 * 1000L) {
						AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
						mBuilder.setTitle("请确认");
						mBuilder.setMessage("该课件已超过离线观看时间限制，请联网验证");
						mBuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						mBuilder.show();
						/*
						 * 超过30 天，请联网验证
						 */
					} else {
						isplaying = true;
						// The Timer fires once, after 6*60*1000 = 360,000 ms. Nothing cancels it,
						// so only isplaying keeps the task from writing after the activity is
						// destroyed.
						Timer mTimer = new Timer();
						TimerTask mTimerTask = new TimerTask() {

							@Override
							public void run() {
								if (isplaying) {
									// Writes the count loaded in onCreate plus one. The confirm
									// button in startPlay writes the same value, so a session
									// starting from a count of 5 ends at 6 either way.
									mDbHelper.updateClassVerificationOfbofang(vid, uid,
											(mClassVerification.getBofangcishu() + 1));
									
									mDbHelper.addOrUpdateLessonHistory(vid, uid);
								}
							}
						};
						mTimer.schedule(mTimerTask, 6 * 60 * 1000);
						startPlay();
					}
				}

			} else {
				isplaying = true;
				Timer mTimer = new Timer();
				TimerTask mTimerTask = new TimerTask() {

					@Override
					public void run() {
						if (isplaying) {
							// When online, the timer refreshes the verification record instead of
							// counting a play.
							mDbHelper.updateClassVerification(vid, uid);
							mDbHelper.addOrUpdateLessonHistory(vid, uid);
						}
					}
				};
				mTimer.schedule(mTimerTask, 6 * 60 * 1000);
				startPlay();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void startPlay() {
		// Offline playback waits for confirmation. The dialog shows the expiry date and the plays
		// left; for example, a count of 18 shows 2. Without a loaded record, no dialog is shown
		// and playback does not begin.
		if (!MainPageActivity.isNet) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
			if (mClassVerification != null) {

				// offline viewing expires 30 days after the last verification
				Date mDate = new Date(mClassVerification.getYanzhengshijian() + 30 * 24 * 60 * 60 * 1000L);

				AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
				mBuilder.setTitle("目前处于离线状态，观看课件受到限制");
				mBuilder.setMessage("至" + df.format(mDate) + ",您还可离线观看该课件"
						+ (20 - mClassVerification.getBofangcishu()) + "次，是否继续观看？");

				// The positive button is labelled as cancel and closes the activity; the negative
				// button starts playback.
				mBuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				mBuilder.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The play is counted as soon as the user confirms, before the file is
							// opened.
							mDbHelper.updateClassVerificationOfbofang(vid, uid,
									(mClassVerification.getBofangcishu() + 1));

							// The path is external storage + LOCAL_DOWNLOAD_PATH +
							// LoginActivity.username + separator + vid + ".vdo", so it depends on
							// the username set at login.
							File mFile = new File(Environment.getExternalStorageDirectory()
									+ APPConf.LOCAL_DOWNLOAD_PATH + LoginActivity.username + File.separator + vid
									+ ".vdo");

							// File.length() returns 0 for a missing file, so this test also
							// catches a download that is not present.
							if (mFile != null && mFile.length() != 0) {
								fileInputStream = new FileInputStream(mFile);
								mCcVideoView.setVideoSource(fileInputStream.getFD(), mFile.length());
							} else {
								Toast.makeText(PlayOffLine.this, "暂无播放资源！", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Resumes from the position that onKeyDown stored for this video and user.
						mCcVideoView.seekTo(mDbHelper.getVideoPosition(vid, uid));
						mCcVideoView.start();
						
						// Reaching the end of the video closes the player.
						mCcVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								finish();
							}
						});
					}
				});

				mBuilder.show();

			}
		}

		else {
			try {

				File mFile = new File(Environment.getExternalStorageDirectory() + APPConf.LOCAL_DOWNLOAD_PATH
						+ LoginActivity.username + File.separator + vid + ".vdo");

				// Playing while online resets the offline play count to zero.
				mDbHelper.updateClassVerificationOfbofang(vid, uid, 0);

				if (mFile != null && mFile.length() != 0) {
					fileInputStream = new FileInputStream(mFile);
					mCcVideoView.setVideoSource(fileInputStream.getFD(), mFile.length());
				} else {
					Toast.makeText(this, "暂无播放资源！", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCcVideoView.seekTo(mDbHelper.getVideoPosition(vid, uid));
			mCcVideoView.start();

			mCcVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isplaying = false;
		try {
			// fileInputStream is null when no file was opened. The catch absorbs that case as well
			// as any failure to close.
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The position is saved on every key press, not only Back. This saved value is what seekTo
		// reads on the next start.
		mDbHelper.addOrUpdatePosition(vid, uid, mCcVideoView.getCurrentPosition());
		
		
		if (keyCode== KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}



}
