/*
 * Tests PlayerActivity as it is started by touching a lesson in the main page's grid. touchLesson
 * opens class 300 from the first list, waits for its four lessons, presses lesson 2 and returns
 * the intent this starts. play builds a player from that intent, and video reads the shadow of its
 * video view. The checks cover the stream address, the lesson log on the site, resuming a saved
 * position, the mobile-network prompt and the Wi-Fi-only setting, no network, a downloaded lesson
 * handed to PlayOffLine, and a video the host does not have.
 */
package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dorvonia.xwh.haoxue.activity.MainPageActivity;
import com.dorvonia.xwh.haoxue.activity.PlayOffLine;
import com.dorvonia.xwh.haoxue.activity.PlayerActivity;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.quasator.player.CCVideoPlayHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import sites.CourseSite;

public class PlayOnlineTest extends AppTest {
	static final String UID = MyClassesTest.UID;
	/**
	 * The address the player is expected to set for lesson v300n2.
	 */
	static final String VIDEO = "http://union.bokecc.com/file/" + UID + "/v300n2.mp4?shdtype=pad";

	/** The intent a touch on lesson 2 of class 300 starts. */
	static Intent touchLesson(MainPageActivity main) throws Exception {
		// Position 2 in the first list is class 300.
		shadowOf(MyClassesTest.firstList(main)).performItemClick(2);
		GridView grid = (GridView) main.findViewById(R.id.video_gridview);
		MyClassesTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		View button = grid.getAdapter().getView(1, null, grid).findViewById(R.id.video_gridview_single_btn);
		// The cell reacts to a touch-down, not a click; idling afterwards lets the started
		// activity be recorded.
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	static PlayerActivity play(Intent intent) {
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
	}

	static ShadowVideoView video(PlayerActivity player) {
		// The helper is cast to get the view, and its shadow records the URI and state set on it.
		return shadowOf((CCVideoPlayHelper) player.findViewById(R.id.videoplayer));
	}

	@Test
	public void aTouchedLessonPlaysFromTheVideoHost() throws Exception {
		Intent intent = touchLesson(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("300002", intent.getStringExtra("cwid"));
		assertEquals("1001", intent.getStringExtra("userid"));

		PlayerActivity player = play(intent);
		assertEquals(VIDEO, video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
		// The log entry comes from a request the player sends in the background, so the test waits
		// for the entry with this lesson's cwid.
		waitUntil(() -> CourseSite.lessonLog.stream().anyMatch(e -> e[0].equals("300002")));
		String[] entry = CourseSite.lessonLog.stream().filter(e -> e[0].equals("300002")).findFirst().get();
		assertEquals("zhangsan", entry[1]);
		assertEquals(19, entry[2].length());
	}

	@Test
	public void aKeyPressSavesThePositionTheNextStartResumesFrom() throws Exception {
		Intent intent = touchLesson(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		PlayerActivity first = play(intent);
		((CCVideoPlayHelper) first.findViewById(R.id.videoplayer)).seekTo(42000);
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(42000, DbHelper.getInstance(context()).getVideoPosition("v300n2", UID));

		PlayerActivity again = play(intent);
		// The new player seeks to the stored position and starts.
		assertEquals(42000, ((CCVideoPlayHelper) again.findViewById(R.id.videoplayer)).getCurrentPosition());
		assertEquals(ShadowVideoView.START, video(again).getCurrentVideoState());
	}

	@Test
	public void onAMobileNetworkItAsksFirstOrRefusesWhenWifiOnly() throws Exception {
		Intent intent = touchLesson(MyClassesTest.openMainPage(ConnectivityManager.TYPE_MOBILE));
		PlayerActivity player = play(intent);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// On a mobile network no address is set until the user confirms.
		assertEquals("您当前使用的是3G网络，是否继续？", shadowOf(ask).getMessage().toString());
		assertNull(video(player).getVideoURIString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the button posts, and that work sets the address.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VIDEO, video(player).getVideoURIString());

		// With ifwifi true, a mobile network is refused outright with a failure dialog.
		context().getSharedPreferences("hthaoxue", 0).edit().putBoolean("ifwifi", true).commit();
		PlayerActivity refused = play(intent);
		assertEquals("播放失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(video(refused).getVideoURIString());
	}

	@Test
	public void withoutANetworkNothingPlays() throws Exception {
		MyClassesTest.openMainPage(-1);
		Intent intent = new Intent().putExtra("netpath", "http://www.learning-portal.example/player.php?videoID="
				+ UID + "_v300n2&autoStart=true").putExtra("userid", "1001").putExtra("cwid", "300002");
		PlayerActivity player = play(intent);
		assertEquals("网络未联接，请联网后观看", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(video(player).getVideoURIString());
	}

	@Test
	public void aDownloadedLessonOpensOffline() throws Exception {
		// An offline-video row for v300n2 makes the player hand over to PlayOffLine with the same
		// netpath and set no address.
		DbHelper.getInstance(context()).insertOffLineVideo("v300n2", UID, "1001", "经济法基础", "第2讲 经济法基础", "1", "0",
				"0", "300", "");
		Intent intent = touchLesson(MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI));
		PlayerActivity player = play(intent);
		Intent offline = shadowOf(player).getNextStartedActivity();
		assertEquals(PlayOffLine.class.getName(), offline.getComponent().getClassName());
		assertEquals(intent.getStringExtra("netpath"), offline.getStringExtra("netpath"));
		assertNull(video(player).getVideoURIString());
	}

	@Test
	public void aVideoTheHostLacksSetsNoAddress() throws Exception {
		MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		// The host has no file for this lesson, so the player leaves the address unset.
		Intent intent = new Intent().putExtra("netpath", "http://www.learning-portal.example/player.php?videoID="
				+ UID + "_nosuchvideo&autoStart=true").putExtra("userid", "1001").putExtra("cwid", "999");
		PlayerActivity player = play(intent);
		assertNull(video(player).getVideoURIString());
	}
}
