/*
 * Exercises MainPageActivity for a logged-in user. It covers the class list, a class's lesson grid
 * split into pages of 30, played and downloaded marks, sub-classes, the tab panel, empty replies,
 * the offline list cache, the handout download and the exit prompt. The static helpers build on
 * each other: openMainPage sets the network and the user, firstList waits for the four classes,
 * and openLessons clicks one of them and waits for its title. PlayOfflineTest and PlayOnlineTest
 * call these helpers and reuse UID, so changing them changes those tests too.
 */
package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorvonia.xwh.haoxue.activity.LoginActivity;
import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.consts.APPConf;
import com.dorvonia.xwh.haoxue.db.DbHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MyClassesTest extends AppTest {
	/**
	 * Shared with the player tests: it is a column of the lesson database rows and the prefix of
	 * videoID in player addresses.
	 */
	static final String UID = "8D4F2A0C1B9E7D63";

	/** Logged in as zhangsan (1001): the main page as LoginActivity opens it, the network as given. */
	static MainPageActivity openMainPage(int network) throws Exception {
		network(network);
		// The sticky broadcast is sent after the network is set, so receivers that the activity
		// registers later still get the current state.
		context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The activity is started with only the userid extra, so the user name goes into this
		// static field first; the cache file name later uses it.
		LoginActivity.username = "zhangsan";
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, new Intent().putExtra("userid", "1001"))
				.setup().get();
		return main;
	}

	static ListView firstList(MainPageActivity main) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.listview_firstlist_main);
		// The list loads asynchronously, so the wait ends only when the adapter holds all four
		// classes.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens class 200 (65 lessons) from the first list and waits for its panel. */
	static MainPageActivity openLessons(MainPageActivity main) throws Exception {
		// Position 1 is the class with 65 lessons and no sub-classes, and its title appears once
		// its details arrive.
		shadowOf(firstList(main)).performItemClick(1);
		TextView classname = (TextView) main.findViewById(R.id.classname_main);
		waitUntil(() -> classname.getText().toString().equals("初级会计实务"));
		return main;
	}

	static String cell(GridView grid, int position) {
		// A null convertView makes the adapter inflate a new cell, so the result does not depend
		// on what the grid has laid out.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((Button) cell.findViewById(R.id.video_gridview_single_btn)).getText().toString();
	}

	@Test
	public void showsTheUsersClassesAndAClassesLessonsPageByPage() throws Exception {
		MainPageActivity main = openMainPage(ConnectivityManager.TYPE_WIFI);
		ListView list = firstList(main);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("初级会计实务", text(row, R.id.classname_textview_single_classlist));
		assertEquals("总课时：65", text(row, R.id.bottom_left_textview_single_classlist));
		assertEquals("学习进度：12%", text(row, R.id.bottom_right_textview_single_classlist));

		openLessons(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rightarea_main).getVisibility());
		assertEquals("授课教师：李老师", text(main.getWindow().getDecorView(), R.id.teachername_main));
		assertEquals("学习课时：65 学时", text(main.getWindow().getDecorView(), R.id.timelength_main));
		ImageView classimg = (ImageView) main.findViewById(R.id.classimg_main);
		// The class image loads in the background; a bitmap 200 pixels wide shows that the picture
		// has arrived and been decoded.
		waitUntil(() -> classimg.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) classimg.getDrawable()).getBitmap().getWidth() == 200);

		GridView grid = (GridView) main.findViewById(R.id.video_gridview);
		// With 65 lessons at 30 per page, the first page shows 30 cells, and 65 = 30 + 30 + 5
		// gives three page buttons: 1-30, 31-60 and 61-65.
		assertEquals(30, grid.getAdapter().getCount());
		assertEquals("第1讲", cell(grid, 0));
		LinearLayout pages = (LinearLayout) main.findViewById(R.id.video_top_scroll);
		assertEquals(3, pages.getChildCount());
		assertEquals("1-30", ((Button) pages.getChildAt(0)).getText().toString());
		assertEquals("31-60", ((Button) pages.getChildAt(1)).getText().toString());
		assertEquals("61-65", ((Button) pages.getChildAt(2)).getText().toString());
		// The last page leaves five cells starting at lesson 61, and going back to the middle page
		// gives 30 starting at 31, so each click rebuilds the grid.
		pages.getChildAt(2).performClick();
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("第61讲", cell(grid, 0));
		pages.getChildAt(1).performClick();
		assertEquals(30, grid.getAdapter().getCount());
		assertEquals("第31讲", cell(grid, 0));
	}

	@Test
	public void marksPlayedAndDownloadedLessons() throws Exception {
		// The rows are written before the page opens, so the grid sees them when it first builds
		// its cells.
		DbHelper db = DbHelper.getInstance(context());
		// Lesson 2 gets a play-history row and lesson 3 an offline-video row; lesson 1 gets
		// neither and serves as the baseline.
		db.addOrUpdateLessonHistory("v200n2", UID);
		db.insertOffLineVideo("v200n3", UID, "1001", "初级会计实务", "第3讲 初级会计实务", "1", "0", "0", "200", "");
		MainPageActivity main = openLessons(openMainPage(ConnectivityManager.TYPE_WIFI));
		GridView grid = (GridView) main.findViewById(R.id.video_gridview);
		View[] cells = new View[3];
		for (int i = 0; i < 3; i++) {
			cells[i] = grid.getAdapter().getView(i, null, grid);
		}
		assertEquals(View.INVISIBLE, cells[0].findViewById(R.id.video_gridview_single_isplayed).getVisibility());
		assertEquals(View.VISIBLE, cells[1].findViewById(R.id.video_gridview_single_isplayed).getVisibility());
		// Opaque white in ARGB: the downloaded lesson's text is white and other lessons' text is
		// not.
		int white = 0xFFFFFFFF;
		assertTrue(((Button) cells[0].findViewById(R.id.video_gridview_single_btn)).getCurrentTextColor() != white);
		assertEquals(white, ((Button) cells[2].findViewById(R.id.video_gridview_single_btn)).getCurrentTextColor());

		// cells recycled while scrolling show the lesson of their new position
		View reused = grid.getAdapter().getView(0, cells[1], grid);
		assertEquals(View.INVISIBLE, reused.findViewById(R.id.video_gridview_single_isplayed).getVisibility());
		// Reusing lesson 3's white cell for lesson 1 resets both its text and its colour.
		reused = grid.getAdapter().getView(0, cells[2], grid);
		assertEquals("第1讲", ((Button) reused.findViewById(R.id.video_gridview_single_btn)).getText().toString());
		assertTrue(((Button) reused.findViewById(R.id.video_gridview_single_btn)).getCurrentTextColor() != white);
	}

	@Test
	public void aClassWithSubClassesListsThemAndTheBackButtonReturns() throws Exception {
		MainPageActivity main = openMainPage(ConnectivityManager.TYPE_WIFI);
		// Position 0 is a class with sub-classes, so clicking it opens the second list instead of
		// the lesson grid.
		shadowOf(firstList(main)).performItemClick(0);
		ListView second = (ListView) main.findViewById(R.id.listview_secondlist_main);
		waitUntil(() -> second.getAdapter() != null);
		ViewFlipper midarea = (ViewFlipper) main.findViewById(R.id.midarea_main);
		// The middle area flips to child 1, which holds the second list.
		assertEquals(1, midarea.getDisplayedChild());
		View row = second.getAdapter().getView(0, null, second);
		assertEquals("会计基础", text(row, R.id.classname_textview_single_classlist));
		assertEquals("主讲人：王老师", text(row, R.id.bottom_left_textview_single_classlist));
		assertEquals("课时：60", text(row, R.id.bottom_right_textview_single_classlist));
		// trim() ignores any whitespace around the intro text that is shown.
		assertEquals("会计从业资格考试辅导，含会计基础与财经法规。",
				text(main.getWindow().getDecorView(), R.id.classintrotxt_main).trim());

		shadowOf(second).performItemClick(0);
		TextView classname = (TextView) main.findViewById(R.id.classname_main);
		waitUntil(() -> classname.getText().toString().equals("会计基础"));
		// The first sub-class has three lessons.
		assertEquals(3, ((GridView) main.findViewById(R.id.video_gridview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.rightarea_main).getVisibility());

		// a sub-class with no lessons yet: none of the previous class's lessons stay on the grid
		shadowOf(second).performItemClick(2);
		waitUntil(() -> "暂时没有内容！".equals(ShadowToast.getTextOfLatestToast()));
		// The adapter is emptied, not left holding the earlier three lessons.
		assertEquals(0, ((GridView) main.findViewById(R.id.video_gridview)).getAdapter().getCount());

		// Back returns the middle area to the first list and hides the right area again.
		main.findViewById(R.id.backbtn_secondlist_main).performClick();
		assertEquals(0, midarea.getDisplayedChild());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.rightarea_main).getVisibility());
	}

	@Test
	public void theTabsSwitchThePanel() throws Exception {
		MainPageActivity main = openLessons(openMainPage(ConnectivityManager.TYPE_WIFI));
		ViewFlipper panel = (ViewFlipper) main.findViewById(R.id.viewflipper_myclass);
		// With lessons open, the panel starts on child 1, the lessons tab.
		assertEquals(1, panel.getDisplayedChild());
		int[] tabs = { R.id.introbtn_main, R.id.videobtn_main, R.id.downbtn_main, R.id.pdfbtn_main, R.id.askbtn_main };
		// Walking the tabs from last to first makes every click change the displayed child, ending
		// back at 0; tab i shows panel child i.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, panel.getDisplayedChild());
		}
	}

	@Test
	public void anEmptyReplyAsksForAnotherClassAndLeavesNoLoadingDialog() throws Exception {
		MainPageActivity main = openMainPage(ConnectivityManager.TYPE_WIFI);
		// Position 3 is the class whose reply is empty.
		shadowOf(firstList(main)).performItemClick(3);
		waitUntil(() -> "暂无内容，请选择别的项！".equals(ShadowToast.getTextOfLatestToast()));
		// Only dialogs still showing count here, so a progress dialog that was opened and then
		// dismissed passes.
		assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
				&& d instanceof android.app.ProgressDialog));
	}

	@Test
	public void withoutANetworkTheCachedListShowsOrElseTheNoNetworkTip() throws Exception {
		MainPageActivity online = openMainPage(ConnectivityManager.TYPE_WIFI);
		firstList(online);
		// Loading online writes the list to a cache file named after the user, and the offline
		// page reads that file.
		assertTrue(new File(APPConf.LOCAL_CACHE_PATH + "zhangsan_firstclasslist.dat").isFile());
		MainPageActivity offline = openMainPage(-1);
		// Offline, the cached list still gives the four classes in the same order.
		assertEquals("初级会计实务", text(firstList(offline).getAdapter().getView(1, null, null),
				R.id.classname_textview_single_classlist));

		// With the cache deleted and no network there is nothing to list, so the no-network dialog
		// appears instead.
		new File(APPConf.LOCAL_CACHE_PATH + "zhangsan_firstclasslist.dat").delete();
		openMainPage(-1);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("没有可用的网络连接"));
	}

	@Test
	public void theHandoutDownloadsThenOpens() throws Exception {
		MainPageActivity main = openLessons(openMainPage(ConnectivityManager.TYPE_WIFI));
		main.findViewById(R.id.pdfbtn_main).performClick();
		ListView pdfs = (ListView) main.findViewById(R.id.pdf_listview_main);
		View row = pdfs.getAdapter().getView(0, null, pdfs);
		assertEquals("初级会计实务讲义", text(row, R.id.pdf_title));
		row.findViewById(R.id.pdf_opr_btn).performClick();

		// The file name comes from class id 200; the handout is saved here and later opened from
		// here.
		File pdf = new File(Environment.getExternalStorageDirectory() + "/hthaoxuecache/userdata_download/pdf_200.pdf");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request is queued, carrying the handout address and this destination.
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		assertEquals("http://www.download-host.example/uploads/jy/200.pdf", shadowOf(request).getUri().toString());
		assertEquals(pdf.getPath(), shadowOf(request).getDestination().getPath());

		// The download manager under Robolectric writes no file, so the test creates one before
		// broadcasting completion; the row then finds the file and opens it instead of downloading
		// again.
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		waitUntil(() -> "下载完成！".equals(ShadowToast.getTextOfLatestToast()));
		// The row is rebuilt so that it reflects the finished file.
		row = pdfs.getAdapter().getView(0, null, pdfs);
		row.findViewById(R.id.pdf_opr_btn).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pdf.getPath(), view.getData().getPath());
	}

	@Test
	public void theBackKeyAsksBeforeLeaving() throws Exception {
		MainPageActivity main = openMainPage(ConnectivityManager.TYPE_WIFI);
		// onKeyDown is called directly, so only the activity's own back handling runs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗？", shadowOf(ask).getMessage().toString());
		assertTrue(!main.isFinishing());
		// The activity stays open until the positive button is clicked.
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
