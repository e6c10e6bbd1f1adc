/*
 * Tests PlayOffLine, which plays a downloaded .vdo lesson and limits offline viewing through a
 * verification record in the database. Each lesson is first fetched with CCFileDownloader. The
 * player is then opened once online, which creates or refreshes the record, and later opened
 * offline, where a dialog names the last day and the plays left. The checks cover resuming from a
 * saved position, the play count, the limits of 20 plays and 30 days, and a missing or empty file.
 * decoder() fakes the media player so that playback has a length and can end.
 */
package com.dorvonia.xwh.haoxue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.dorvonia.xwh.haoxue.activity.PlayOffLine;
import com.dorvonia.xwh.haoxue.activity.R;
import com.dorvonia.xwh.haoxue.db.DbHelper;
import com.dorvonia.xwh.haoxue.entity.ClassVerification;
import com.quasator.download.CCFileDownloader;
import com.quasator.download.CCVideoView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayOfflineTest extends AppTest {
	/**
	 * Shares the class tests' id, because the helpers there write and read the same rows.
	 */
	static final String UID = MyClassesTest.UID;
	/**
	 * The videoID parameter joins UID and the lesson id v300n1, which is how the database rows are
	 * keyed.
	 */
	static final Intent LESSON = new Intent().putExtra("netpath",
			"http://www.learning-portal.example/player.php?videoID=" + UID + "_v300n1&autoStart=true");
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** A device's decoder: it plays a .vdo's data, from byte 2 on, for 5 seconds. */
	@Before
	public void decoder() {
		// Each file descriptor becomes a data source named by its offset, so a source can be
		// matched by where in the file reading starts.
		DataSource.setFileDescriptorTransform((fd, offset) -> "vdo@" + offset);
		// Only a source that starts at byte 2 gets media info, 5000 ms long; any other offset gets
		// none, so playback works only when the player skips the first two bytes.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> source.equals(DataSource.toDataSource("vdo@2")) ? new ShadowMediaPlayer.MediaInfo(5000, 0) : null);
	}

	/** The lesson, downloaded by the app's downloader where PlayOffLine looks for it. */
	static void downloaded() throws Exception {
		File vdo = DownloadTest.vdo("v300n1");
		vdo.getParentFile().mkdirs();
		DownloadTest.Recorder recorder = new DownloadTest.Recorder();
		new CCFileDownloader(UID, "v300n1", vdo, recorder, 1).beginDownload(0);
		// The downloader reports through the recorder, and the wait ends on its finish event
		// before the bytes are compared.
		waitUntil(() -> recorder.events.contains("finish"));
		assertArrayEquals(DownloadTest.expected("v300n1"), Files.readAllBytes(vdo.toPath()));
	}

	static PlayOffLine open() {
		PlayOffLine play = Robolectric.buildActivity(PlayOffLine.class, LESSON).setup().get();
		// Idling the main looper runs posted work, such as showing the dialog or starting
		// playback, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return play;
	}

	static CCVideoView view(PlayOffLine play) {
		return (CCVideoView) play.findViewById(R.id.videoview_offline);
	}

	static ClassVerification verification() {
		return DbHelper.getInstance(context()).getClassVerification("v300n1", UID);
	}

	static void idleFor(Duration duration) {
		// Runs the main-looper tasks due within this span and moves the clock forward by it.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Offline: the dialog, answered 继续观看. */
	static PlayOffLine playOffline() {
		PlayOffLine play = open();
		// The negative button is the one that continues, so each call counts one offline play.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		return play;
	}

	@Test
	public void onlineTheDownloadPlaysFromTheSavedPositionAndClosesAtTheEnd() throws Exception {
		downloaded();
		MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		PlayOffLine first = open();
		// Online, playback starts at once with no dialog, and no play is counted.
		assertTrue(view(first).isPlaying());
		assertEquals(0, verification().getBofangcishu());
		idleFor(Duration.ofMillis(2000));
		// The volume key, pressed after 2 seconds, makes the activity save the current position.
		first.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

		PlayOffLine again = open();
		assertTrue(view(again).isPlaying());
		// The second player resumes at 2000 ms or later, so 3500 ms more passes the 5000 ms end
		// and the activity closes itself.
		assertTrue(view(again).getCurrentPosition() >= 2000);
		idleFor(Duration.ofMillis(3500));
		assertTrue(again.isFinishing());
	}

	@Test
	public void offlineItTellsTheLastDayAndThePlaysLeftThenCountsAPlay() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the date in the message predictable; the original zone is restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			downloaded();
			// 21:00 in Shanghai, when the verification is made
			idleFor(Duration.ofHours(13));
			MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
			// This online open writes the verification time that is read next.
			open();
			long verified = verification().getYanzhengshijian();
			MyClassesTest.openMainPage(-1);

			PlayOffLine play = open();
			// The last allowed day is 30 days after verification, formatted the way the dialog
			// shows it.
			String until = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(verified + 30 * DAY));
			assertEquals("至" + until + ",您还可离线观看该课件20次，是否继续观看？",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(view(play).isPlaying());
			// Continuing starts playback and raises the play count from 0 to 1, so the next dialog
			// offers 19.
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(view(play).isPlaying());
			assertEquals(1, verification().getBofangcishu());

			PlayOffLine cancelled = open();
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("还可离线观看该课件19次"));
			// The positive button cancels, so the activity finishes without playing.
			click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(cancelled.isFinishing());
			assertFalse(view(cancelled).isPlaying());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void afterTwentyPlaysOrThirtyDaysOfflineItRefuses() throws Exception {
		downloaded();
		MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		open();
		MyClassesTest.openMainPage(-1);
		// Twenty continued plays use up the allowance, so the next open is refused.
		for (int i = 0; i < 20; i++) {
			playOffline();
		}
		PlayOffLine refused = open();
		assertEquals("您已经观看了20次，达到离线观看上限，请联网验证。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(view(refused).isPlaying());

		// A single online open resets the count to 0.
		MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		open();
		assertEquals(0, verification().getBofangcishu());
		// After 31 days the 30-day window has passed, so this refusal is about time and not about
		// the count.
		idleFor(Duration.ofDays(31));
		MyClassesTest.openMainPage(-1);
		refused = open();
		assertEquals("该课件已超过离线观看时间限制，请联网验证",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(view(refused).isPlaying());
	}

	@Test
	public void anEmptyOrMissingFileHasNothingToPlay() throws Exception {
		MyClassesTest.openMainPage(ConnectivityManager.TYPE_WIFI);
		PlayOffLine missing = open();
		// With no file on disk there is a toast and no playback.
		assertEquals("暂无播放资源！", ShadowToast.getTextOfLatestToast());
		assertFalse(view(missing).isPlaying());

		File vdo = DownloadTest.vdo("v300n1");
		vdo.getParentFile().mkdirs();
		// An empty file is treated the same as a missing one.
		vdo.createNewFile();
		// Clearing the earlier toast proves that a new one is shown.
		ShadowToast.reset();
		PlayOffLine empty = open();
		assertEquals("暂无播放资源！", ShadowToast.getTextOfLatestToast());
		assertFalse(view(empty).isPlaying());
	}
}
