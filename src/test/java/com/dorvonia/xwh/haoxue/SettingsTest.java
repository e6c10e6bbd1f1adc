/*
 * Exercises the settings screen, SetupActivity, under Robolectric. Each test opens a main page
 * through MyClassesTest.openMainPage and clicks its settings button. It then clicks views by id
 * and checks the resulting dialogs, toasts, "hthaoxue" shared preferences, mail, files and
 * intents. Work the screen hands to other threads, such as mail sending and update checks, is
 * awaited before asserting, either with waitUntil or by stepping or idling the main looper. Tests
 * that stop the mail server or change the version CourseSite reports restore it in a finally
 * block, so later tests meet the usual server state.
 */
package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.activity.SetupActivity;
import com.dorvonia.xwh.haoxue.service.DownloadService;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sites.CourseSite;
import sites.StubServers;

public class SettingsTest extends AppTest {

	/** The settings screen as the main page's settings button opens it. */
	static SetupActivity openSettings(MainPageActivity main) {
		// Clicking the settings button only records the intent in the main page's shadow. The
		// settings activity is then built from that same intent, so any extras it carries reach
		// SetupActivity, and setup() takes it through create, start and resume before it is
		// returned.
		main.findViewById(R.id.setup_mainpage).performClick();
		// getNextStartedActivity returns the oldest started intent not yet read and removes it
		// from the shadow's list.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
	}

	/**
	 * Returns the last AlertDialog shown, or null if none has been shown; this is why the feedback
	 * wait checks for null before reading a title.
	 */
	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The tests treat child 0 as the main settings list, 1 as the feedback page and 2 as the about
	 * page.
	 */
	static ViewFlipper pages(SetupActivity setup) {
		return (ViewFlipper) setup.findViewById(R.id.setup_viewflipper);
	}

	/**
	 * Opens the feedback page, types the text and submits without waiting. The result of a
	 * non-blank submission arrives later, as a dialog that callers wait for.
	 */
	static void sendFeedback(SetupActivity setup, String text) {
		setup.findViewById(R.id.setup_feedbackrl).performClick();
		((EditText) setup.findViewById(R.id.setup_feedback_edittext)).setText(text);
		setup.findViewById(R.id.setup_feedback_submit_btn).performClick();
	}

	@Test
	public void feedbackIsMailedToTheInbox() throws Exception {
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		// The inbox may already hold mail from other tests, so this count is the index of this
		// test's first message and the base of the final count.
		int before = StubServers.mail().getReceivedMessages().length;
		sendFeedback(setup, "视频很清楚，谢谢！");
		// While the mail is being sent, the feedback page stays shown. It returns to page 0 only
		// when the success dialog's positive button is clicked below.
		assertEquals(1, pages(setup).getDisplayedChild());
		// Sending happens off the main thread, so the success dialog, titled "提交成功" (submitted),
		// appears some time after the click.
		waitUntil(() -> latestDialog() != null && "提交成功".equals(shadowOf(latestDialog()).getTitle().toString()));

		MimeMessage mail = StubServers.mail().getReceivedMessages()[before];
		assertEquals("feedback-sender@mail.example", mail.getFrom()[0].toString());
		assertEquals("feedback-inbox@inbox.example", mail.getAllRecipients()[0].toString());
		// The subject joins, with commas, a fixed product prefix, today's date formatted as
		// yyyy/MM/dd and the logged-in user name. The body is the feedback text unchanged.
		assertEquals("好学教育HD for Android反馈," + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + ",zhangsan",
				mail.getSubject());
		assertEquals("视频很清楚，谢谢！", mail.getContent().toString());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, pages(setup).getDisplayedChild());

		// sent, and the screen left before the reply: no dialog on the finished screen
		sendFeedback(setup, "再提一条");
		setup.finish();
		// The second send still runs on its own SetupActivity$mailTh thread after finish(). Each
		// such thread is joined for up to 15 seconds so its mail has arrived before it is counted;
		// join returns at once for a thread that has already ended.
		for (Thread sender : Thread.getAllStackTraces().keySet()) {
			if (sender.getClass().getName().endsWith("SetupActivity$mailTh")) {
				sender.join(15000);
			}
		}
		// Whatever the sender thread posted back to the main looper runs here, so any dialog it
		// would show is already in the shown list when dialogs are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 2, StubServers.mail().getReceivedMessages().length);
		// Exactly one success dialog in the whole test, the first send's, shows that the send
		// whose screen had finished showed none, although its mail arrived.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "提交成功".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
	}

	@Test
	public void feedbackNeedsTextAndAReachableMailServer() throws Exception {
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		// A text of spaces only counts as empty, and the "enter some text first" toast is already
		// there right after the click, with no wait.
		sendFeedback(setup, "  ");
		assertEquals("请先输入一些文字！", ShadowToast.getTextOfLatestToast());

		// With the mail server stopped, the send fails. The finally restarts the server even when
		// an assertion fails, because later tests use it.
		StubServers.mail().stop();
		try {
			sendFeedback(setup, "有个问题");
			// A failed send shows a dialog titled "提示" (notice). Unlike a successful send, the
			// screen is already back on page 0 without any button click.
			waitUntil(() -> "提示".equals(shadowOf(latestDialog()).getTitle().toString()));
			assertEquals(0, pages(setup).getDisplayedChild());
		} finally {
			StubServers.mail().start();
		}
	}

	@Test
	public void logoutForgetsTheUserAndReturnsToLogin() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		// The name and code are committed after the main page is open but before the settings
		// screen is created, and the screen reads the name for its logout label. commit() writes
		// synchronously, so no wait is needed.
		context().getSharedPreferences("hthaoxue", 0).edit().putString("username", "zhangsan").putString("usercode", "123456")
				.commit();
		// Starting DownloadService sets up the static mHandler that the assertions below inspect
		// for a STOP_DOWNLOAD message. The arguments are start flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		SetupActivity setup = openSettings(main);
		TextView logout = (TextView) setup.findViewById(R.id.setup_logout);
		assertEquals("退出登录(zhangsan)", logout.getText().toString());

		setup.findViewById(R.id.setup_logoutrl).performClick();
		// The first click only asks for confirmation, so nothing has been sent to the download
		// service yet.
		assertFalse(DownloadService.mHandler.hasMessages(DownloadService.STOP_DOWNLOAD));
		// The negative button cancels the logout and leaves the screen open.
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(setup.isFinishing());
		setup.findViewById(R.id.setup_logoutrl).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Main looper tasks run one at a time, and only until the screen is finishing. hasMessages
		// sees only messages still waiting, so draining the whole queue first could let
		// STOP_DOWNLOAD be handled before it is checked.
		while (!setup.isFinishing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(DownloadService.mHandler.hasMessages(DownloadService.STOP_DOWNLOAD));
		shadowOf(Looper.getMainLooper()).idle();
		// Logout overwrites the values with empty strings. A removed key would return the null
		// default and fail these checks.
		assertEquals("", context().getSharedPreferences("hthaoxue", 0).getString("username", null));
		assertEquals("", context().getSharedPreferences("hthaoxue", 0).getString("usercode", null));
		// The login screen is started from the settings screen, and both the settings screen and
		// the main page that opened it end.
		assertEquals(LoginActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setup.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void clearingTheCacheEmptiesTheDownloadsAndTheirRows() throws Exception {
		MainPageActivity main = DownloadTest.queueFirstTwoLessonsOfClass300();
		// Vids are built as "v" + classid + "n" + lesson number, so v300n1 and v300n2 are lessons
		// 1 and 2 of class 300. The wait allows up to 60 seconds for both to report state "1".
		waitUntil(60000, () -> "1".equals(DownloadTest.state("v300n1")) && "1".equals(DownloadTest.state("v300n2")));
		SetupActivity setup = openSettings(main);
		setup.findViewById(R.id.setup_clearcacherl).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is stepped only until the "清除缓存完成" (cache cleared) toast shows, so the
		// CLEAR_DOWNLOAD message is still queued when it is checked. idle() then lets it run.
		while (!"清除缓存完成".equals(ShadowToast.getTextOfLatestToast())) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(DownloadService.mHandler.hasMessages(DownloadService.CLEAR_DOWNLOAD));
		shadowOf(Looper.getMainLooper()).idle();

		// The downloads folder keeps one entry, the user's folder, which is emptied. If the user
		// folder itself had been removed, list() would return null and the length check would
		// fail.
		File downloads = new File(Environment.getExternalStorageDirectory() + "/hthaoxuecache/userdata_download");
		assertEquals(1, downloads.list().length);
		assertEquals(0, new File(downloads, "zhangsan").list().length);
		// Both lessons' rows are gone, not only their files.
		assertNull(DownloadTest.state("v300n1"));
		assertNull(DownloadTest.state("v300n2"));
	}

	@Test
	public void theUpdateCheckPromptsForAnotherVersionOnly() throws Exception {
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		setup.findViewById(R.id.setup_checkupdaterl).performClick();
		// At the version CourseSite reports by default, the check ends in the "已是最新版本！" (already
		// the latest version) toast.
		waitUntil(() -> "已是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		// setVersion makes verCheck.txt report 1.1 from now on. The finally sets 1.0 back for the
		// tests that follow, whether or not this one passes.
		CourseSite.setVersion("1.1");
		try {
			setup.findViewById(R.id.setup_checkupdaterl).performClick();
			// The prompt's title is the upgrade text, a dash and the reported version. Its message
			// comes from the same verCheck entry, whose other fields CourseSite copies from the
			// site data.
			waitUntil(() -> "请升级新版本！-1.1".equals(shadowOf(latestDialog()).getTitle().toString()));
			assertEquals("修复已知问题", shadowOf(latestDialog()).getMessage().toString());
			click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
			Intent upgrade = shadowOf(setup).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
			assertEquals("http://app.update-portal.example/download/Android/haoxue_hd.apk", upgrade.getDataString());

			// A new main page also runs the check when it opens, so a newer version prompts there
			// too, without any click.
			MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
			waitUntil(() -> "请升级新版本！-1.1".equals(shadowOf(latestDialog()).getTitle().toString()));
		} finally {
			CourseSite.setVersion("1.0");
		}
	}

	@Test
	public void theUpdateCheckNeedsANetworkAndTheMainPageStaysSilentWhenCurrent() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		// After the list loads, the 300 ms sleep and the idle give the main page's own update
		// check time to finish. No dialog titled as an upgrade prompt may appear while the version
		// is current.
		MyClassesTest.firstList(main);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof AlertDialog && shadowOf((AlertDialog) d).getTitle().toString().startsWith("请升级")));

		// With -1 in place of a connection type, the click shows a "提示" (notice) dialog at once,
		// without any of the waits a request needs.
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(-1));
		setup.findViewById(R.id.setup_checkupdaterl).performClick();
		assertEquals("提示", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void theWifiOnlySwitchFlipsAndIsKept() throws Exception {
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		View off = setup.findViewById(R.id.setup_switch_l);
		View on = setup.findViewById(R.id.setup_switch_r);
		// setup_switch_l showing and setup_switch_r hidden is the off state, which the preference
		// starts in.
		assertEquals(View.VISIBLE, off.getVisibility());
		assertEquals(View.INVISIBLE, on.getVisibility());
		setup.findViewById(R.id.setup_switch).performClick();
		// Each check reads with the opposite default of the value expected (false here, true
		// below), so only a stored value can pass.
		assertTrue(context().getSharedPreferences("hthaoxue", 0).getBoolean("ifwifi", false));
		assertEquals(View.INVISIBLE, off.getVisibility());
		assertEquals(View.VISIBLE, on.getVisibility());

		// A second screen built from the same intent reads the stored preference, so it starts
		// with the switch on. Clicking it stores the value as off again.
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class, setup.getIntent()).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.setup_switch_r).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.setup_switch_l).getVisibility());
		again.findViewById(R.id.setup_switch).performClick();
		assertFalse(context().getSharedPreferences("hthaoxue", 0).getBoolean("ifwifi", true));
		assertEquals(View.VISIBLE, again.findViewById(R.id.setup_switch_l).getVisibility());
	}

	@Test
	public void aboutAndBackButtonsMoveBetweenPagesAndOkCloses() throws Exception {
		SetupActivity setup = openSettings(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		// About leads to page 2 and its back button to page 0. The feedback page's back button
		// also leads to page 0, and the OK button finishes the screen.
		setup.findViewById(R.id.setup_aboutrl).performClick();
		assertEquals(2, pages(setup).getDisplayedChild());
		setup.findViewById(R.id.setup_quitbtn_about).performClick();
		assertEquals(0, pages(setup).getDisplayedChild());
		setup.findViewById(R.id.setup_feedbackrl).performClick();
		setup.findViewById(R.id.setup_quitbtn_feedback).performClick();
		assertEquals(0, pages(setup).getDisplayedChild());
		setup.findViewById(R.id.setup_okbtn).performClick();
		assertTrue(setup.isFinishing());
	}
}
