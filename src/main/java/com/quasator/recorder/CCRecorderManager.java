package com.quasator.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 录制控制类
 * 必须先调用 startRecord（）开始录制，结束之后调用stopRecord（）
 */
public class CCRecorderManager {

    private static final String TAG = "CCRecorderManager";

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;


    public CCRecorderManager() {

    }

    /**
     * Recording starts only if preparation succeeded. On failure the recorder is already released
     * and mMediaRecorder is null, so a later stopRecord() does nothing.
     */
    public void startRecord(Camera camera, SurfaceView mPreview , String filePath , int duration , int cameraId){
        if (prepareVideoRecorder(camera, mPreview, filePath, duration, cameraId)) {
            // Camera is available and unlocked, MediaRecorder is prepared,
            // now you can start recording
            mMediaRecorder.start();
        } else {
            // prepare didn't work, release the recorder
            releaseMediaRecorder();
        }
    }

    /**
     * 停止录制
     */
    public void stopRecord(){
        // stop() throws if it is called too soon after start() or when no data was recorded. The
        // catch still releases the recorder, so the next startRecord() starts from a new instance.
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();  // stop the recording
                releaseMediaRecorder();
            }
        } catch (Exception e) {
            Log.i("release","release failure");
            releaseMediaRecorder();
        }
    }


    /**
     * MediaRecorder requires this order: sources, then output format, then encoders and sizes,
     * then output file, then prepare(). Setting them out of order throws IllegalStateException.
     * duration is in milliseconds, and zero or a negative value means no limit.
     */
    private boolean prepareVideoRecorder(Camera camera, SurfaceView mPreview , String filePath , int duration , int cameraId){

        mCamera = camera;
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.reset();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        // The camera must be unlocked by this process before setCamera(), or MediaRecorder cannot
        // take it over.
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // Step 2.1:跟配置相关
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoSize(640, 480);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoEncodingBitRate(1244160);

        // Step 3: Set a preview to MediaRecorder
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        //Step 4: Set orientation
        //如果我们传进来的是前置摄像头
        if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
            // The hint is a clockwise rotation in degrees stored in the file: 270 for the front
            // camera, 90 for any other id.
            mMediaRecorder.setOrientationHint(270);
        }else{
            mMediaRecorder.setOrientationHint(90);
        }

        //Step 5: Set maxDuration
        mMediaRecorder.setMaxDuration(duration);

        // Step 6: Set output file,
        mMediaRecorder.setOutputFile(filePath);


        // Step 7: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Setting the field to null makes a repeated call, or a stopRecord() after a failed start, a
     * no-op.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            // clear recorder configuration
            mMediaRecorder.reset();
            // release the recorder object
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

}
