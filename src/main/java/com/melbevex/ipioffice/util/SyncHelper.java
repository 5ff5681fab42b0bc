/*
 * Runs the optional startup sync chain. start checks the enterprise id and the autoSync
 * preference, then runs an incremental contact sync on a new thread. Its completion task
 * ContactDone starts the department sync on another thread, and DeptDone broadcasts the two
 * refresh actions. setApplication must be called before start, and the loggedOut flag from
 * setLoggedOut is checked at each step, so a logout halts the chain.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.content.Intent;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;

/**
 * 启动时的自动同步：设置中开启"自动同步"（config 的 autoSync）时，先增量同步联系人，成功后增量同步部门，
 * 完成后通知各列表刷新
 */
public class SyncHelper {

	private static final SyncHelper instance = new SyncHelper();

	private MainApplication app;
	private String enterpriseId;
	private boolean loggedOut;

	public static SyncHelper getInstance() {
		return instance;
	}

	public void setApplication(MainApplication app) {
		this.app = app;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public void setLoggedOut(boolean loggedOut) {
		this.loggedOut = loggedOut;
	}

	public void start() {
		// Each start clears a logout left over from an earlier session.
		loggedOut = false;
		// "0" is treated like an empty id, as no enterprise.
		if (StringUtil.isEmpty(enterpriseId) || "0".equals(enterpriseId)
				|| !app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("autoSync", false)) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				new ContactDeptSyncHandler(app, new ContactDone()).requestContactIncrement();
			}
		}.start();
	}

	private class ContactDone extends NetTask {
		@Override
		public void run() {
			if (isSuccess() && !loggedOut) {
				new Thread() {
					@Override
					public void run() {
						new ContactDeptSyncHandler(app, new DeptDone()).requestDeptIncrement();
					}
				}.start();
			}
		}
	}

	private class DeptDone extends NetTask {
		@Override
		public void run() {
			if (isSuccess() && !loggedOut) {
				app.sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_all_contact"));
				app.sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_all_dept"));
			}
		}
	}
}
