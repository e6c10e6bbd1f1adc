package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.service.DownloadService;
import com.quasator.download.CCFileDownloader;
import com.quasator.download.DownloadListenner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import sites.CourseSite;

public class DownloadTest extends AppTest {
	/**
	 * Shared with MyClassesTest so both test classes use one user id.
	 */
	static final String UID = MyClassesTest.UID;

	static File vdo(String vid) {
		// The per-user download folder where these tests expect each lesson's file.
		return new File(Environment.getExternalStorageDirectory() + "/hthaoxuecache/userdata_download/zhangsan/" + vid + ".vdo");
	}

	/** What a finished download holds: 2 bytes, the host's bytes, 2 zero bytes. */
	static byte[] expected(String vid) {
		byte[] video = CourseSite.video(vid);
		// For a 10-byte video the array is 14 bytes: zeros at 0-1, the video at 2-11, zeros at
		// 12-13, so the assertions also require both leading bytes to be zero; CCVideoView skips
		// two bytes at each end when playing.
		byte[] file = new byte[video.length + 4];
		System.arraycopy(video, 0, file, 2, video.length);
		return file;
	}

	static String state(String vid) {
		// Reads the success column for user 1001; null means that lesson has no row.
		return DbHelper.getInstance(context()).getVideoOffLineSuccessState("1001", vid);
	}

	/** Opens a class by its position in the first list, then its 下载 tab. */
	static GridView downloadTab(MainPageActivity main, int position, String title) throws Exception {
		// Clicking a class loads it asynchronously, so the title is awaited before the download
		// tab is opened.
		shadowOf(MyClassesTest.firstList(main)).performItemClick(position);
		TextView classname = (TextView) main.findViewById(R.id.classname_main);
		waitUntil(() -> classname.getText().toString().equals(title));
		main.findViewById(R.id.downbtn_main).performClick();
		return (GridView) main.findViewById(R.id.down_gridview);
	}

	static void touchCell(GridView grid, int position) {
		// A freshly inflated cell carries the same listener as the one on screen; its click sends
		// a message to MainPageActivity.mhandler, and idling the main looper lets the activity
		// handle the selection before the test goes on.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.down_gridview_single_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog startDownload(MainPageActivity main) {
		main.findViewById(R.id.down_bottom_downbtn_main).performClick();
		// Whichever dialog the start button raised: the count confirmation, the mobile-network
		// warning or the failure notice.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Android creates and starts the service the app asked for. */
	static void runRequestedService() {
		// Robolectric only records startService; the test takes that intent, checks that it names
		// DownloadService, and creates and starts the service itself so the queued rows begin
		// downloading.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	static MainPageActivity queueFirstTwoLessonsOfClass300() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		GridView grid = downloadTab(main, 2, "经济法基础");
		// The class at position 2 has four lessons, all on one page.
		assertEquals(4, grid.getAdapter().getCount());
		Button start = (Button) main.findViewById(R.id.down_bottom_downbtn_main);
		// Start stays disabled until a cell is selected.
		assertFalse(start.isEnabled());
		touchCell(grid, 0);
		touchCell(grid, 1);
		assertTrue(start.isEnabled());
		AlertDialog ask = startDownload(main);
		assertEquals("是否2条新的下载任务", shadowOf(ask).getMessage().toString());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("您已添加2条任务，请去“下载管理”中查看", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		runRequestedService();
		return main;
	}

	@Test
	public void selectedLessonsDownloadAndShowAsCompleted() throws Exception {
		MainPageActivity main = queueFirstTwoLessonsOfClass300();
		waitUntil(60000, () -> "1".equals(state("v300n1")) && "1".equals(state("v300n2")));
		assertArrayEquals(expected("v300n1"), Files.readAllBytes(vdo("v300n1").toPath()));
		assertArrayEquals(expected("v300n2"), Files.readAllBytes(vdo("v300n2").toPath()));

		main.findViewById(R.id.downmgr_mainpage).performClick();
		ListView classes = (ListView) main.findViewById(R.id.listview_firstlist_down_main);
		// The manager list fills in asynchronously; one class row is expected, since both lessons
		// belong to one class.
		waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 1);
		View row = classes.getAdapter().getView(0, null, classes);
		assertEquals("经济法基础", MyClassesTest.text(row, R.id.down_first_listview_name));
		assertEquals("已完成：2", MyClassesTest.text(row, R.id.down_first_listview_blue_txt));
	}

	static ListView openDownloadedClass(MainPageActivity main) throws Exception {
		main.findViewById(R.id.downmgr_mainpage).performClick();
		ListView classes = (ListView) main.findViewById(R.id.listview_firstlist_down_main);
		waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 1);
		// Opens that class's lessons in the second list.
		shadowOf(classes).performItemClick(0);
		return (ListView) main.findViewById(R.id.listview_secondlist_down_main);
	}

	@Test
	public void touchingARowPausesItAndTouchingAgainResumesFromTheBytesOnDisk() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		// Goes into a sub-class: first-list item 0, then second-list item 1.
		shadowOf(MyClassesTest.firstList(main)).performItemClick(0);
		ListView subClasses = (ListView) main.findViewById(R.id.listview_secondlist_main);
		waitUntil(() -> subClasses.getAdapter() != null);
		shadowOf(subClasses).performItemClick(1);
		TextView classname = (TextView) main.findViewById(R.id.classname_main);
		waitUntil(() -> classname.getText().toString().equals("财经法规"));
		main.findViewById(R.id.downbtn_main).performClick();
		touchCell((GridView) main.findViewById(R.id.down_gridview), 0);
		click(startDownload(main), AlertDialog.BUTTON_POSITIVE);
		runRequestedService();
		// Waits for the in-progress state so that touching the row pauses a running download.
		waitUntil(60000, () -> "3".equals(state("v102n1")));

		ListView lessons = openDownloadedClass(main);
		shadowOf(lessons).performItemClick(0);
		waitUntil(() -> "2".equals(state("v102n1")));
		// The length must stay the same over half a second, showing that writing stopped, and must
		// be short of the full file.
		long paused = vdo("v102n1").length();
		Thread.sleep(500);
		assertEquals(paused, vdo("v102n1").length());
		assertTrue(paused < expected("v102n1").length);

		// Touching again resumes; the finished file must equal the expected bytes, so the resumed
		// bytes landed right after those already on disk.
		shadowOf(lessons).performItemClick(0);
		waitUntil(60000, () -> "1".equals(state("v102n1")));
		assertArrayEquals(expected("v102n1"), Files.readAllBytes(vdo("v102n1").toPath()));
	}

	@Test
	public void checkedRowsAreDeletedWithTheirFiles() throws Exception {
		MainPageActivity main = queueFirstTwoLessonsOfClass300();
		waitUntil(60000, () -> "1".equals(state("v300n1")) && "1".equals(state("v300n2")));
		ListView lessons = openDownloadedClass(main);
		View edit = main.findViewById(R.id.editbtn_secondlist_down_main);
		// Entering edit mode hides the edit button until a row is checked; then it shows again and
		// starts the deletion.
		edit.performClick();
		assertEquals(View.INVISIBLE, edit.getVisibility());
		shadowOf(lessons).performItemClick(0);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Deletion may finish later, so the test waits until both the row and the file are gone.
		waitUntil(() -> state("v300n1") == null && !vdo("v300n1").exists());
		// The unchecked lesson keeps its row and its file.
		assertEquals("1", state("v300n2"));
		assertTrue(vdo("v300n2").exists());
		TextView tip = (TextView) main.findViewById(R.id.listview_secondlist_delete_ok);
		assertEquals("已删除1个任务", tip.getText().toString());
	}

	@Test
	public void selectAllTakesEveryLessonNotYetInTheList() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		// The class at position 1 has 65 lessons over three pages.
		GridView grid = downloadTab(main, 1, "初级会计实务");
		touchCell(grid, 0);
		click(startDownload(main), AlertDialog.BUTTON_POSITIVE);
		// This second positive click dismisses the notice that the task was added.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		// a confirmation answered 取消 leaves the queued lesson in the list
		touchCell(grid, 1);
		click(startDownload(main), AlertDialog.BUTTON_NEGATIVE);

		Button selectAll = (Button) main.findViewById(R.id.down_select_all_btn_main);
		Button start = (Button) main.findViewById(R.id.down_bottom_downbtn_main);
		selectAll.performClick();
		assertEquals("取消", selectAll.getText().toString());
		assertTrue(start.isEnabled());
		AlertDialog ask = startDownload(main);
		// 65 lessons minus lesson 1, already in the list, gives 64; lesson 2, whose confirmation
		// was cancelled, still counts, and select all reaches past the 25 cells shown.
		assertEquals("是否64条新的下载任务", shadowOf(ask).getMessage().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		// Pressing again unselects everything and disables start.
		selectAll.performClick();
		assertEquals("全选", selectAll.getText().toString());
		assertFalse(start.isEnabled());
		// Reopening the tab and selecting all again gives the same 64.
		main.findViewById(R.id.downbtn_main).performClick();
		selectAll.performClick();
		assertEquals("是否64条新的下载任务", shadowOf(startDownload(main)).getMessage().toString());
	}

	@Test
	public void theDownloadGridPagesBy25() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		GridView grid = downloadTab(main, 1, "初级会计实务");
		// Pages hold 25 lessons; the third page button covers 51 to 65, leaving 15 cells.
		assertEquals(25, grid.getAdapter().getCount());
		android.widget.LinearLayout pages = (android.widget.LinearLayout) main.findViewById(R.id.down_top_scroll);
		assertEquals("51-65", ((Button) pages.getChildAt(2)).getText().toString());
		pages.getChildAt(2).performClick();
		assertEquals(15, grid.getAdapter().getCount());
		// On that page offset is 50, so cell 1 is lesson 1 + 1 + 50 = 52, which is v200n52.
		touchCell(grid, 1);
		assertEquals("是否1条新的下载任务", shadowOf(startDownload(main)).getMessage().toString());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// -1, because no service was run here, so the row stays queued.
		assertEquals("-1", state("v200n52"));
	}

	@Test
	public void onAMobileNetworkStartingAsksFirstOrRefusesWhenWifiOnly() throws Exception {
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_MOBILE);
		GridView grid = downloadTab(main, 2, "经济法基础");
		touchCell(grid, 0);
		AlertDialog ask = startDownload(main);
		// On a mobile network a warning comes first, and accepting it leads to the usual count
		// confirmation.
		assertEquals("您当前使用的是3G网络，是否继续？", shadowOf(ask).getMessage().toString());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals("是否1条新的下载任务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the wifi-only preference set, start shows a failure instead and no row is written
		// for lesson 2.
		context().getSharedPreferences("hthaoxue", 0).edit().putBoolean("ifwifi", true).commit();
		touchCell(grid, 1);
		assertEquals("下载失败", shadowOf(startDownload(main)).getTitle().toString());
		assertEquals(null, state("v300n2"));
	}

	@Test
	public void theServiceStopsItsListRefreshWhenDestroyed() throws Exception {
		// Snapshot of the existing threads, so the refresh thread found next is the one create
		// started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		Thread refresh = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getName().endsWith("DownloadService$updateUITh")).findFirst().get();
		service.destroy();
		// destroy must make that thread end within five seconds.
		refresh.join(5000);
		assertFalse(refresh.isAlive());
	}

	@Test
	public void theSpaceFiguresComeFromTheStorage() throws Exception {
		// ShadowStatFs counts in blocks, so gb is the number of blocks in one gigabyte.
		long gb = 1024L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
		// 16 GB in total with 10 GB free and available, so 6 GB are used.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (16 * gb), (int) (10 * gb), (int) (10 * gb));
		File downloads = new File(Environment.getExternalStorageDirectory(), "hthaoxuecache/userdata_download");
		downloads.mkdirs();
		try (RandomAccessFile lesson = new RandomAccessFile(new File(downloads, "v100n1.mp4"), "rw")) {
			// setLength makes a 2 GB file without writing data; every file under userdata_download
			// counts toward 下载.
			lesson.setLength(2L * 1024 * 1024 * 1024);
		}
		MainPageActivity main = MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		View page = main.getWindow().getDecorView();
		assertEquals("总量：16.0GB", MyClassesTest.text(page, R.id.down_bottom_allspace));
		assertEquals("剩余：10.0GB", MyClassesTest.text(page, R.id.down_bottom_freespace_txt));
		assertEquals("下载：2.0GB", MyClassesTest.text(page, R.id.down_bottom_usespace_txt));
		// Other is used minus downloads: 6 - 2 = 4 GB.
		assertEquals("其他：4.0GB", MyClassesTest.text(page, R.id.down_bottom_otherspace_txt));
		// 6 GB used of 16: the primary progress leaves out the 2 GB of downloads, the secondary is all used.
		for (int bar : new int[] { R.id.down_bottom_progress, R.id.down_bottom_progress_main }) {
			assertEquals(25, ((ProgressBar) main.findViewById(bar)).getProgress());
			// 6 of 16 is 37.5 percent, shown as 37; the primary 25 is 4 of 16.
			assertEquals(37, ((ProgressBar) main.findViewById(bar)).getSecondaryProgress());
		}
	}

	/**
	 * Listener that records finish and exception messages and pauses the downloader once, at the
	 * first progress past pauseAfter bytes.
	 */
	static class Recorder implements DownloadListenner {
		/**
		 * Callbacks come from download threads while the test thread reads, so the list must be
		 * thread-safe.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		CCFileDownloader downloader;
		long pauseAfter = Long.MAX_VALUE;

		public void handleFinish(String vid) {
			events.add("finish");
		}

		public void handleException(Exception exception, String vid) {
			events.add(exception.getMessage());
		}

		public void handleStatus(String vid, int status) {
		}

		public void handleProcess(long start, long end, String vid) {
			if (start > pauseAfter) {
				// Reset first, so later progress callbacks do not pause again.
				pauseAfter = Long.MAX_VALUE;
				downloader.pauseDownload();
				events.add("paused");
			}
		}

		public void handleDelete(String vid) {
		}
	}

	@Test
	public void theDownloaderResumedFromTheFilesLengthEndsWithTheWholeFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "v300n3.vdo");
		Recorder recorder = new Recorder();
		recorder.downloader = new CCFileDownloader(UID, "v300n3", file, recorder, 1);
		// Pauses after more than 10000 bytes, leaving a partial file.
		recorder.pauseAfter = 10000;
		recorder.downloader.beginDownload(0);
		waitUntil(() -> recorder.events.contains("paused"));
		// Gives the download thread time to stop writing before status and length are checked.
		Thread.sleep(200);
		assertEquals(CCFileDownloader.STATUS_PAUSE, recorder.downloader.getStatus());
		assertTrue(file.length() < expected("v300n3").length);

		// Resumes from the bytes already on disk; the result must equal the whole expected file.
		recorder.downloader.beginDownload(file.length());
		waitUntil(() -> recorder.events.contains("finish"));
		assertArrayEquals(expected("v300n3"), Files.readAllBytes(file.toPath()));
		assertEquals(CCFileDownloader.STATUS_DONE, recorder.downloader.getStatus());
	}

	@Test
	public void aVideoTheHostLacksEndsInANetworkErrorAndPause() throws Exception {
		Recorder recorder = new Recorder();
		CCFileDownloader downloader = new CCFileDownloader(UID, "nosuchvideo",
				new File(Environment.getExternalStorageDirectory(), "nosuchvideo.vdo"), recorder, 1);
		downloader.beginDownload(0);
		// A video the host lacks must make the downloader report NET_EXCEPTION first and fall back
		// to the paused status without finishing.
		waitUntil(() -> !recorder.events.isEmpty() && downloader.getStatus() == CCFileDownloader.STATUS_PAUSE);
		assertEquals(CCFileDownloader.NET_EXCEPTION, recorder.events.get(0));
		assertFalse(recorder.events.contains("finish"));
	}
}
