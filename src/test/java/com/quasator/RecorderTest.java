/*
 * Checks that CCRecorderManager starts a MediaRecorder on the camera it is given, with the output
 * path, the maximum duration and a rotation parameter chosen by camera facing. It also checks that
 * stopRecord releases the recorder and drops it, even when stopping fails. ParameterShadow, a
 * Robolectric shadow of MediaRecorder, keeps the parameter strings and can make stop() throw on
 * demand. The tests reach the manager's private mMediaRecorder by reflection and extract its
 * shadow to read this state.
 */
package com.quasator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceView;

import com.dorvonia.xwh.haoxue.AppTest;
import com.quasator.recorder.CCRecorderManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

public class RecorderTest extends AppTest {

	/** Robolectric's recorder, which also keeps the parameters a device's recorder is given. */
	@Implements(MediaRecorder.class)
	public static class ParameterShadow extends ShadowMediaRecorder {
		/**
		 * Each pair is stored with a trailing ";", so a check for
		 * "video-param-rotation-angle-degrees=270;" cannot be met by a longer value such as 2700.
		 */
		String parameters = "";
		/** Set by a test: stop() fails as a device's does when no data has come in since start(). */
		boolean noData;

		@Implementation
		protected void setParameter(String nameValuePair) {
			parameters += nameValuePair + ";";
		}

		@Implementation
		protected void stop() {
			// With noData set, stop() throws before the superclass runs, so the recording state is
			// left as it was.
			if (noData) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	/**
	 * Returns null once the manager has dropped its recorder, as it does after stopRecord.
	 */
	static MediaRecorder recorder(CCRecorderManager manager) throws Exception {
		Field field = CCRecorderManager.class.getDeclaredField("mMediaRecorder");
		field.setAccessible(true);
		return (MediaRecorder) field.get(manager);
	}

	@Test
	public void recordsFromTheCameraIntoTheFileForTheDuration() throws Exception {
		Camera camera = Camera.open();
		String path = new File(Environment.getExternalStorageDirectory(), "lesson.mp4").getPath();
		CCRecorderManager manager = new CCRecorderManager();
		manager.startRecord(camera, new SurfaceView(RuntimeEnvironment.getApplication()), path, 15000,
				Camera.CameraInfo.CAMERA_FACING_FRONT);

		ParameterShadow recording = Shadow.extract(recorder(manager));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		assertSame(camera, recording.getCamera());
		assertEquals(path, recording.getOutputPath());
		assertEquals(15000, recording.getMaxDuration());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recording.getVideoSource());
		// A front-facing camera is recorded with a rotation of 270 degrees; the back camera in the
		// other test gets 90.
		assertTrue(recording.parameters.contains("video-param-rotation-angle-degrees=270;"));

		manager.stopRecord();
		// After stopRecord the recorder is released and the manager's field is cleared, so the
		// next recording gets a new recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(recorder(manager));

		// the next recording uses the camera it is given, and is released though it is stopped at once
		Camera other = Camera.open(1);
		manager.startRecord(other, new SurfaceView(RuntimeEnvironment.getApplication()), path, 15000,
				Camera.CameraInfo.CAMERA_FACING_FRONT);
		recording = Shadow.extract(recorder(manager));
		assertSame(other, recording.getCamera());
		// stop() will now throw, yet stopRecord still returns normally, releases the recorder and
		// clears the field.
		recording.noData = true;
		manager.stopRecord();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(recorder(manager));
	}

	@Test
	public void theBackCameraIsTurnedByNinetyDegrees() throws Exception {
		CCRecorderManager manager = new CCRecorderManager();
		manager.startRecord(Camera.open(), new SurfaceView(RuntimeEnvironment.getApplication()),
				new File(Environment.getExternalStorageDirectory(), "back.mp4").getPath(), 5000,
				Camera.CameraInfo.CAMERA_FACING_BACK);
		ParameterShadow recording = Shadow.extract(recorder(manager));
		assertTrue(recording.parameters.contains("video-param-rotation-angle-degrees=90;"));
	}
}
