/*
 * Uploads the phone's personal contacts to the server on a background thread.
 * ContactBackupTaskBuilder reads every contact from the application's personal-contact DAO and
 * keeps only the name and phone list. It hands the list to PersonalContactUploadRequest with a
 * NetTask whose run shows the final result. Messages from the worker thread reach the screen
 * through the UI handler.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.sync.PersonalContactUploadRequest;
import com.melbevex.txl.protocol.message.contact.PersonalContactFull;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人通讯录备份：把手机里的个人联系人（姓名和号码）上传到服务器
 */
public class ContactBackupTask {

	public static class ContactBackupTaskBuilder extends Thread {
		private final Context context;
		private final Handler uiHandler;

		/**
		 * @param uiHandler 界面线程的 Handler，只用来 post 提示
		 */
		public ContactBackupTaskBuilder(Context context, Handler uiHandler) {
			this.context = context;
			this.uiHandler = uiHandler;
		}

		@Override
		public void run() {
			MainApplication app = (MainApplication) context.getApplicationContext();
			List<PersonalContactFull> list = new ArrayList<PersonalContactFull>();
			// getAll runs on this worker thread, keeping the database read off the UI thread.
			for (PerContact contact : app.getPerDao().getAll()) {
				PersonalContactFull full = new PersonalContactFull();
				full.setName(contact.getContact_name());
				full.setPhones(contact.getPhones());
				list.add(full);
			}
			// An empty list stops here without contacting the server.
			if (list.isEmpty()) {
				toast("没有可备份的联系人");
				return;
			}
			toast("正在备份" + list.size() + "个联系人...");
			NetTask task = new NetTask() {
				@Override
				public void run() {
					// Result 1 means success and any other value means failure. Toast is called
					// directly because NetTask's contract runs run() on the UI thread.
					Toast.makeText(context, getResult() == 1 ? "备份成功" : "备份失败", Toast.LENGTH_SHORT).show();
				}
			};
			// A false return is reported as a connection failure.
			if (!new PersonalContactUploadRequest(app, task).uploadPersonalContacts(list)) {
				toast("连接服务器失败，备份未完成");
			}
		}

		/**
		 * Toasts must be shown on the UI thread, so messages from this worker thread are posted to
		 * uiHandler.
		 */
		private void toast(final String msg) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
