/*
 * A settings screen where the user can log out, flip a stored Wi-Fi flag, wipe downloaded content,
 * check for a newer version and mail feedback. onCreate binds the views in initWidget, attaches
 * click listeners in widgetListener, then loads preferences, the database helper and the handler
 * in initApp; the listeners use fields that initApp sets, which works because clicks arrive only
 * after onCreate returns. A ViewFlipper holds three pages: child 0 is the main list, 1 the
 * feedback form and 2 the about page. The mail and update tasks run on worker threads and reach
 * the UI only by posting message codes to dialogHandler, which closes dialogs, shows results and
 * moves the flipper.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.service.DownloadService;
import com.dorvonia.xwh.haoxue.util.DeleteFolderUtil;
import com.dorvonia.xwh.haoxue.util.MailSenderInfo;
import com.dorvonia.xwh.haoxue.util.SimpleMailSender;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Registers itself with AppManager on creation; each row of the main page opens a dialog, a worker
 * thread or another flipper page.
 */
public class SetupActivity extends Activity {
	private Button okbtn, feedbackQuitBtn, aboutquitBtn, feedbackSubmitBtn;// 确定（回首页）
	private RelativeLayout logout, clearCache, checkUpdate, feedback, about;// 退出登录，清除缓存，检查升级，意见反馈，关于
	private TextView logouttv;// 退出登录
	/**
	 * Posted by checkUpdateTh when the server version matches the local one; its value must not
	 * clash with SEND_OK, SEND_ERR or the new-version code.
	 */
	public static final int CHECK_BANBEN = 100;// 监测版本号，更新提醒
	/**
	 * Written by checkUpdateTh on its worker thread before it posts a message, then read in
	 * dialogHandler for the upgrade dialog and its button; they stay null until a check succeeds.
	 */
	private String ver, desc, downurl;// 更新提醒中来自服务器返回的json信息内容
	/**
	 * Built in initApp on the main thread, so every message posted by the worker threads is
	 * handled there.
	 */
	private dialogHandler mHandler;// ProgressDialog控制方法handler
	private ViewFlipper mViewFlipper;
	private EditText feedbackEdittext;
	private ProgressDialog mProgressDialog;
	/**
	 * Copied from the edit box on the UI thread before mailTh starts, so the worker never touches
	 * the view.
	 */
	private String userContent;
	/**
	 * switch_l and switch_r overlap: the visible one shows the current "ifwifi" value (left false,
	 * right true), and switcher is the tap target that swaps them.
	 */
	private ImageView switcher, switch_l, switch_r;// 飞翔开关状态(初始合法状态为左边，false)
	private DbHelper mDbHelper;
	private SharedPreferences mSharedPreferences;
	/**
	 * Read only once in initApp to choose the visible image; the toggle later writes preferences
	 * directly and leaves this field stale.
	 */
	private boolean ifWifi;
	/**
	 * These values must stay distinct from CHECK_UPDATE_NEW_VERSION and CHECK_BANBEN, which share
	 * the same handler.
	 */
	private final int SEND_OK = 1, SEND_ERR = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);
		AppManager.getInstance().addActivity(SetupActivity.this);
		// initWidget runs first because both widgetListener and initApp dereference the view
		// fields it fills.
		initWidget();
		widgetListener();// 监听器
		initApp();// 初始化应用程序信息
	}

	// 隐藏ProgressDialog
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	// 显示ProgressDialog
	private void showProgressDialog(String string) {
		// Closes any dialog still up before making a new one, so mProgressDialog always refers to
		// the dialog that dismissProgressDialog will later close.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = new ProgressDialog(SetupActivity.this);
		mProgressDialog.setTitle("请稍候...");
		mProgressDialog.setMessage(string);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	// 初始化应用程序信息
	private void initApp() {
		// The same preference file holds the login fields that logout clears; a missing "ifwifi"
		// reads as false, so a fresh install hides the right image.
		mSharedPreferences = getSharedPreferences(APPConf.SHAREDPREFERENCEKEY, Context.MODE_PRIVATE);
		// 读取data里面的飞翔状态信息
		ifWifi = mSharedPreferences.getBoolean("ifwifi", false);
		// Hides only the image that does not match the stored value; the other keeps whatever
		// visibility the layout gives it.
		if (ifWifi) {
			switch_l.setVisibility(View.INVISIBLE);
			switch_l.setFocusable(false);
		} else {
			switch_r.setVisibility(View.INVISIBLE);
			switch_r.setFocusable(false);
		}
		mDbHelper = DbHelper.getInstance(SetupActivity.this);
		// Always opens on the main list, whatever page was showing before.
		mViewFlipper.setDisplayedChild(0);
		mHandler = new dialogHandler();
	}

	// 监听器
	private void widgetListener() {
		okbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();// 返回
			}
		});

		// Appends the username from the launching intent; if that extra is absent, string
		// concatenation yields "(null)".
		logouttv.append("(" + getIntent().getStringExtra("username") + ")");// 加上当前登录用户名称
		logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出对话框提示
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						SetupActivity.this);
				mBuilder.setTitle("您确定？");
				mBuilder.setMessage("您确定要退出登陆吗？");
				mBuilder.setPositiveButton("是的",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
								// 清除记住登录状态
								mSharedPreferences.edit().putString("username", "").commit();
								mSharedPreferences.edit().putString("usercode", "").commit();
								// Opens login and finishes both this screen and MainPageActivity
								// through its static instance, so Back cannot return to the
								// logged-in screens.
								startActivity(new Intent(
										SetupActivity.this,
										LoginActivity.class));// 跳转到登陆界面
								SetupActivity.this.finish();
								MainPageActivity.instance.finish();
								// STOP_DOWNLOAD stops the downloads once the user confirms; any
								// exception, such as a handler not yet created, is swallowed.
								try {
									DownloadService.mHandler.sendEmptyMessage(DownloadService.STOP_DOWNLOAD);
								} catch (Exception e) {
								}
							}
						});// 肯定按钮监听器
				mBuilder.setNegativeButton("取消", null);// 否定按钮监听器
				mBuilder.show();// 显示对话框
			}
		});

		// 飞翔设置
		switcher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left image's visibility is the source of truth: a tap writes the opposite
				// flag and swaps the images, e.g. left visible means false, so true is stored and
				// the right image shows.
				if (switch_l.getVisibility() == View.VISIBLE) {
					mSharedPreferences.edit()
							.putBoolean("ifwifi", true).commit();// 把选择写进data文件
					switch_l.setVisibility(View.INVISIBLE);
					switch_r.setVisibility(View.VISIBLE);
				} else {
					mSharedPreferences.edit()
							.putBoolean("ifwifi", false).commit();
					switch_l.setVisibility(View.VISIBLE);
					switch_r.setVisibility(View.INVISIBLE);
				}
			}
		});

		// 清除缓存
		clearCache.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						SetupActivity.this);
				mBuilder.setTitle("您确定？");
				mBuilder.setMessage("这一操作将清除您的本地缓存，包括您已经下载的内容，这一操作将无法撤销，请谨慎操作！");
				mBuilder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
													int which) {
								try {
									// CLEAR_DOWNLOAD goes to DownloadService before the files are
									// deleted; the call is wrapped because the handler may not
									// exist.
									DownloadService.mHandler
											.sendEmptyMessage(DownloadService.CLEAR_DOWNLOAD);
								} catch (Exception e) {
								}
								// Deletes the whole download folder, then recreates the current
								// user's subfolder under it when that path is absent.
								DeleteFolderUtil
										.delFolder(Environment
												.getExternalStorageDirectory()
												+ APPConf.LOCAL_DOWNLOAD_PATH);
								File mFile = new File(
										Environment
												.getExternalStorageDirectory()
												+ APPConf.LOCAL_DOWNLOAD_PATH
												+ LoginActivity.username);
								if (!mFile.exists() || mFile.isFile()) {
									mFile.mkdirs();
								}
								// Drops the database records tied to MainPageActivity.userid so
								// they match the files just deleted.
								mDbHelper.deleteAllTablesAndOfflineClass(MainPageActivity.userid);
								Toast.makeText(SetupActivity.this, "清除缓存完成", Toast.LENGTH_SHORT).show();
							}
						});
				mBuilder.setNegativeButton("取消", null);
				mBuilder.show();
			}

		});

		// 检查升级
		checkUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the network flag held by MainPageActivity rather than probing the
				// connection here.
				if (MainPageActivity.isNet) {// 有网
					new checkUpdateTh().start();// 发送版本信息请求
				} else {
					Log.e("3   onClick", "web is on3");
					noNetTip();
				}
			}
		});

		// 意见反馈
		feedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pages 1 and 2 slide in with this forward animation pair; the back buttons use
				// the reverse pair.
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_in_from_right));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_out_to_left));
				mViewFlipper.setDisplayedChild(1);
			}
		});

		// 关于好学
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_in_from_right));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_out_to_left));
				mViewFlipper.setDisplayedChild(2);
			}
		});

		// 返回按钮 意见反馈
		feedbackQuitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_in_to_left));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_out_from_right));
				mViewFlipper.setDisplayedChild(0);
			}
		});

		// 返回按钮 关于好学
		aboutquitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_in_to_left));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						SetupActivity.this, R.anim.midarea_out_from_right));
				mViewFlipper.setDisplayedChild(0);
			}
		});

		// 提交表单
		feedbackSubmitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text that is empty or only whitespace is rejected with a toast and nothing is
				// sent.
				if (feedbackEdittext.getText().toString().trim() == null
						|| feedbackEdittext.getText().toString().trim().equals("")) {
					Toast.makeText(SetupActivity.this, "请先输入一些文字！", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (MainPageActivity.isNet) {
						userContent = feedbackEdittext.getText()
								.toString().trim();
						// 弹出等待页面
						showProgressDialog("您的意见正在提交，请耐心等候哦！");
						// The progress dialog goes up before the thread starts and is closed by
						// the handler on SEND_OK or SEND_ERR.
						new mailTh().start();
					} else {
						Log.e("1", "web is on");
						noNetTip();
					}
				}
			}
		});
	}

	// 全局触屏监听
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes end up here and hide the keyboard attached to the
		// feedback box; returning true marks the event as handled.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(feedbackEdittext.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(feedbackEdittext.getWindowToken(), 0); // 强制隐藏键盘
		return true;
	}

	// 没网提示
	private void noNetTip() {
		// Shared by the update check, the feedback submit and the SEND_ERR case; it has just one
		// dismiss button.
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(
				SetupActivity.this);
		mBuilder.setTitle("提示");
		mBuilder.setMessage("您好像没有可用的网络连接，如果您刚刚更改了网络设置，请关闭程序，然后重新打开。");
		mBuilder.setNegativeButton("我知道了", null);
		mBuilder.show();
	}

	// 初始化控件
	private void initWidget() {
		// Every id has to exist in activity_setup, or the later listener calls on these fields
		// throw NullPointerException.
		okbtn = (Button) findViewById(R.id.setup_okbtn);
		logout = (RelativeLayout) findViewById(R.id.setup_logoutrl);
		switch_l = (ImageView) findViewById(R.id.setup_switch_l);
		switch_r = (ImageView) findViewById(R.id.setup_switch_r);
		switcher = (ImageView) findViewById(R.id.setup_switch);
		clearCache = (RelativeLayout) findViewById(R.id.setup_clearcacherl);
		checkUpdate = (RelativeLayout) findViewById(R.id.setup_checkupdaterl);
		feedback = (RelativeLayout) findViewById(R.id.setup_feedbackrl);
		about = (RelativeLayout) findViewById(R.id.setup_aboutrl);
		logouttv = (TextView) findViewById(R.id.setup_logout);
		mViewFlipper = (ViewFlipper) findViewById(R.id.setup_viewflipper);
		feedbackQuitBtn = (Button) findViewById(R.id.setup_quitbtn_feedback);
		aboutquitBtn = (Button) findViewById(R.id.setup_quitbtn_about);
		feedbackSubmitBtn = (Button) findViewById(R.id.setup_feedback_submit_btn);
		feedbackEdittext = (EditText) findViewById(R.id.setup_feedback_edittext);
	}

	// 发送邮件线程
	class mailTh extends Thread {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			super.run();
			try {
				// The subject is the fixed title, then the date as yyyy/MM/dd, then
				// LoginActivity.username, joined by commas.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(new Date().getTime());
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				MailSenderInfo mailInfo = new MailSenderInfo();
				mailInfo.setMailServerHost("smtp.163.com");
				mailInfo.setMailServerPort("25");
				mailInfo.setValidate(true);
				mailInfo.setUserName("feedback-sender@mail.example");
				mailInfo.setPassword("YOUR_MAIL_PASSWORD");
				mailInfo.setFromAddress("feedback-sender@mail.example");
				mailInfo.setToAddress("feedback-inbox@inbox.example");
				mailInfo.setSubject("好学教育HD for Android反馈,"
						+ dateFormat.format(c.getTime()) + "," + LoginActivity.username);
				mailInfo.setContent(userContent);
				Log.e("youxiang   mailInfo", mailInfo.getFromAddress()
						+ mailInfo.getToAddress()
				);
				// A normal return posts SEND_OK; any exception while building or sending posts
				// SEND_ERR, so the progress dialog is always closed.
				SimpleMailSender.sendHtmlMail(mailInfo);// 发送html格式
				mHandler.sendEmptyMessage(SEND_OK);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(SEND_ERR);
			}
		}
	}

	// 网络请求线程
	class checkUpdateTh extends Thread {
		@Override
		public void run() {
			super.run();
			HttpGet mHttpGet = new HttpGet(APPConf.CHECK_UPDATE_URL);
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = mHttpClient.execute(mHttpGet);
				String result = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				// Expects a body shaped like
				// {"VerResponse":{"Results":[{"Ver":…,"details":…,"url":…}]}}; a missing key or
				// empty array throws and lands in the catch.
				JSONObject mJsonObject = new JSONObject(result)
						.getJSONObject("VerResponse")
						.getJSONArray("Results").getJSONObject(0);
				ver = mJsonObject.getString("Ver");
				desc = mJsonObject.getString("details");
				downurl = mJsonObject.getString("url");
				// Any version string other than exactly APPConf.VERSION counts as out of date, so a lower
				// or differently formatted version also triggers the upgrade prompt.
				if (!ver.equals(APPConf.VERSION)) {// 版本不一致，提示更新
					mHandler.sendEmptyMessage(MainPageActivity.CHECK_UPDATE_NEW_VERSION);// 版本更新
				} else {// 已经是最新版本
					mHandler.sendEmptyMessage(CHECK_BANBEN);
					Log.e("mhandler", "msg");
				}
			} catch (Exception e) {
			} finally {
				// Runs on both success and failure so the client's connections are released; a
				// failed request or parse shows the user nothing.
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	// ProgressDialog handler类
	@SuppressLint("HandlerLeak")
	class dialogHandler extends Handler {
		/**
		 * Created in onCreate on the main thread, so every case runs on the UI thread and may
		 * touch views and show dialogs; once the screen is finishing, a late reply shows nothing.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that arrives after the user has left the screen is dropped here instead of
			// building dialogs on a finishing activity.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case SEND_OK:
					// Both mail outcomes close the progress dialog before anything else is shown.
					dismissProgressDialog();

					AlertDialog.Builder mBuilder_ = new AlertDialog.Builder(
							SetupActivity.this);
					mBuilder_.setTitle("提交成功");
					mBuilder_.setMessage("您的意见已经提交，我们会尽快处理，谢谢！");
					mBuilder_.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
														int which) {
									mViewFlipper
											.setInAnimation(AnimationUtils
													.loadAnimation(
															SetupActivity.this,
															R.anim.midarea_in_to_left));
									mViewFlipper
											.setOutAnimation(AnimationUtils
													.loadAnimation(
															SetupActivity.this,
															R.anim.midarea_out_from_right));
									// Goes back to the main list only once the user confirms; the
									// typed feedback stays in the box.
									mViewFlipper.setDisplayedChild(0);
								}
							});
					mBuilder_.show();
					break;
				case SEND_ERR:
					dismissProgressDialog();
					Log.e("2  SEND_ERR", "web is on2");
					noNetTip();
					// After the no-network tip, the flipper returns to the main list as well.
					mViewFlipper.setInAnimation(AnimationUtils
							.loadAnimation(SetupActivity.this,
									R.anim.midarea_in_to_left));
					mViewFlipper.setOutAnimation(AnimationUtils
							.loadAnimation(SetupActivity.this,
									R.anim.midarea_out_from_right));
					mViewFlipper.setDisplayedChild(0);
					break;
				case CHECK_BANBEN:// 版本一致，已经是最新版本
					Toast.makeText(SetupActivity.this, "已是最新版本！",
							Toast.LENGTH_SHORT).show();
					break;
				case MainPageActivity.CHECK_UPDATE_NEW_VERSION:// 版本不一致，提示更新
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							SetupActivity.this);
					// Uses the version and details from the last check; e.g. a server "Ver" of
					// "2.0" gives the title "请升级新版本！-2.0".
					mBuilder.setTitle("请升级新版本！-" + ver);
					mBuilder.setMessage(desc);
					mBuilder.setPositiveButton("立即升级",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
														int which) {
									// Hands downurl to whatever app handles an ACTION_VIEW of that
									// URI, which performs the download outside this app.
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(downurl);
									intent.setData(content_url);
									startActivity(intent);
								}
							});
					mBuilder.setNegativeButton("继续使用", null);
					mBuilder.show();
					break;
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume below so the statistics library can time each visit to
		// this screen.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
