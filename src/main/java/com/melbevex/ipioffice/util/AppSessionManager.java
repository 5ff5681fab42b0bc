/*
 * Process-wide session state: the MainApplication given by setApp, and the joined fixed groups
 * keyed by group id. initGroups reloads the groups from NetGroupDao, and setLoggedOut(true)
 * empties them.
 */
package com.melbevex.ipioffice.util;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.model.NetGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录会话：当前应用和已加入的固定群，退出登录时清空
 */
public class AppSessionManager {

	private static final AppSessionManager instance = new AppSessionManager();

	private MainApplication app;
	private final Map<Long, NetGroup> groups = new HashMap<Long, NetGroup>();

	public static AppSessionManager getInstance() {
		return instance;
	}

	public void setApp(MainApplication app) {
		this.app = app;
	}

	/**
	 * 从本地库读入已加入的固定群
	 */
	public synchronized void initGroups() {
		groups.clear();
		// setApp must be called first; groups with the same id keep the last one read.
		for (NetGroup group : new NetGroupDao(app).getGroups()) {
			groups.put(group.groupId, group);
		}
	}

	public synchronized void setLoggedOut(boolean loggedOut) {
		// setLoggedOut(false) changes nothing.
		if (loggedOut) {
			groups.clear();
		}
	}
}
