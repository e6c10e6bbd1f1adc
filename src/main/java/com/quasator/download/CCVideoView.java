/*
 * Plays a local video file through MediaPlayer on this view's surface, skipping two bytes at each
 * end of the file. setVideoSource releases any previous player and prepares the new one
 * asynchronously; start and seekTo calls made before preparation are kept in startOnPrepared and
 * seekOnPrepared and applied in onPrepared. The surface callbacks attach or detach the display
 * whichever of player and surface arrives first, and leaving the window releases the player.
 */
package com.quasator.download;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 播放已下载的视频文件：文件前2个字节和后2个字节不是视频数据
 */
public class CCVideoView extends SurfaceView implements
		MediaController.MediaPlayerControl, SurfaceHolder.Callback {
	/**
	 * With CODE_END_LENGTH this is trimmed from the data source: a 1000-byte file plays bytes 2 to
	 * 997, 996 bytes in all.
	 */
	private static final long CODE_START_LENGTH = 2;
	private static final long CODE_END_LENGTH = 2;
	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	/** The surface to draw on, once it exists. */
	private SurfaceHolder surfaceHolder;
	/**
	 * False from release until onPrepared; while false, playback calls are deferred or answered
	 * with placeholder values instead of reaching the player.
	 */
	private boolean prepared;
	private boolean startOnPrepared;
	private int seekOnPrepared;

	public CCVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CCVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * @param fd 下载的视频文件
	 * @param length 文件长度，含前后各2个字节
	 */
	public void setVideoSource(FileDescriptor fd, long length) throws IOException {
		// Frees the old player before replacing it, which also clears prepared so calls made
		// during the new preparation are deferred.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (seekOnPrepared > 0) {
					mp.seekTo(seekOnPrepared);
				}
				if (startOnPrepared) {
					mp.start();
				}
				if (mediaController != null) {
					mediaController.setEnabled(true);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
			}
		});
		// length must include the four framing bytes; an unreadable descriptor makes this throw
		// IOException to the caller.
		mediaPlayer.setDataSource(fd, CODE_START_LENGTH, length - CODE_START_LENGTH - CODE_END_LENGTH);
		// If the surface does not exist yet, surfaceCreated attaches it later.
		if (surfaceHolder != null) {
			mediaPlayer.setDisplay(surfaceHolder);
		}
		// Returns at once; onPrepared runs when the player is ready.
		mediaPlayer.prepareAsync();
	}

	public void setMediaController(MediaController controller) {
		mediaController = controller;
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(this);
		// Stays disabled until the player is prepared; onPrepared enables it.
		mediaController.setEnabled(prepared);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	@Override
	public void start() {
		if (prepared) {
			mediaPlayer.start();
		} else {
			// Deferred: onPrepared starts playback once ready.
			startOnPrepared = true;
		}
	}

	@Override
	public void pause() {
		// Also cancels a start requested before preparation.
		startOnPrepared = false;
		if (prepared) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void seekTo(int pos) {
		if (prepared) {
			mediaPlayer.seekTo(pos);
		} else {
			seekOnPrepared = pos;
		}
	}

	@Override
	public int getCurrentPosition() {
		// Before preparation this reports the pending seek, so a controller shows where playback
		// will begin.
		return prepared ? mediaPlayer.getCurrentPosition() : seekOnPrepared;
	}

	@Override
	public int getDuration() {
		// -1 until prepared, as the length is not known yet.
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// The source is a local file, so buffering is reported as complete.
		return 100;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Frees the player when the view leaves its window.
		release();
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}
}
