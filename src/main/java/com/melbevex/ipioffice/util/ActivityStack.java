/*
 * Tracks open activities in the order they were added, plus the context of the page last resumed.
 * finishAll finishes every page and sets exited, and the next addActivity clears it again.
 * currentActivity returns the last one added, and isInBackground asks AppHelper about the current
 * context.
 */
package com.melbevex.ipioffice.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的页面栈与当前页面
 */
public class ActivityStack {

	private static final ActivityStack instance = new ActivityStack();

	private final List<Activity> activities = new ArrayList<Activity>();
	private Context currentContext;
	/** finishAll 后为 true（已退出），再有页面加入时恢复为 false */
	private boolean exited;

	public static ActivityStack getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
		// Adding any page after finishAll marks the app as no longer exited.
		exited = false;
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭全部页面（退出登录、被踢下线）
	 */
	public synchronized void finishAll() {
		exited = true;
		// Iterating over a copy keeps the loop unaffected if the list changes while the pages are
		// being finished.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	/**
	 * 页面 onResume 时记为当前页面
	 */
	public void setCurrentContext(Context context) {
		// currentContext is not guarded by the lock, unlike the activity list.
		currentContext = context;
	}

	public Context getCurrentContext() {
		return currentContext;
	}

	/**
	 * 最后加入的页面
	 */
	public synchronized Activity currentActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	public boolean isExited() {
		return exited;
	}

	/**
	 * 应用是否在后台
	 */
	public boolean isInBackground() {
		// With no page resumed yet, the app counts as being in the background.
		return currentContext == null || AppHelper.isAppInBackground(currentContext);
	}
}
