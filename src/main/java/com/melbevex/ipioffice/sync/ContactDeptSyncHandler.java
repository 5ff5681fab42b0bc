/*
 * Keeps the local department and enterprise contact tables in step with the server through four
 * request methods and four response callbacks registered in the constructor. Incremental requests
 * send the data version stored in versionPrefs. On success, each callback writes the new version
 * to those preferences and to DataVersionDao after its rows are saved, so the next incremental
 * request continues from that point. Each callback that finishes records its outcome in
 * NetTask.syncStatus and on netTask before handing netTask to the UI thread. Contact increments
 * also rewrite the members and names of recent conversations that include changed or deleted
 * contacts.
 */
package com.melbevex.ipioffice.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DataVersionDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.GrpContactExt;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.SyncContact;
import com.melbevex.ipioffice.model.SyncDept;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.EmptyMessageBody;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.DeletedEntContact;
import com.melbevex.txl.protocol.message.contact.Dept205;
import com.melbevex.txl.protocol.message.contact.DeptFullRsp205;
import com.melbevex.txl.protocol.message.contact.DeptInc205;
import com.melbevex.txl.protocol.message.contact.DeptIncReq;
import com.melbevex.txl.protocol.message.contact.DeptIncRsp205;
import com.melbevex.txl.protocol.message.contact.EntContactBase332;
import com.melbevex.txl.protocol.message.contact.EntContactBaseInc332;
import com.melbevex.txl.protocol.message.contact.EntContactFullRsp332;
import com.melbevex.txl.protocol.message.contact.EntContactIncReq;
import com.melbevex.txl.protocol.message.contact.EntContactIncRsp332;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDeptSyncHandler extends BaseNetHandler {
	/**
	 * Preferences file "dataversin" holds the last department and contact data versions under
	 * entDeptDataVersion and entContactDataVersion. The incremental requests read them, and the
	 * callbacks overwrite them only after the local saves succeed.
	 */
	private SharedPreferences versionPrefs;

	/**
	 * Log tag, the fully qualified class name, shared by every debug and error line in this
	 * handler.
	 */
	private String tag = ContactDeptSyncHandler.class.getName();

	public ContactDeptSyncHandler(MainApplication application, NetTask netTask) {
		super(application, netTask);

		versionPrefs = this.application.getSharedPreferences("dataversin",
				Context.MODE_PRIVATE);

		// Registers one callback per response key: a full sync and an incremental sync, each for
		// both departments and contacts.
		registerHandler(Integer.valueOf(-32557), new FullDeptSyncCallback());
		registerHandler(Integer.valueOf(-32550), new FullContactSyncCallback());
		registerHandler(Integer.valueOf(-32556), new IncDeptSyncCallback());
		registerHandler(Integer.valueOf(-32549), new IncContactSyncCallback());
	}

	/**
	 * Asks for the whole department list with an empty body. Returns false without sending when
	 * checkReady(true) fails; otherwise it returns what send reports.
	 */
	public boolean requestDeptFull() {
		if (checkReady(true)) {
			EmptyMessageBody body = new EmptyMessageBody();
			return send((short) 211, body);
		}
		return false;
	}

	public boolean requestDeptIncrement() {
		if (checkReady(true)) {
			DeptIncReq body = new DeptIncReq();
			// Sends the stored department version, or 0 when the key is absent, so a device with
			// no saved version asks from version 0.
			body.setDataVersion(versionPrefs.getLong("entDeptDataVersion", 0));
			return send((short) 212, body);
		}

		return false;
	}

	/**
	 * 全量同步企业下的联系人
	 */
	public boolean requestContactFull() {
		// Returns false without sending when checkReady(true) fails; otherwise it returns what
		// send reports.
		if (checkReady(true)) {
			EmptyMessageBody body = new EmptyMessageBody();
			return send((short) 218, body);
		}
		return false;
	}

	/**
	 * 增量同步企业下的联系人的请求
	 */
	public boolean requestContactIncrement() {
		if (checkReady(true)) {
			EntContactIncReq body = new EntContactIncReq();
			// The contact version is kept under its own key, apart from the department version, so
			// the two increments advance independently.
			body.setDataVersion(versionPrefs.getLong("entContactDataVersion", 0));
			return send((short) 219, body);
		}
		return false;
	}

	/**
	 * 全量部门同步的回调
	 */
	private class FullDeptSyncCallback implements ResponseCallback {
		/**
		 * Replaces local departments with the full list from the response. A failed status ends
		 * the task as failed. An empty list ends it as successful without touching the table or
		 * the stored version. Otherwise each Dept205 is converted, one extra department is
		 * appended, and the rows are saved before the version is stored.
		 */
		@Override
		public void onResponse(Object msg) {
			LogUtil.debug(tag, "<---------------开始全量同步部门--------------->");
			long start = System.currentTimeMillis();
			Message message = (Message) msg;
			MessageHeaderRsp header = (MessageHeaderRsp) message.getHeader();
			if (RespStatus.isFail(header.getStatus())) {
				netTask.setProgress(100);
				NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", false);
				netTask.setSuccess(false);
				// Each path that finishes the task decrements pendingSyncRequests once, under the
				// pendingSyncLock, and then posts netTask to the UI thread.
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
				return;
			}
			DeptFullRsp205 response = (DeptFullRsp205) message.getMbody();

			List<Dept205> deptList = response.getDeptList();
			if (deptList.size() > 0) {
				Context ctx = application.getApplicationContext();
				List<Department> departs = new ArrayList<Department>();
				for (Dept205 dept : deptList) {
					Department depart = Department.createFrom(dept);
					departs.add(depart);

				}
				// Appends a catch-all department with id -1, parent -1 and an empty full name, so
				// it is saved alongside the server list on every non-empty full sync.
				Department depart = new Department();
				depart.set_id(-1);
				depart.setDeptName("未分配");
				depart.setParentId(-1);
				depart.setDeptAllName("");
				departs.add(depart);
				DeptDao deptDao = new DeptDao(ctx);
				try {
					deptDao.saveDepts(departs, true);
					// The version is written only after saveDepts returns. If the save throws, the
					// old version stays, and the next incremental request still asks from it.
					SharedPreferences.Editor editor = versionPrefs.edit();
					editor.putLong("entDeptDataVersion",
							response.getDataVersion());
					editor.commit();
					// The same version is also kept per enterprise id in DataVersionDao, next to
					// the preference copy.
					new DataVersionDao(ctx).saveDeptVersion(application.getEntId(),
							response.getDataVersion());

					netTask.setProgress(100);
					netTask.setSuccess(true);
					NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", true);
					synchronized (GlobalState.pendingSyncLock) {
						GlobalState.pendingSyncRequests--;
					}
					// deptCatch is called only after a successful save and before netTask is
					// posted; the failure and empty paths skip it.
					application.deptCatch();
					application.getUIHandler().post(netTask);
					long end = System.currentTimeMillis();
					long temp = end - start;
					LogUtil.debug(tag, "<---------------全量同步部门完成，花费"
							+ (temp) + "ms--------------->");
				} catch (Exception e) {
					netTask.setProgress(100);
					NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", false);
					netTask.setSuccess(false);
					synchronized (GlobalState.pendingSyncLock) {
						GlobalState.pendingSyncRequests--;
					}
					application.getUIHandler().post(netTask);
					LogUtil.e(tag, "全量同步部门失败:" + e);
				}
			} else {
				// An empty department list counts as success but leaves the table, both stored
				// versions and deptCatch untouched.
				netTask.setProgress(100);
				netTask.setSuccess(true);
				NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", true);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
			}
		}
	}

	/**
	 * 全量联系人同步回调
	 */
	private class FullContactSyncCallback implements ResponseCallback {
		/**
		 * Saves the complete enterprise contact list. Unlike the department path, it accepts a
		 * null list and treats null and empty alike: success with no version change. It appends no
		 * placeholder row and calls no cache method.
		 */
		@Override
		public void onResponse(Object msg) {
			LogUtil.debug(tag, "<---------------开始全量同步联系人--------------->");
			long start = System.currentTimeMillis();
			Message message = (Message) msg;
			MessageHeaderRsp header = (MessageHeaderRsp) message.getHeader();
			if (RespStatus.isFail(header.getStatus())) {
				netTask.setProgress(100);
				NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", false);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				netTask.setSuccess(false);
				application.getUIHandler().post(netTask);
				return;
			}
			EntContactFullRsp332 response = (EntContactFullRsp332) message
					.getMbody();

			Context ctx = application.getApplicationContext();
			ContactDao contactDao = new ContactDao(ctx);
			List<EntContactBase332> entContactBase332List = response
					.getEntContactBaseList();
			if (entContactBase332List != null
					&& entContactBase332List.size() > 0) {

				try {
					// saveContacts must succeed before the contact version is stored. An exception
					// leaves the previous version in both the preferences and DataVersionDao.
					contactDao.saveContacts(entContactBase332List);
					SharedPreferences.Editor editor = versionPrefs.edit();
					editor.putLong("entContactDataVersion",
							response.getDataVersion());
					editor.commit();
					new DataVersionDao(application.getApplicationContext()).saveContactVersion(
							application.getEntId(), response.getDataVersion());
					netTask.setProgress(100);
					netTask.setSuccess(true);
					NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", true);
					synchronized (GlobalState.pendingSyncLock) {
						GlobalState.pendingSyncRequests--;
					}
					application.getUIHandler().post(netTask);
					long end = System.currentTimeMillis();
					long temp = end - start;
					LogUtil.debug(tag, "<---------------全量同步联系人完成，花费"
							+ (temp) + "ms--------------->");
				} catch (Exception e) {
					netTask.setProgress(100);
					NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", false);
					synchronized (GlobalState.pendingSyncLock) {
						GlobalState.pendingSyncRequests--;
					}
					netTask.setSuccess(false);
					application.getUIHandler().post(netTask);
					LogUtil.e(tag, "全量同步联系人失败：" + e);
				}
			} else {
				netTask.setProgress(100);
				netTask.setSuccess(true);
				NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", true);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
			}
		}
	}

	/**
	 * 增量部门同步回调
	 */
	private class IncDeptSyncCallback implements ResponseCallback {

		/**
		 * Applies a department delta. The status key is set to true as soon as the header
		 * succeeds, and the catch block sets it back to false. Any deleted id turns the whole
		 * response into a new full department request instead of a local delete.
		 */
		@Override
		public void onResponse(Object msg) {
			LogUtil.debug(tag, "<---------------开始增量同步部门--------------->");
			long start = System.currentTimeMillis();
			Message message = (Message) msg;
			MessageHeaderRsp header = (MessageHeaderRsp) message.getHeader();
			if (RespStatus.isFail(header.getStatus())) {
				netTask.setProgress(100);
				netTask.setSuccess(false);
				NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", false);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
				return;
			}
			NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", true);
			DeptIncRsp205 response = (DeptIncRsp205) message.getMbody();
			DeptDao deptDao = new DeptDao(
					application.getApplicationContext());

			SyncDept syncDept = new SyncDept();

			List<String> deleteList = response.getDeletedIds();
			if (deleteList.size() > 0) {
				// deleted departments trigger a full department sync instead
				syncDept.setIds(deleteList);
				// Returns without storing this response's version or posting netTask.
				requestDeptFull();
				return;
			}

			try {
				if (syncDept.getIds() != null && syncDept.getIds().size() > 0) {
					deptDao.deleteDepts(syncDept.getIds());
				}

				List<DeptInc205> deptIncList = response.getDeptIncList();
				if (deptIncList != null && deptIncList.size() > 0) {

					// The local id set is read once before the loop. A department whose id is
					// already stored goes to the update list, and any other goes to the add list.
					// An empty list is never set on syncDept.
					Set<Long> deptIds = deptDao.getDeptIds();
					List<Department> addDeptList = new ArrayList<Department>();
					List<Department> updateDeptList = new ArrayList<Department>();
					for (DeptInc205 rsp : deptIncList) {
						Department department = Department.createFrom(rsp);
						if (deptIds.contains(rsp.getDeptId())) {
							updateDeptList.add(department);
						} else {
							addDeptList.add(department);
						}
					}
					if (addDeptList.size() > 0) {
						syncDept.setAddList(addDeptList);
					}
					if (updateDeptList.size() > 0) {
						syncDept.setUpdateList(updateDeptList);
					}
				}

				// syncDepts runs even when the delta holds no additions or updates, and the new
				// version is stored afterwards either way.
				deptDao.syncDepts(syncDept);
				SharedPreferences.Editor editor = versionPrefs.edit();
				editor.putLong("entDeptDataVersion", response.getDataVersion());
				editor.commit();
				new DataVersionDao(application.getApplicationContext()).saveDeptVersion(
						application.getEntId(), response.getDataVersion());
				netTask.setProgress(100);
				netTask.setSuccess(true);
				// Only the incremental paths set a task name on netTask; the full paths leave it
				// as it was.
				netTask.setTaskName("syncDeptIncrement");
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.deptCatch();
				application.getUIHandler().post(netTask);
				long end = System.currentTimeMillis();
				long temp = end - start;
				LogUtil.debug(tag, "<---------------增量同步部门完成，花费" + (temp)
						+ "ms--------------->");
			} catch (Exception e) {
				netTask.setProgress(100);
				NetTask.syncStatus.put("SYNC_ENT_DEPTS_KEY", false);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				netTask.setSuccess(false);
				application.getUIHandler().post(netTask);
				LogUtil.e(tag, "增量同步部门失败:" + e);
			}
		}
	}

	/**
	 * 增量联系人同步回调
	 */
	@SuppressLint("UseSparseArrays")
	private class IncContactSyncCallback implements ResponseCallback {

		/**
		 * Applies a contact delta in this order: deletions, then adds and updates, then a rewrite
		 * of the affected recent conversations, then version storage. The current user's recent
		 * list is read once at the start, and both recent-rewrite helpers use that same list.
		 */
		@Override
		public void onResponse(Object msg) {
			LogUtil.debug(tag, "<---------------开始增量同步联系人--------------->");
			long start = System.currentTimeMillis();
			Message message = (Message) msg;
			MessageHeaderRsp header = (MessageHeaderRsp) message.getHeader();
			if (RespStatus.isFail(header.getStatus())) {
				netTask.setProgress(100);
				NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", false);
				netTask.setSuccess(false);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
				return;
			}
			final long contactId = MainApplication.contactId;
			// The recent list is loaded before any rows are deleted, so conversations that still
			// list a deleted contact can be found.
			List<Recent> recentList = application.getMsgDao().getRecentList(contactId);

			SyncContact syncContact = new SyncContact();
			EntContactIncRsp332 response = (EntContactIncRsp332) message
					.getMbody();
			Map<Long, GrpContact> bakContactMap = new HashMap<Long, GrpContact>();

			List<DeletedEntContact> deleteList = response
					.getDeletedContactList();
			if (deleteList != null && deleteList.size() > 0) {
				syncContact.setDeleteList(deleteList);
				// The backup map of deleted contacts is built before deleteContacts runs. Entries
				// are removed below for contacts that come back in the same response, and what
				// remains replaces the application's map.
				bakContactMap = application.getGrpContactDao()
						.getDeletedContactMap(deleteList);
			}

			try {
				if (syncContact.getDeleteList() != null
						&& syncContact.getDeleteList().size() > 0) {
					// Recents are pruned before the contact rows are deleted.
					removeDeletedContactsFromRecents(recentList,
							syncContact.getDeleteList());
					application.getGrpContactDao().deleteContacts(
							syncContact.getDeleteList());
				}

				List<EntContactBaseInc332> listContactBaseInc = response
						.getEntContactBaseIncList();
				List<GrpContact> allGrpContacts = new ArrayList<GrpContact>();
				// size() is called before any null check, so the list must be non-null here. A
				// null list throws and lands in the catch block as a failed sync.
				if (listContactBaseInc.size() > 0) {
					List<GrpContact> addList = new ArrayList<GrpContact>();
					List<GrpContact> updateList = new ArrayList<GrpContact>();
					List<GrpContactExt> addExtList = new ArrayList<GrpContactExt>();
					List<GrpContactExt> updateExtList = new ArrayList<GrpContactExt>();
					if (listContactBaseInc != null
							&& listContactBaseInc.size() > 0) {

						for (EntContactBaseInc332 entContactBase332 : listContactBaseInc) {
							GrpContactExt grpContactExt = new GrpContactExt();
							GrpContact grpContact = GrpContact
									.createFrom(entContactBase332);

							// When the changed contact is the current user, the view level from
							// the server is copied onto the application before anything is saved.
							if (grpContact.get_id() == MainApplication.contactId) {
								application.setViewLev(grpContact.getViewLev());
							}

							allGrpContacts.add(grpContact);
							// The extension record is filled only when fullNameToNumber is
							// non-null. Otherwise a GrpContactExt with no fields set is still
							// queued below.
							if (grpContact.fullNameToNumber != null) {
								grpContactExt.setContact_id(grpContact.get_id());
								grpContactExt.setDept_id(grpContact
										.getDept_id());
								grpContactExt.setMobille(grpContact.getPhone());
								grpContactExt
										.setShortNum(grpContact.fullNameToNumber);
							}

							// 判断是否包含该联系人，如果已经包含则更新，否则添加
							if (application.getGrpContactDao()
									.countContact(grpContact.get_id()) > 0) {
								// Contact rows and extension rows are classified separately. For
								// example, a contact that already has a contact row but no
								// extension row goes to updateList and to addExtList.
								updateList.add(grpContact);
								if (application.getGrpContactDao().countContactExt(
										grpContact.get_id()) > 0) {
									updateExtList.add(grpContactExt);
								} else {
									addExtList.add(grpContactExt);
								}

							} else {
								addList.add(grpContact);

								if (application.getGrpContactDao().countContactExt(
										grpContact.get_id()) > 0) {
									updateExtList.add(grpContactExt);
								} else {
									addExtList.add(grpContactExt);
								}

								// a contact that is added again no longer needs its backup entry
								if (bakContactMap.containsKey(grpContact
										.get_id())) {
									bakContactMap.remove(grpContact.get_id());
								}
							}
						}
						syncContact.setAddList(addList);
						syncContact.setAddExts(addExtList);
						syncContact.setUpdateList(updateList);
						syncContact.setUpdateExts(updateExtList);
					}
				}

				// syncContacts applies the adds and updates. The recent rewrite runs after it and
				// receives every incoming contact, whether it was added or updated.
				application.getGrpContactDao().syncContacts(syncContact);
				updateRecentsForGroupContacts(recentList, allGrpContacts);
				SharedPreferences.Editor editor = versionPrefs.edit();
				editor.putLong("entContactDataVersion",
						response.getDataVersion());
				editor.commit();
				new DataVersionDao(application.getApplicationContext()).saveContactVersion(
						application.getEntId(), response.getDataVersion());
				netTask.setProgress(100);
				netTask.setSuccess(true);
				netTask.setTaskName("syncContactIncrement");

				// The application's backup map is cleared and replaced only when this response
				// left entries in it; an empty result keeps the previous map.
				if (bakContactMap.size() > 0) {
					application.getBakContactMap().clear();
					application.setBakContactMap(bakContactMap);
				}

				NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", true);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				// grpContactCatch is called only on success, after the counter is decremented and
				// before netTask is posted.
				application.grpContactCatch();
				application.getUIHandler().post(netTask);
				long end = System.currentTimeMillis();
				long temp = end - start;
				LogUtil.debug(tag, "<---------------增量同步联系人完成，花费" + (temp)
						+ "ms--------------->");
			} catch (Exception e) {
				netTask.setProgress(100);
				NetTask.syncStatus.put("SYNC_ENT_CONTACT_KEY", false);
				netTask.setSuccess(false);
				synchronized (GlobalState.pendingSyncLock) {
					GlobalState.pendingSyncRequests--;
				}
				application.getUIHandler().post(netTask);
				LogUtil.e(tag, "增量同步联系人失败:" + e);
			}
		}
	}

	/**
	 * Update recent list by delete contact info
	 */
	private void removeDeletedContactsFromRecents(List<Recent> recentList,
			List<DeletedEntContact> deleteList) {
		// For each deleted contact, scans every recent conversation and drops that contact from
		// the member list read from MsgDao. It then rebuilds the member ids and chat name, writes
		// both back and broadcasts a list refresh, sending one broadcast per changed conversation.
		MsgDao msgDao = application.getMsgDao();

		boolean isDeleted = false;
		for (DeletedEntContact coutact : deleteList) {
			long contactId = coutact.getContactId();
			Recent recent = null;

			for (int i = 0; i < recentList.size(); i++) {
				recent = recentList.get(i);
				// isDeleted is reset for each conversation, so a match in one conversation cannot
				// trigger a rewrite of a later one.
				isDeleted = false;
				// 过滤掉失效人员id
				if (StringUtil.isNotEmpty(recent.getMembers())
						&& recent.getMembers().contains(
								String.valueOf(contactId))
						&& recent.getNameType() != 2) {

					// The substring test on the members string is only a prefilter: id 12 also
					// matches a members string that holds 112, so the exact id comparison below
					// decides. Conversations with name type 2 are skipped.
					ArrayList<SelectedContact> members = msgDao
							.getSelectedContacts(recent.getMembers().split(","));

					if (members.size() > 0) {
						for (int j = 0; j < members.size(); j++) {
							SelectedContact user = members.get(j);
							if (user.selected_contact_id == contactId) {
								members.remove(members.get(j));
								isDeleted = true;
							}
						}

						if (isDeleted) {
							long selfId = MainApplication.contactId;
							String[] membersIds = toMemberIds(members, msgDao, selfId);
							String chatName;
							// A conversation id that contains an underscore selects the true form
							// of buildChatName; any other id selects the false form.
							if (msgDao.getConversationId(recent.getUid()).contains("_")) {
								chatName = msgDao.buildChatName(membersIds, true,
										selfId);
							} else {
								chatName = msgDao.buildChatName(membersIds,
										false, selfId);
							}

							// The members are written first, then the name with name type 1.
							msgDao.updateRecentMembers(recent.getUid(), membersIds,
									chatName);
							msgDao.updateRecentName(recent.getUid(), chatName,
									1);

							application
									.getApplicationContext()
									.sendBroadcast(
											new Intent(
													"com.melbevex.ipioffice.action_update_msg_list"));

						}
					}
				}
			}
		}
	}

	/**
	 * Update recent list by insert group contact info
	 */
	private void updateRecentsForGroupContacts(List<Recent> recentList,
			List<GrpContact> insertList) {
		// For each incoming contact, finds the recent conversations that list it and regenerates
		// their member ids and chat name from MsgDao's current member list, without removing
		// anyone. It broadcasts one refresh per rewritten conversation.
		MsgDao msgDao = application.getMsgDao();

		boolean isUpdate = false;
		for (GrpContact contact : insertList) {
			for (int i = 0; i < recentList.size(); i++) {
				Recent recent = recentList.get(i);
				isUpdate = false;
				if (StringUtil.isNotEmpty(recent.getMembers())
						&& recent.getMembers().contains(
								String.valueOf(contact.get_id()))
						&& recent.getNameType() != 2) {

					ArrayList<SelectedContact> members = application
							.getMsgDao().getSelectedContacts(recent.getMembers().split(","));

					// isUpdate only records that the exact id is among the members; the member
					// list itself is passed on unchanged.
					if (members.size() > 0) {
						for (int j = 0; j < members.size(); j++) {
							SelectedContact user = members.get(j);
							if (user.selected_contact_id == contact.get_id()) {
								isUpdate = true;
							}
						}

						if (isUpdate) {
							long selfId = MainApplication.contactId;
							String[] membersIds = toMemberIds(members, msgDao, selfId);

							String chatName;
							if (msgDao.getConversationId(recent.getUid()).contains("_")) {
								chatName = msgDao.buildChatName(membersIds, true,
										selfId);
							} else {
								chatName = msgDao.buildChatName(membersIds,
										false, selfId);
							}

							msgDao.updateRecentMembers(recent.getUid(), membersIds,
									chatName);
							msgDao.updateRecentName(recent.getUid(), chatName,
									1);

							application
									.getApplicationContext()
									.sendBroadcast(
											new Intent(
													"com.melbevex.ipioffice.action_update_msg_list"));

						}
					}
				}
			}
		}
	}

	private String[] toMemberIds(List<SelectedContact> members,
			MsgDao msgDao, long selfId) {

		// Each member becomes a prefixed id: contact 42 gives "3_42", and department 7 gives
		// "1_7". When both ids are non-zero, the department form is kept because it is written
		// second. When both are zero, the slot stays null. The array then goes through
		// expandRecipientIds with the current user's id.
		String[] pidArray = new String[members.size()];
		for (int i = 0; i < members.size(); i++) {
			SelectedContact info = members.get(i);
			if (info.selected_contact_id != 0) {
				pidArray[i] = "3_" + info.selected_contact_id;
			}

			if (info.selected_dept_id != 0) {
				pidArray[i] = "1_" + info.selected_dept_id;
			}
		}
		pidArray = msgDao.expandRecipientIds(pidArray, selfId);
		return pidArray;
	}
}
