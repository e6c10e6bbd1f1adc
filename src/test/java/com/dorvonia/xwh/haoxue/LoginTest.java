/*
 * Drives LoginActivity under Robolectric by typing credentials and clicking the login button. It
 * then checks the toast, the saved preferences, the error tip and the next started activity for
 * five cases: success, refusal, no network, saved credentials and the forgotten-password link.
 * typeAndLogIn builds a fresh activity on each call, so every attempt starts from an empty form.
 * prefs reads the same preferences file that the activity writes. The last test skips the screen
 * and checks that registration and login through ServerCommunicationUtil agree on the user id.
 */
package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.util.ServerCommunicationUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private LoginActivity typeAndLogIn(String username, String password) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username_input)).setText(username);
		((EditText) login.findViewById(R.id.login_usercode_input)).setText(password);
		// The click can start work that finishes later, so callers wait on a condition before they
		// assert.
		login.findViewById(R.id.login_logbtn).performClick();
		return login;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE. The file name matches the one the activity reads, as the
		// saved-credentials test shows.
		return context().getSharedPreferences("hthaoxue", 0);
	}

	@Test
	public void logsInAndOpensTheMainPageWithTheUserid() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		LoginActivity login = typeAndLogIn("zhangsan", "123456");
		// isFinishing becomes true only once a successful login has finished the activity, and
		// every assertion below depends on that.
		waitUntil(login::isFinishing);

		assertEquals("欢迎zhangsan!", ShadowToast.getTextOfLatestToast());
		assertEquals("zhangsan", prefs().getString("username", ""));
		// After a typed login, the name and id are stored but the password is not.
		assertFalse(prefs().contains("usercode"));
		assertEquals("1001", prefs().getString("userid", ""));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("userid"));
	}

	@Test
	public void refusedLoginShowsTheSitesMessageAndClearsThePassword() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		// Each row holds a name, a password and the expected tip: one row has a wrong password and
		// the other an empty one.
		String[][] cases = { { "zhangsan", "wrong", "用户名或密码错误" }, { "zhangsan", "", "用户名和密码不能为空" } };
		for (String[] c : cases) {
			LoginActivity login = typeAndLogIn(c[0], c[1]);
			TextView errtip = (TextView) login.findViewById(R.id.errtip_login);
			// The tip becomes visible only after the reply is handled, so the test waits for it.
			waitUntil(() -> errtip.getVisibility() == View.VISIBLE);
			assertEquals(c[2], errtip.getText().toString());
			// The password field is emptied, the activity stays open and no activity is started.
			assertEquals("", ((EditText) login.findViewById(R.id.login_usercode_input)).getText().toString());
			assertFalse(login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void withoutANetworkItAsksForOneAndSendsNothing() throws Exception {
		// -1 is passed where a connectivity type is expected, and these tests use it for having no
		// network.
		network(-1);
		LoginActivity login = typeAndLogIn("zhangsan", "123456");
		// No wait is needed here, because the dialog is already shown when the click returns.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		assertEquals("提示", shadowOf((AlertDialog) dialog).getTitle().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedCredentialsLogInStraightAway() {
		// commit() writes synchronously, so the values are present when the new activity reads
		// them during setup.
		prefs().edit().putString("username", "zhangsan").putString("usercode", "123456").putString("userid", "1001").commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The activity finishes straight after setup, which means the saved values were enough to
		// skip the form.
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("userid"));
	}

	@Test
	public void forgottenPasswordOpensTheResetPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forget).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.learning-portal.example/member/resetUserPass.php?dopost=forgetPwd", view.getDataString());
	}

	@Test
	public void aRegisteredUserCanLogIn() throws Exception {
		// reserved URL characters in the name, the password and the address
		JSONObject reg = new JSONObject(ServerCommunicationUtil.getRegJson("wang wu", "pw&12=34#+", "pw&12=34#+", "wang+wu@mail.example"));
		// Logging in with the same name and password gets back the id that registration returned,
		// so the reserved characters must reach the server the same way in both requests.
		JSONObject login = new JSONObject(ServerCommunicationUtil.getLoginJson("wang wu", "pw&12=34#+"));
		assertEquals(reg.getString("userid"), login.getString("userid"));
	}
}
