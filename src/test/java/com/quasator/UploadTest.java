/*
 * Drives CCVideoUploader with a 300000-byte file of fixed random content. It checks the callbacks
 * reported to a Recorder and the bytes that UploadApi.received reports for the video. Recorder
 * keeps each callback as a string in arrival order. It can also pause or delete the upload from
 * inside the progress callback once the sent pointer passes a threshold. Uploads run apart from
 * the test thread, so each test waits on the event list with waitUntil before asserting.
 */
package com.quasator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorvonia.xwh.haoxue.AppTest;
import com.quasator.upload.CCVideoUploader;
import com.quasator.upload.SparkAPI;
import com.quasator.upload.UploadInfo;
import com.quasator.upload.UploadListenner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import sites.UploadApi;

public class UploadTest extends AppTest {
	/**
	 * KEY is the API key that works for USER. With any other key, such as "wrong-key" below, the
	 * upload fails.
	 */
	static final String USER = "8D4F2A0C1B9E7D63";
	static final String KEY = "q7WnZc2LrT0vXb5Yk9Hd3Mf8";

	static class Recorder implements UploadListenner {
		/**
		 * Callbacks write these fields while the test thread reads them, hence a copy-on-write
		 * list and volatile fields.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		volatile long pointer;
		volatile String videoId;
		CCVideoUploader uploader;
		/**
		 * At Long.MAX_VALUE no pointer can pass the threshold. Each threshold is reset to it when
		 * it fires, so a pause or delete happens only once.
		 */
		long pauseAfter = Long.MAX_VALUE;
		long deleteAfter = Long.MAX_VALUE;

		public void handleFinish(String videoId, UploadInfo uploadInfo) {
			this.videoId = videoId;
			events.add("finish");
		}

		public void handleDelete(UploadInfo uploadInfo) {
			events.add("deleted");
		}

		public void handleException(Exception exception, UploadInfo uploadInfo) {
			events.add(exception.getMessage());
		}

		public void handleStatus(UploadInfo uploadInfo, int status) {
			events.add("status " + status);
		}

		public void handleProcess(long pointer, long fileLength, String videoId, UploadInfo uploadInfo) {
			this.pointer = pointer;
			// Pausing from inside the progress callback stops the upload mid-file. "paused" is
			// logged after pauseUpload returns, and the tests wait on that event.
			if (pointer > pauseAfter) {
				pauseAfter = Long.MAX_VALUE;
				uploader.pauseUpload();
				events.add("paused");
			}
			if (pointer > deleteAfter) {
				deleteAfter = Long.MAX_VALUE;
				uploader.deleteUpload();
			}
		}
	}

	/**
	 * The fixed seed 7 makes every call write the same 300000 bytes, so rewriting the file
	 * restores identical content.
	 */
	static byte[] video(File file) throws Exception {
		byte[] bytes = new byte[300000];
		new Random(7).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	static Recorder uploader(File file, String key) {
		Recorder recorder = new Recorder();
		recorder.uploader = new CCVideoUploader();
		recorder.uploader.initUploadInfo(USER, key, "第1讲", "课程录像", "会计", file.getPath(), "http://notify.example/", recorder);
		return recorder;
	}

	@Test
	public void uploadsTheFileAndTheVideoCanPlay() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
		byte[] bytes = video(file);
		Recorder recorder = uploader(file, KEY);
		recorder.uploader.upload();
		waitUntil(() -> recorder.events.contains("finish"));

		// The first two callbacks are status WAITING, then status UPLOADING.
		assertEquals("status " + CCVideoUploader.WAITING, recorder.events.get(0));
		assertEquals("status " + CCVideoUploader.UPLOADING, recorder.events.get(1));
		// The last progress pointer equals the file length, 300000.
		assertEquals(bytes.length, recorder.pointer);
		assertEquals(CCVideoUploader.FINISH, recorder.uploader.getStatus());
		// The server holds the file byte for byte under the id passed to handleFinish, and
		// SparkAPI reports it playable, while an unknown id is not.
		assertArrayEquals(bytes, UploadApi.received(recorder.videoId));
		assertTrue(SparkAPI.isVideoCanPlay(USER, recorder.videoId, KEY));
		assertFalse(SparkAPI.isVideoCanPlay(USER, "NOSUCHVIDEO", KEY));
	}

	@Test
	public void aPausedUploadGoesOnFromWhatTheServerHas() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
		byte[] bytes = video(file);
		Recorder recorder = uploader(file, KEY);
		// With 300000 bytes the threshold is 150000, so the first progress report beyond that
		// pauses the upload.
		recorder.pauseAfter = bytes.length / 2;
		recorder.uploader.upload();
		waitUntil(() -> recorder.events.contains("paused"));
		assertEquals(CCVideoUploader.PAUSE, recorder.uploader.getStatus());
		// The 300 ms wait shows that no finish arrives once the upload is paused.
		Thread.sleep(300);
		assertFalse(recorder.events.contains("finish"));

		// Calling upload() again resumes. The server ending with exactly the file's bytes shows
		// that nothing was lost or sent twice.
		recorder.uploader.upload();
		waitUntil(() -> recorder.events.contains("finish"));
		assertArrayEquals(bytes, UploadApi.received(recorder.videoId));
		assertEquals(CCVideoUploader.FINISH, recorder.uploader.getStatus());
	}

	@Test
	public void aDeletedUploadStopsSending() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
		byte[] bytes = video(file);
		Recorder recorder = uploader(file, KEY);
		// Deleting past the halfway point ends in handleDelete, with the pointer short of 300000
		// and no finish.
		recorder.deleteAfter = bytes.length / 2;
		recorder.uploader.upload();
		waitUntil(() -> recorder.events.contains("deleted"));
		assertTrue(recorder.pointer < bytes.length);
		assertFalse(recorder.events.contains("finish"));
	}

	@Test
	public void aWrongApiKeyEndsInAnExceptionAndPause() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
		video(file);
		Recorder recorder = uploader(file, "wrong-key");
		recorder.uploader.upload();
		// A rejected key is reported through handleException with the network message and ends in
		// status PAUSE. upload() itself returns normally.
		waitUntil(() -> recorder.events.contains("status " + CCVideoUploader.PAUSE));
		assertTrue(recorder.events.contains("上传失败，请检查网络后重试"));
		assertEquals(CCVideoUploader.PAUSE, recorder.uploader.getStatus());
		assertFalse(recorder.events.contains("finish"));

		// a file that grew while its upload was paused is not what the server took on: it refuses it
		byte[] bytes = video(file);
		Recorder grown = uploader(file, KEY);
		grown.pauseAfter = bytes.length / 2;
		grown.uploader.upload();
		waitUntil(() -> grown.events.contains("paused"));
		// Appending 1000 bytes while paused makes the file 301000 bytes long. The events are
		// cleared so the checks below see only the resumed run.
		Files.write(file.toPath(), new byte[1000], StandardOpenOption.APPEND);
		grown.events.clear();
		grown.uploader.upload();
		// The resumed upload fails with the same message as the wrong key and pauses, never
		// finishing.
		waitUntil(() -> grown.events.contains("status " + CCVideoUploader.PAUSE));
		assertTrue(grown.events.contains("上传失败，请检查网络后重试"));
		assertFalse(grown.events.contains("finish"));
	}
}
