/*
 * Signs a user in and then opens MainPageActivity. onCreate fills the fields from saved
 * preferences. When either field holds a value, it goes straight to the main page. Otherwise the
 * login button checks connectivity, shows a progress dialog and starts loginTh, which fetches and
 * parses the server reply off the UI thread. Outcomes arrive as messages to the static mhandler,
 * and each what code selects a branch: success, bad credentials, network error, or a retry after
 * registration. PlayOffLine reads the static username to build its download path.
 */
package com.dorvonia.xwh.haoxue.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.dorvonia.xwh.haoxue.common.BaseActivity;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.consts.AppManager;
import com.dorvonia.xwh.haoxue.util.JsonParseUtil;
import com.dorvonia.xwh.haoxue.util.NetworkStateUtil;
import com.dorvonia.xwh.haoxue.util.ServerCommunicationUtil;

public class LoginActivity extends BaseActivity {
	private Button logBtn;
	private ProgressDialog mProgressDialog;
	private EditText usernameinput, usercodeinput;
	private SharedPreferences mSharedPreferences;
	private TextView errtip, zhuce, forget;
	/**
	 * Message what codes for mhandler. Each value selects exactly one branch in handleMessage, so
	 * the four values must stay distinct.
	 */
	public static int LOGIN_OK = 1, LOGIN_ERR_INFO = 2, LOGIN_ERR_NET = 3,LOGIN_FROM_REG=4;
	/**
	 * Static, so it outlives this activity instance. PlayOffLine reads username to locate the
	 * user's download folder. It is refreshed from preferences in initWidget, in loginTh and on
	 * LOGIN_OK.
	 */
	public static String username, localPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		AppManager.getInstance().addActivity(this);
		// The handler is built here on the UI thread, so handleMessage runs there and may touch
		// views. Because the field is static, code outside this instance can post login results to
		// it.
		mhandler = new mHandler();
		mSharedPreferences = getSharedPreferences(APPConf.SHAREDPREFERENCEKEY, MODE_PRIVATE);
		initWidget();
		// initWidget must run before isAutoLogin, because isAutoLogin reads the EditTexts that
		// initWidget fills from preferences.
		setBtnListener();
		isAutoLogin();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This method is reached only for touches that no child view consumed. It hides the
		// keyboard for both input fields and returns true to claim the event.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameinput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(usercodeinput.getWindowToken(), 0);
		return true;
	}

	private void isAutoLogin() {
		// Skips the login screen when either field holds a saved value. LOGIN_OK removes usercode
		// but keeps username, so a user who has logged in once is passed on by the saved username
		// alone. The userid and username extras come from preferences.
		if (!usernameinput.getText().toString().equals("") || !usercodeinput.getText().toString().equals("")) {
			Intent mIntent = new Intent();
			mIntent.setClass(LoginActivity.this, MainPageActivity.class);
			mIntent.putExtra("userid", mSharedPreferences.getString("userid", ""));
			mIntent.putExtra("username", mSharedPreferences.getString("username", ""));
			startActivity(mIntent);
			finish();

		}

	}

	private void setBtnListener() {
		forget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri
							.parse("http://www.learning-portal.example/member/resetUserPass.php?dopost=forgetPwd");
					intent.setData(content_url);
					startActivity(intent);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
		logBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	protected void login() {
		// With no network, only an alert is shown and no thread starts. Otherwise the progress
		// dialog cannot be dismissed by touching outside it, so it stays up until a handler branch
		// dismisses it.
		if (NetworkStateUtil.getNetWorkState(this) == NetworkStateUtil.NONE) {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle("提示");
			mBuilder.setMessage("您好像没有可用的网络连接，请调整您的网络设置！");
			mBuilder.setNegativeButton("我知道了", null);
			mBuilder.show();

		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("请稍后");
			mProgressDialog.setMessage("操作正在进行中...");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			new loginTh().start();
		}

	}

	private void initWidget() {
		logBtn = (Button) findViewById(R.id.login_logbtn);
		usernameinput = (EditText) findViewById(R.id.login_username_input);
		usercodeinput = (EditText) findViewById(R.id.login_usercode_input);
		errtip = (TextView) findViewById(R.id.errtip_login);
		forget = (TextView) findViewById(R.id.login_forget);
		forget.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forget.getPaint().setAntiAlias(true);
		usernameinput.setText(mSharedPreferences.getString("username", ""));
		// usercode is normally absent after a successful login, so the password field starts empty
		// here.
		usercodeinput.setText(mSharedPreferences.getString("usercode", ""));
		username = mSharedPreferences.getString("username", "");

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

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Runs the request and the parsing off the UI thread, reading the EditTexts from this thread.
	 * run posts nothing to mhandler itself, so any reply that reaches the handler has to come from
	 * JsonParseUtil.
	 */
	class loginTh extends Thread {

		@Override
		public void run() {
			super.run();
			String login_json = ServerCommunicationUtil.getLoginJson(usernameinput.getText().toString(), usercodeinput
					.getText().toString());
			username = mSharedPreferences.getString("username", "");
			JsonParseUtil.jsonParse_login(login_json);
		}
	}

	@SuppressLint("HandlerLeak")
	public class mHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Saves the typed username rather than the one carried in the message. It then drops
			// usercode and stores userid, committing each edit synchronously.
			if (msg.what == LOGIN_OK) {
				Toast.makeText(LoginActivity.this,
						"欢迎" + msg.getData().getString("username") + "!",
						Toast.LENGTH_SHORT).show();

				mSharedPreferences.edit()
						.putString("username", usernameinput.getText().toString())
						.commit();
				// 密码不保存在本地，自动登录只需用户名和userid
				mSharedPreferences.edit().remove("usercode")
						.commit();
				mSharedPreferences.edit().putString("userid", msg.getData().getString("userid"))
						.commit();
				mSharedPreferences.edit().putBoolean("ifwifi", true).commit();

				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				username = mSharedPreferences.getString("username", "");

				Intent mIntent = new Intent();
				mIntent.setClass(LoginActivity.this, MainPageActivity.class);
				mIntent.putExtra("userid", msg.getData().getString("userid"));
				startActivity(mIntent);

				finish();
			}
			// Clears only the password field, so the user can retry with the same name while the
			// tip shows the server's message.
			if (msg.what == LOGIN_ERR_INFO) {
				errtip.setText(msg.getData().getString("msg"));
				usercodeinput.setText("");
				errtip.setVisibility(View.VISIBLE);

				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			if (msg.what == LOGIN_ERR_NET) {
				Toast.makeText(LoginActivity.this, "请检查您的网络连接",
						Toast.LENGTH_SHORT).show();

				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			
			// Sent with credentials after registration. It fills both fields and reruns login(),
			// so the network check and progress dialog still apply.
			if (msg.what == LOGIN_FROM_REG) {
				usernameinput.setText(msg.getData().getString("username"));
				usercodeinput.setText(msg.getData().getString("usercode"));
				login();
			}

		}
	}
	public static mHandler mhandler;

}
