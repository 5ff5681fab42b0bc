/*
 * Fetches the latest server backup of personal contacts and writes the missing ones into the
 * phone. BackupListFetcher sends the restore request from its own thread. The NetTask callback
 * checks the result and the data type. When a PerRestoreContactRsp arrives, it starts another
 * thread that saves each new contact through the personal-contact DAO, broadcasts a refresh action
 * and reports the count. All messages reach the screen through uiHandler.
 */
package com.melbevex.ipioffice.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.Toast;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.Phone;
import com.melbevex.ipioffice.sync.PersonalContactRestoreRequest;
import com.melbevex.txl.protocol.message.contact.PerRestoreContactRsp;
import com.melbevex.txl.protocol.message.contact.PersonalContactFull;

import java.util.List;

/**
 * 个人通讯录恢复：取回服务器上最近一次备份的联系人，手机里还没有的写入手机通讯录
 */
public class ContactRestorer {

	public static class BackupListFetcher extends Thread {
		private final Context context;
		private final Handler uiHandler;

		/**
		 * @param uiHandler 界面线程的 Handler，只用来 post 提示
		 */
		public BackupListFetcher(Context context, Handler uiHandler) {
			this.context = context;
			this.uiHandler = uiHandler;
		}

		@Override
		public void run() {
			final MainApplication app = (MainApplication) context.getApplicationContext();
			NetTask task = new NetTask() {
				@Override
				public void run() {
					// A failed result is reported first. A successful result whose data is not a
					// PerRestoreContactRsp, null included, is treated as no backup.
					if (getResult() != 1) {
						toast("恢复失败");
					} else if (!(getData() instanceof PerRestoreContactRsp)) {
						toast("服务器上没有备份");
					} else {
						final List<PersonalContactFull> list = ((PerRestoreContactRsp) getData()).getPersonalContactList();
						// Saving moves to a new thread because NetTask's contract runs this
						// callback on the UI thread.
						new Thread() {
							@Override
							public void run() {
								int restored = 0;
								for (PersonalContactFull full : list) {
									// 手机里已有同名同号码的联系人时跳过
									List<String> phones = full.getPhones();
									// The duplicate test uses only the name and the first number.
									// A contact with no numbers skips the test and is saved.
									if (!phones.isEmpty() && app.getPerDao().findIdByNamePhone(full.getName(), phones.get(0)) != -1) {
										continue;
									}
									Contact contact = new Contact();
									contact.setDisplayName(full.getName());
									for (String number : phones) {
										Phone phone = new Phone();
										phone.setNumber(number);
										// Every restored number is given the mobile type, since
										// the backup holds only number strings.
										phone.setType(CommonDataKinds.Phone.TYPE_MOBILE);
										contact.getPhones().add(phone);
									}
									app.getPerDao().save(contact, false);
									restored++;
								}
								// The broadcast is sent even when restored is 0. Skipped contacts
								// are not counted.
								context.sendBroadcast(new Intent("com.melbevex.ipioffice.action_action_flush_personcontact"));
								toast("已恢复" + restored + "个联系人");
							}
						}.start();
					}
				}
			};
			// 备份时间为空：取最近一次备份
			if (!new PersonalContactRestoreRequest(app, task).restoreContacts("")) {
				// A false return means the request could not be sent.
				toast("连接服务器失败");
			}
		}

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
