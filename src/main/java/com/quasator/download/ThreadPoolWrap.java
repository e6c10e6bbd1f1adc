/*
 * Process-wide pool of exactly four worker threads, built on the first getThreadPool call; the
 * synchronized getter makes racing callers share one instance.
 */
package com.quasator.download;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 下载和上传任务共用的固定大小线程池
 */
public class ThreadPoolWrap {
	private static final int POOL_SIZE = 4;
	private static ThreadPoolWrap instance;
	private ThreadPoolExecutor executor;

	private ThreadPoolWrap() {
		// Core and maximum sizes are equal and the queue is unbounded, so execute never rejects: a
		// fifth task waits in order until one of the four threads is free.
		executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public static synchronized ThreadPoolWrap getThreadPool() {
		if (instance == null) {
			instance = new ThreadPoolWrap();
		}
		return instance;
	}

	public void executeTask(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * Drops the task if it is still queued; a task already running is not interrupted.
	 */
	public void removeTask(Runnable runnable) {
		// Matches by equals, which for a plain Runnable means the same instance that was passed to
		// executeTask.
		executor.remove(runnable);
	}
}
