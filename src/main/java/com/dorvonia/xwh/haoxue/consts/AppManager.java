package com.dorvonia.xwh.haoxue.consts;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 程序管理：保存打开的界面，退出时全部关闭
 */
public class AppManager {
	private static AppManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Created lazily without locking, so the first call should come from one thread.
	 */
	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes every screen on the stack; the process itself is left to the system.
	 */
	public void AppExit(Context context) {
		// Screens already finishing are skipped; the stack is emptied afterwards either way.
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}
}
