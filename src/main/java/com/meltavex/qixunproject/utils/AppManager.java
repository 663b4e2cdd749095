/*
 * Keeps a process-wide list of activities so they can be closed together. The singleton holds no
 * state of its own, because the list is static and is created on the first add.
 */
package com.meltavex.qixunproject.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 页面栈管理：记下需要一起关闭的页面
 */
public class AppManager {

	private static Stack<Activity> activityStack;
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加页面到栈
	 */
	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		// Duplicates are not checked, so adding the same activity twice records it twice.
		activityStack.add(activity);
	}

	/**
	 * 关闭栈中所有页面，并清空栈
	 */
	public void finishAllActivity() {
		if (activityStack == null) {
			return;
		}
		for (Activity activity : activityStack) {
			// Activities already finishing are skipped; the list is cleared afterwards in every
			// case.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 清空栈中记录的页面(不关闭它们)
	 */
	public void clearAllActivity() {
		if (activityStack != null) {
			activityStack.clear();
		}
	}
}
