/*
 * Loads the extra phone numbers of one organisation contact. load remembers the contact and
 * department ids and sends command 220. The handler registered in the constructor turns each
 * returned entry into a GrpContactExt tagged with those ids, adds or updates them through
 * ContactDao, marks the contact's sync status, and posts the task to the UI handler.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.model.GrpContactExt;
import com.melbevex.ipioffice.model.SyncContact;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.EntContactExtNew;
import com.melbevex.txl.protocol.message.contact.EntContactExtRspNew;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载组织联系人的扩展信息（短号、办公电话、家庭电话等）：220 {contactId}，应答 -32548 EntContactExtRspNew。
 * 存入 ContactDao 后把该联系人的同步状态置为 kindFirst，之后不再加载
 */
public class ContactExtLoader extends BaseNetHandler {
	/**
	 * Set by load and read when the response arrives, so each instance serves one request at a
	 * time; a second load before the response overwrites them.
	 */
	private long contactId;
	private long deptId;

	public ContactExtLoader(MainApplication application, NetTask task) {
		super(application, task);
		// -32548 is (short)(220 | 0x8000): 220 + 32768 = 32988, and 32988 - 65536 = -32548.
		registerHandler(-32548, new ContactExtResponseHandler());
	}

	public boolean load(long contactId, long deptId) {
		this.contactId = contactId;
		this.deptId = deptId;
		// When not ready, load returns false, sends nothing and leaves the task untouched.
		if (checkReady(true)) {
			ContactExtReq req = new ContactExtReq();
			req.setContactId(contactId);
			return send((short) 220, req);
		}
		return false;
	}

	private class ContactExtResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
			MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			List<EntContactExtNew> exts = ((EntContactExtRspNew) rsp.getMbody()).getContactExtNews();
			task.setProgress(100);
			// Success needs both a success status and a non-null list; an empty list still counts
			// as success and writes no rows.
			if (RespStatus.isSuccess(header.getStatus()) && exts != null) {
				ContactDao contactDao = application.getGrpContactDao();
				List<GrpContactExt> list = new ArrayList<GrpContactExt>();
				for (EntContactExtNew ext : exts) {
					GrpContactExt grpContactExt = new GrpContactExt();
					// Entries are tagged with the ids given to load, not with any id from the
					// response.
					grpContactExt.setContact_id(contactId);
					grpContactExt.setDept_id(deptId);
					grpContactExt.setMobille(ext.getMobile());
					grpContactExt.setShortNum(ext.getShortNum());
					grpContactExt.setOfficePhone(ext.getOfficePhone());
					grpContactExt.setHomePhone(ext.getHomePhone());
					list.add(grpContactExt);
				}
				SyncContact syncContact = new SyncContact();
				// If the contact already has extension rows, the list is sent as updates;
				// otherwise it is sent as inserts.
				if (contactDao.countContactExt(contactId) > 0) {
					syncContact.setUpdateExts(list);
				} else {
					syncContact.setAddExts(list);
				}
				contactDao.syncContacts(syncContact);
				contactDao.updateSyncStatus(contactId, DefaultResources.kindFirst);
				// On failure only the state is set to 0; success is not touched.
				task.setSuccess(true);
				task.setState(1);
			} else {
				task.setState(0);
			}
			application.getUIHandler().post(task);
		}
	}

	/** 220 的请求消息体（JSON） */
	public static class ContactExtReq extends MessageBody {
		private long contactId;

		public long getContactId() {
			return contactId;
		}

		public void setContactId(long contactId) {
			this.contactId = contactId;
		}

		@Override
		protected int getBody_Length() {
			return 0;
		}

		@Override
		protected void readBody(byte[] data) {
		}

		@Override
		protected byte[] writeBody() {
			return null;
		}
	}
}
