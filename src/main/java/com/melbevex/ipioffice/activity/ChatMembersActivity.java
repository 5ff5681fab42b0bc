/*
 * Runs the settings screen for a chat or discussion group: the member grid, pin and mute toggles,
 * clearing history, leaving, upgrading to a fixed group and QR invitations. initData reads the
 * group from the launching Intent and loads members through msgDao, and initViews then binds them.
 * Adding members flows from the contact picker to onActivityResult, then expandSelectedContacts, a
 * permission filter, collectNewMemberIds and submitAddMembers. submitAddMembers either reopens a
 * chat with the combined list, updates a local group directly, or sends a change request whose
 * reply onResponse handles. changeType, newMemberIds and deptMembers carry state from the send
 * step to that reply.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PartGroupMemberAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.group.TempGroupChange;
import com.melbevex.txl.protocol.message.group.TempGroupChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeRsp;
import com.melbevex.txl.protocol.message.im.MsgNoticeReq;
import com.melbevex.txl.protocol.message.im.MsgNoticeRes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import statusbar.StatusBarUtil;

public class ChatMembersActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ResponseListener {
	private LinearLayout memberGridLayout;
	private GridView memberGrid;
	private TextView memberCountView;
	private CheckBox stickCheckBox;
	private CheckBox noDisturbCheckBox;
	/**
	 * Pin state seeded from the "isStick" extra; each tap on the pin row flips it and mirrors it
	 * to stickCheckBox.
	 */
	private boolean stickOnTop;
	/**
	 * Mute state seeded from the "isDisturbing" extra and flipped on each tap on the mute row.
	 */
	private boolean noDisturbing;
	/**
	 * Members shown in the grid, loaded from recipientIds and merged so each positive contact id
	 * appears once; addMembersToGroup appends to it and refreshMembers replaces it.
	 */
	private ArrayList<SelectedContact> members;
	private PartGroupMemberAdapter memberAdapter;
	/**
	 * Read from msgDao by uid; it decides whether adding and leaving go through a server request
	 * or only update local storage.
	 */
	private boolean isNetGroup;
	private WebSocketManager netConnection;
	private ConfirmDialog confirmDialog;
	private TempGroupChangeReq changeRequest;
	private LoadingDialog addingDialog;
	private LoadingDialog exitDialog;
	private SelectedContact tempContact = null;
	private ArrayList<SelectedContact> filteredMembers;// 经过权限过滤之后的好友

	/**
	 * Member ids in the string form stored by msgDao; collectNewMemberIds compares candidates
	 * against them by string equality, and addMembersToGroup extends them.
	 */
	private String[] recipientIds;
	private MemberChangeReceiver memberReceiver;
	/**
	 * Starts at -1 but initData overwrites it with the extra, defaulting to 0; a value of 0 never
	 * makes the current user manager.
	 */
	private long managerId = -1;
	private long currentContactId;
	private boolean isManager;
	private String conversationId;
	private String groupName;
	private ArrayList<SelectedContact> deptMembers = new ArrayList<SelectedContact>();// 存放待添加的部门成员
	private RelativeLayout membersLayout;
	private RelativeLayout groupNameLayout;
	/**
	 * Numeric ids of newly picked members from collectNewMemberIds, read later by submitAddMembers
	 * and addMembersToGroup.
	 */
	private int newMemberIds[];
	private int uid;
	/**
	 * Set to 1 before an add request and to 3 before an exit request, so onResponse knows which
	 * dialog and follow-up belong to the reply.
	 */
	private int changeType;
	/**
	 * From the "nameType" extra, default 1; addMembersToGroup rebuilds the group name only for 1
	 * and keeps the name for 2.
	 */
	private int nameType;
	/**
	 * True when conversationId contains an underscore; it hides the group-only rows and sends
	 * additions down the new-chat path.
	 */
	private boolean singleChat;
	private MsgDao msgDao;
	private ContactDao contactDao;
	private NetGroupDao netGroupDao;
	private LoadingDialog submitDialog;
	private DeptDao deptDao;
	private boolean canUpgrade;
	private ArrayList<String> memberIds;// 纯群成员ID
	/**
	 * Set to 0 before opening the member list and passed through in its Intent.
	 */
	private int flag;

	/**
	 * Binds listeners and toggles the group-only rows (name, exit button, separators) by
	 * singleChat; it needs initData to have filled members and memberAdapter.
	 */
	private void initViews() {
		this.getLeftImageView().setOnClickListener(this);
		RelativeLayout rl_left = (RelativeLayout) findViewById(R.id.rl_left);
		rl_left.setOnClickListener(this);

		TextView tv_activity_title = (TextView) findViewById(R.id.tv_activity_title);
		groupNameLayout = (RelativeLayout) findViewById(R.id.rl_discussion_group_name);
		groupNameLayout.setOnClickListener(this);

		View line_1 = findViewById(R.id.line_1);
		View line_2 = findViewById(R.id.line_2);
		View line_3 = findViewById(R.id.line_3);
		View line_4 = findViewById(R.id.line_4);
		View line_5 = findViewById(R.id.line_5);

		TextView bt_exit_discussion = (TextView) findViewById(R.id.bt_exit_discussion_group);
		bt_exit_discussion.setOnClickListener(this);
		if (singleChat) {
			tv_activity_title.setText(getString(R.string.signle_temp_group_title));
			groupNameLayout.setVisibility(View.GONE);
			bt_exit_discussion.setVisibility(View.GONE);
			line_1.setVisibility(View.GONE);
			line_2.setVisibility(View.GONE);
			line_3.setVisibility(View.GONE);
			line_4.setVisibility(View.GONE);
			line_5.setVisibility(View.GONE);
		} else {
			tv_activity_title.setText(getString(R.string.discussion_group_members_list));
			groupNameLayout.setVisibility(View.VISIBLE);
			bt_exit_discussion.setVisibility(View.VISIBLE);
			line_1.setVisibility(View.VISIBLE);
			line_2.setVisibility(View.VISIBLE);
			line_3.setVisibility(View.VISIBLE);
			line_4.setVisibility(View.VISIBLE);
			line_5.setVisibility(View.VISIBLE);
		}
		memberCountView = (TextView) findViewById(R.id.tv_discussion_group_member_count);
		memberCountView.setText(members.size() + "");
		memberGridLayout = (LinearLayout) findViewById(R.id.ll_gv);
		// Grid height is one 85dp row below five members and two rows otherwise: 4 members gives
		// 85dp, 7 gives 170dp. The same rule is repeated in addMembersToGroup and refreshMembers.
		if (members.size() < 5) {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85)));
		} else {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85) * 2));
		}
		memberGrid = (GridView) findViewById(R.id.gv_discussion_group_member);
		memberGrid.setOnItemClickListener(this);
		memberGrid.setAdapter(memberAdapter);

		membersLayout = (RelativeLayout) findViewById(R.id.rl_discussion_group_members);
		membersLayout.setOnClickListener(this);

		LinearLayout ll_msg_chat_stick = (LinearLayout) findViewById(R.id.ll_msg_chat_set_top);
		ll_msg_chat_stick.setOnClickListener(this);
		stickCheckBox = (CheckBox) findViewById(R.id.cb_msg_chat_set_top);
		stickCheckBox.setChecked(stickOnTop);

		LinearLayout ll_msg_chat_no_disturb = (LinearLayout) findViewById(R.id.ll_msg_chat_no_disturbing);
		ll_msg_chat_no_disturb.setOnClickListener(this);
		noDisturbCheckBox = (CheckBox) findViewById(R.id.cb_msg_chat_no_disturbing);
		noDisturbCheckBox.setChecked(noDisturbing);

		LinearLayout ll_clean_msg_chat = (LinearLayout) findViewById(R.id.ll_clean_msg_chat);
		ll_clean_msg_chat.setOnClickListener(this);
		LinearLayout qrcode_ll = (LinearLayout) findViewById(R.id.ll_temp_group_qrcode);// 二维码邀请
		qrcode_ll.setOnClickListener(this);
		View qrcode_line = findViewById(R.id.line_qrcode);
		// The QR invite row is shown in both single-chat and group mode.
		qrcode_ll.setVisibility(View.VISIBLE);
		qrcode_line.setVisibility(View.VISIBLE);

	}

	/**
	 * Opens the contact detail screen with the given ids and account status and a fixed src_type
	 * of 2.
	 */
	private void openContactDetail(long contactId, long contactDeptId, int openAccount) {
		Intent detailIntent = new Intent();
		detailIntent.putExtra("raw_contact_id", contactId);
		detailIntent.putExtra("dept_id", contactDeptId);
		detailIntent.putExtra("account_status", openAccount);
		detailIntent.putExtra("src_type", 2);
		detailIntent.setClass(context, PhoneDetailActivity.class);
		startActivity(detailIntent);
	}

	/**
	 * Appends every descendant department id of deptId to allDeptIds, one level at a time per
	 * parent: children first, then each child's subtree. For dept 10 with children 11 and 12,
	 * where 11 has child 13, the result is [11, 12, 13]. deptId itself is not added, and the
	 * recursion ends only if the department tree has no cycles.
	 */
	private void collectDeptIds(long deptId, List<Long> allDeptIds, List<Long> childrenDeptIds) {
		List<Long> sub_dept_ids_1 = deptDao.getChildDeptIds(deptId);
		if (sub_dept_ids_1 != null && sub_dept_ids_1.size() > 0) {
			allDeptIds.addAll(sub_dept_ids_1);
			for (int j = 0; j < sub_dept_ids_1.size(); j++) {
				collectDeptIds(sub_dept_ids_1.get(j), allDeptIds, sub_dept_ids_1);
			}
		}
	}

	/**
	 * Turns the picked contacts into "3_<contactId>" and departments into "1_<deptId>", lets
	 * msgDao expand them, drops any id already in recipientIds, and returns the numeric part of
	 * what is left. Returns null when members is null or empty. Also replaces deptMembers with the
	 * contacts for the remaining ids, which the add paths read afterwards.
	 */
	private int[] collectNewMemberIds(ArrayList<SelectedContact> members) {
		int allContactIds[] = null;
		if (members != null && members.size() > 0) {
			// An entry with neither id set leaves its slot null in the array passed to
			// expandRecipientIds.
			String allContactIdsStr[] = new String[members.size()];
			for (int i = 0; i < members.size(); i++) {
				SelectedContact contact = members.get(i);
				// 用户
				if (contact.selected_contact_id != 0) {
					allContactIdsStr[i] = "3_" + contact.selected_contact_id;
				}
				// 部门
				else if (contact.selected_dept_id != 0) {
					// When both ids are set, the contact form is kept for this slot.
					allContactIdsStr[i] = "1_" + contact.selected_dept_id;
				}
			}

			allContactIdsStr = msgDao
					.expandRecipientIds(allContactIdsStr, currentContactId);

			// 过滤存在原有成员列表中的联系人
			ArrayList<String> filteredContactIds = new ArrayList<String>();
			// Linear scan against every existing recipient: "3_42" is dropped when recipientIds
			// already holds "3_42".
			for (int i = 0; i < allContactIdsStr.length; i++) {
				boolean exist_flag = false;
				for (int j = 0; j < recipientIds.length; j++) {
					if (recipientIds[j].equals(allContactIdsStr[i])) {
						exist_flag = true;
						break;
					}
				}
				if (!exist_flag) {
					filteredContactIds.add(allContactIdsStr[i]);
				}
			}

			deptMembers = msgDao.getSelectedContacts(
					filteredContactIds
							.toArray(new String[filteredContactIds.size()]));

			/**
			 * 已选的联系人去掉已经存在的之后的联系人
			 */
			allContactIds = new int[filteredContactIds.size()];
			// Keeps only the text after the first underscore, so "3_42" yields 42 and the prefix
			// is lost. addMembersToGroup later prefixes every id with "3_". A non-numeric part
			// would throw NumberFormatException. When every candidate already exists, the result
			// is an empty array rather than null.
			for (int j = 0; j < filteredContactIds.size(); j++) {
				String[] arr = filteredContactIds.get(j).split("_");
				allContactIds[j] = Integer.parseInt(arr[1]);
			}
		}
		return allContactIds;
	}

	/**
	 * 转换为临时成员列表，部门展开为其成员
	 */
	private ArrayList<SelectedContact> expandSelectedContacts(ArrayList<SelectedContact> selectedContacts) {
		ArrayList<SelectedContact> expandedContacts = new ArrayList<SelectedContact>();
		int len = selectedContacts.size();
		for (int i = 0; i < len; i++) {
			SelectedContact contact = selectedContacts.get(i);
			// 用户
			if (contact.selected_contact_id != 0) {
				// 赋值点选联系人的能见等级
				tempContact = new SelectedContact();
				tempContact.openLev = contact.openLev;
				tempContact.openAccount = contact.openAccount;
				expandedContacts.add(contact);
			}// 部门
			else if (contact.selected_dept_id != 0) {
				// Direct members come from the application's department-to-contacts map. Only a
				// missing entry (null) triggers the descendant search; an empty list adds nobody.
				List<GrpContact> sub_contacts_1 = app.getDeptContactMap().get(contact.selected_dept_id);
				if (sub_contacts_1 != null) {
					for (int j = 0; j < sub_contacts_1.size(); j++) {
						GrpContact deptContact = sub_contacts_1.get(j);
						tempContact = new SelectedContact();
						tempContact.selected_contact_id = deptContact.get_id();
						tempContact.selected_contact_name = deptContact.getName();
						tempContact.selected_position = deptContact.getPosition();
						// 赋值点选联系人的能见等级
						tempContact.openLev = deptContact.getOpenLev();
						tempContact.openAccount = deptContact.getOpenAccount();
						expandedContacts.add(tempContact);
					}
				} else {
					// 若一级子部门没有人员，选择该部门下所有子孙部门的人员
					List<Long> allDeptIds = new ArrayList<Long>();
					ArrayList<Long> childrenDeptIds = new ArrayList<Long>();
					List<GrpContact> sub_contacts_all = new ArrayList<GrpContact>();

					// Gathers members of every descendant department and skips those with no map
					// entry; duplicates across departments are not removed here.
					collectDeptIds(contact.selected_dept_id, allDeptIds, childrenDeptIds);
					for (int k = 0; k < allDeptIds.size(); k++) {
						sub_contacts_1 = app.getDeptContactMap().get(allDeptIds.get(k));
						if (sub_contacts_1 != null) {
							sub_contacts_all.addAll(sub_contacts_1);
						}
					}
					for (int j = 0; j < sub_contacts_all.size(); j++) {
						GrpContact deptContact = sub_contacts_all.get(j);
						tempContact = new SelectedContact();
						tempContact.selected_contact_id = deptContact.get_id();
						tempContact.selected_contact_name = deptContact.getName();
						tempContact.selected_position = deptContact.getPosition();
						// 赋值点选联系人的能见等级
						tempContact.openLev = deptContact.getOpenLev();
						tempContact.openAccount = deptContact.getOpenAccount();
						expandedContacts.add(tempContact);
					}
				}
			}
		}
		return expandedContacts;
	}

	/**
	 * Must run after the DAOs are created, because it loads members through msgDao.
	 */
	private void initData() {
		memberIds = new ArrayList<String>();
		currentContactId = MainApplication.contactId;
		filteredMembers = new ArrayList<SelectedContact>();
		Intent intent = getIntent();
		// 接收群信息
		if (null != intent) {
			groupName = intent.getStringExtra("groupName");
			nameType = intent.getIntExtra("nameType", 1);
			// Expected to be a String array in the same form that msgDao.getSelectedContacts and
			// the later equality checks use.
			recipientIds = (String[]) intent.getSerializableExtra("recipientIds");
			managerId = intent.getLongExtra("managerId", 0);
			conversationId = intent.getStringExtra("conversationId");
			uid = intent.getIntExtra("uid", 0);
			stickOnTop = intent.getBooleanExtra("isStick", false);
			noDisturbing = intent.getBooleanExtra("isDisturbing", false);
			canUpgrade = intent.getBooleanExtra("canUpdate", false);
			// 单聊与群组的conversationId区分
			if (conversationId.contains("_")) {
				singleChat = true;
			} else {
				singleChat = false;
			}
		}
		// The user is manager only when a nonzero managerId matches the logged-in contact id.
		if (managerId != 0 && currentContactId == managerId) {
			isManager = true;
		} else {
			isManager = false;
		}
		members = msgDao.getSelectedContacts(recipientIds);
		// The merge has to run before memberIds is built, so memberIds holds one entry per merged
		// member.
		mergeDuplicateMembers();
		memberAdapter = new PartGroupMemberAdapter(ChatMembersActivity.this, members, app);
		netConnection = WebSocketManager.getInstance();
		// Registers for server replies delivered to onResponse; onDestroy removes the listener.
		netConnection.addListener(this);
		isNetGroup = msgDao.isNetGroup(uid);
		for (int i = 0; i < members.size(); i++) {
			memberIds.add(String.valueOf(members.get(i).selected_contact_id));
		}
	}

	/**
	 * 注册组成员改变监听器
	 */
	private void registerMemberReceiver() {
		memberReceiver = new MemberChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbevex.ipioffice.action_update_member_list");
		intentFilter.addAction("com.melbevex.ipioffice.action_delete_all_member");
		this.registerReceiver(memberReceiver, intentFilter);
	}

	/**
	 * Sends the upgrade notice as JSON and shows submitDialog before sending, because the 33089
	 * branch of onResponse dismisses it. When not connected it only shows a toast and creates no
	 * dialog.
	 */
	private void submitUpgrade() {
		if (netConnection.ensureConnected()) {
			int seq = SeqGenerator.getInstance().nextSeq();
			MsgNoticeReq noticeReq = new MsgNoticeReq();
			noticeReq.setSeq(seq);
			noticeReq.setCmd(321);
			noticeReq.setManagerId(currentContactId);
			noticeReq.setTempGroupId(conversationId);
			noticeReq.setTempGroupName(groupName);
			noticeReq.setType(0);
			submitDialog = new LoadingDialog(ChatMembersActivity.this, "提交信息中，请稍后", false);
			submitDialog.show();
			netConnection.sendText(new Gson().toJson(noticeReq));
		} else {
			Toast.makeText(context, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the first occurrence of each positive contact id and appends later department names to
	 * it with a comma. The loop steps i back after a removal so the element shifted into slot i is
	 * still checked. Example: [A(dept X), B, A(dept Y)] becomes [A(dept "X,Y"), B]. Ids of zero or
	 * less are never merged.
	 */
	private void mergeDuplicateMembers() {
		Map<Long, SelectedContact> memberIdsMap = new HashMap<Long, SelectedContact>();
		for (int i = 0; i < members.size(); i++) {
			SelectedContact tempContact = members.get(i);
			if (tempContact.selected_contact_id > 0) {
				SelectedContact existing = memberIdsMap.get(tempContact.selected_contact_id);
				if (existing == null) {
					memberIdsMap.put(tempContact.selected_contact_id, tempContact);
				} else {
					existing.selected_dept_name = existing.selected_dept_name + "," + tempContact.selected_dept_name;
					members.remove(i);
					i = i - 1;
				}
			}
		}
		memberIdsMap.clear();
	}

	/**
	 * Confirming closes the dialog and calls submitUpgrade; cancelling only closes it.
	 */
	private void showUpgradeDialog() {
		final ConfirmDialog cfmDlg = new ConfirmDialog(context, "确定升级为固定群?", "确定", "取消");
		cfmDlg.show();
		cfmDlg.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				cfmDlg.dismiss();
				submitUpgrade();
			}

			@Override
			public void onCancel() {
				cfmDlg.dismiss();
			}
		});
	}

	/**
	 * On confirm, a network group sends an exit request and waits for the server, while a local
	 * group exits at once through exitGroup.
	 */
	private void showExitDialog() {
		confirmDialog = new ConfirmDialog(ChatMembersActivity.this, "确定要退出讨论组吗?", "确定", "取消");
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				if (isNetGroup) {
					sendExitRequest();
				} else {
					exitGroup();
				}
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
	}

	/**
	 * Confirming deletes the stored chats for uid, clears the last-message preview and broadcasts
	 * so the message list and the chat screen refresh.
	 */
	private void showClearHistoryDialog() {
		confirmDialog = new ConfirmDialog(ChatMembersActivity.this, "确定要清空聊天记录吗?", "确定", "取消");
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				msgDao.deleteChats(uid);
				// 清空最近一条记录消息
				msgDao.updateLastContent(uid, "");
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				Intent refreshMsg = new Intent("com.melbevex.ipioffice.action_clean_msg");
				sendBroadcast(refreshMsg);
				Toast.makeText(context, "清除成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
	}

	/**
	 * Marks the conversation as exited, tells other screens to drop it, and closes this screen. It
	 * is reached from a local exit, a successful server exit and the delete-all broadcast.
	 */
	private void exitGroup() {
		msgDao.setExited(uid, true);
		sendBroadcast(new Intent("com.melbevex.ipioffice.action_exit_temp_group"));
		Intent intent = new Intent("com.melbevex.ipioffice.action_remove_msg_list");
		intent.putExtra("uid", uid);
		sendBroadcast(intent);
		this.finish();
	}

	/**
	 * Applies a batch of added members both to the screen and to storage; it reads deptMembers and
	 * newMemberIds as set by collectNewMemberIds.
	 */
	private void addMembersToGroup() {
		// 以免新加入的非开户联系人被显示出来
		for (int i = 0; i < deptMembers.size(); i++) {
			if (app.getViewLev() >= deptMembers.get(i).openLev && deptMembers.get(i).openAccount != 3) {
				filteredMembers.add(deptMembers.get(i));
			}
		}
		deptMembers.clear();
		deptMembers.addAll(filteredMembers);
		members.addAll(deptMembers);
		filteredMembers.clear();
		memberCountView.setText(members.size() + "");
		memberAdapter.notifyDataSetChanged();
		memberIds.clear();
		for (int i = 0; i < members.size(); i++) {
			memberIds.add(String.valueOf(members.get(i).selected_contact_id));
		}
		if (members.size() < 5) {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85)));
		} else {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85) * 2));
		}
		// Old ids come first and new ones follow, each given a "3_" prefix. ["3_1","3_2"] with
		// newMemberIds [5] becomes ["3_1","3_2","3_5"]. The ids come from newMemberIds, not from
		// the filtered deptMembers.
		String[] tempRecipients = new String[recipientIds.length + newMemberIds.length];
		int tl = recipientIds.length;
		for (int i = 0; i < newMemberIds.length; i++) {
			tempRecipients[tl + i] = "3_" + newMemberIds[i];
		}
		for (int i = 0; i < recipientIds.length; i++) {
			tempRecipients[i] = recipientIds[i];
		}
		recipientIds = tempRecipients;

		// Any nameType other than 1 or 2 leaves stored recipients unchanged.
		if (nameType == 1) {// 群后缀名改变，更新群名称
			String new_suffix_name = msgDao
					.buildChatName(recipientIds, singleChat, currentContactId);
			msgDao.updateRecipients(conversationId, recipientIds, new_suffix_name.toString());
			msgDao.updateRecentMembers(uid, recipientIds, new_suffix_name.toString());
		} else if (nameType == 2) {// 若是自定义名称群，只更新群成员
			msgDao.updateRecipients(conversationId, recipientIds, null);
			msgDao.updateRecentMembers(uid, recipientIds, null);
		}

		// Normalization happens after the DAO updates, so storage receives the concatenated array
		// as built above.
		recipientIds = RecipientUtil.normalizeIds(recipientIds);
		// 网络群成员被改变后，添加提示日志，发送刷新消息列表广播
		if (isNetGroup) {
			ArrayList<Chat> chatList = new ArrayList<Chat>();
			Chat chat = new Chat();
			String invitedMember = contactDao.getNames(newMemberIds);
			chat.setIsRead(1);
			chat.setType(6);
			chat.setContent("您邀请" + invitedMember + "加入讨论组");
			chat.setId(uid);
			chat.setCid(0);
			chat.setName(invitedMember);
			chat.setSeq(1);
			chat.setTbId(uid);
			chat.setDate(StringUtil.formatTime(System.currentTimeMillis(),
					"yyMMddHHmmss"));
			chat.setIsCome(1);
			chatList.add(chat);
			msgDao.insertChats(uid, chatList);
			Intent updateTempGroup = new Intent(
					"com.melbevex.ipioffice.action_update_temp_group");
			updateTempGroup.putExtra("chatList", chatList);
			sendBroadcast(updateTempGroup);

		} else {
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_temp_group"));
		}
		sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
	}

	/**
	 * 刷新群成员列表
	 */
	private void refreshMembers() {
		recipientIds = msgDao.getTranObject(uid).getRecipientIds();
		memberCountView.setText(recipientIds.length + "");
		members = msgDao.getSelectedContacts(recipientIds);
		mergeDuplicateMembers();
		memberAdapter.updateList(members);
		memberIds.clear();
		for (int i = 0; i < members.size(); i++) {
			memberIds.add(String.valueOf(members.get(i).selected_contact_id));
		}
		if (members.size() < 5) {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85)));
		} else {
			memberGridLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dpToPx(context, 85) * 2));
		}
	}

	/**
	 * Request code 1 is the only one onActivityResult handles. The current memberIds and member
	 * count are passed to the picker.
	 */
	private void openChooseContact() {
		Intent intent = new Intent(ChatMembersActivity.this, ChooseContactActivity.class);
		intent.putExtra("choose_type", 2);
		intent.putExtra("msg_type", 6);
		intent.putExtra("temp_member_number", members.size());
		intent.putStringArrayListExtra("idList", this.memberIds);
		intent.putExtra("isMsgChoose", true);
		startActivityForResult(intent, 1);
	}

	/**
	 * Hands the current members, recipient ids and naming data to the full member list screen,
	 * which is started without waiting for a result.
	 */
	private void openMemberList() {
		Intent intent = new Intent(ChatMembersActivity.this, TempGroupMembersActivity.class);
		intent.putExtra("memberList", members);
		intent.putExtra("isManager", isManager);
		intent.putExtra("managerId", managerId);
		intent.putExtra("conversationId", conversationId);
		intent.putExtra("memberIds", recipientIds);
		intent.putExtra("nameType", nameType);
		intent.putExtra("groupName", groupName);
		intent.putExtra("uid", uid);
		intent.putExtra("flag", flag);
		startActivity(intent);
	}

	/**
	 * Builds an exit change with changeType 3 that targets only the current user. The inner change
	 * and the outer request each take their own sequence number. The request is sent only when
	 * connected; the reply is handled in onResponse.
	 */
	private void sendExitRequest() {
		changeType = 3;
		int seq = SeqGenerator.getInstance().nextSeq();
		TempGroupChange tempChange = new TempGroupChange();
		tempChange.setSeq(seq);
		tempChange.setConversationId(conversationId);
		tempChange.setType(changeType);
		tempChange.setRecipientIds(recipientIds);
		int[] targetId = { (int) currentContactId };
		tempChange.setTargetId(targetId);
		tempChange.setSenderId((int) currentContactId);
		tempChange.setImGroupName(groupName);
		tempChange.setImGroupNameType(nameType);
		changeRequest = new TempGroupChangeReq(275);
		ArrayList<TempGroupChange> list = new ArrayList<TempGroupChange>();
		list.add(tempChange);
		changeRequest.setList(list);
		changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
		if (netConnection.ensureConnected()) {
			exitDialog = new LoadingDialog(ChatMembersActivity.this, "正在退出讨论组", false);
			exitDialog.show();
			exitDialog.setCancelable(true);
			changeRequest.setToken(0);
			netConnection.sendText(new Gson().toJson(changeRequest));
		} else {
			Toast.makeText(ChatMembersActivity.this, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Chooses one of three paths for a batch of picked members.
	 */
	private void submitAddMembers() {
		// A single chat with new members becomes a new chat. Any open message screen is closed,
		// and MsgChatActivity opens with the current members plus the permitted new ones before
		// this screen finishes.
		if (conversationId.contains("_") && newMemberIds.length > 0) {
			if (((MainApplication) getApplication()).getMsgAct() != null) {
				((MainApplication) getApplication()).getMsgAct().finish();
			}
			ArrayList<SelectedContact> temp = new ArrayList<SelectedContact>();
			filteredMembers = new ArrayList<SelectedContact>();
			temp.addAll(members);

			// 以免非开户联系人和未直接被选中成员被展示出来
			for (int i = 0; i < deptMembers.size(); i++) {
				if (app.getViewLev() >= deptMembers.get(i).openLev && deptMembers.get(i).openAccount != 3) {
					filteredMembers.add(deptMembers.get(i));
				}
			}
			deptMembers.clear();
			deptMembers.addAll(filteredMembers);
			filteredMembers.clear();
			temp.addAll(deptMembers);

			Intent intent = new Intent();
			intent.setClass(ChatMembersActivity.this, MsgChatActivity.class);
			intent.putExtra(DefaultResources.SELECTED_CONTACTS, temp);
			startActivity(intent);
			finish();
		} else if (!isNetGroup) {// 本地讨论组
			addMembersToGroup();
		} else {
			// A network group sends an add request that targets newMemberIds. The local update
			// waits until onResponse sees a successful reply for changeType 1.
			changeType = 1;
			int seq = SeqGenerator.getInstance().nextSeq();
			TempGroupChange tempChange = new TempGroupChange();
			tempChange.setSeq(seq);
			tempChange.setConversationId(conversationId);
			tempChange.setType(changeType);
			tempChange.setRecipientIds(recipientIds);
			tempChange.setTargetId(newMemberIds);
			tempChange.setSenderId((int) currentContactId);
			tempChange.setImGroupName(groupName);
			tempChange.setImGroupNameType(nameType);
			changeRequest = new TempGroupChangeReq(275);
			ArrayList<TempGroupChange> list = new ArrayList<TempGroupChange>();
			list.add(tempChange);
			changeRequest.setList(list);
			changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
			if (netConnection.ensureConnected()) {
				addingDialog = new LoadingDialog(ChatMembersActivity.this, "正在添加成员...", false);
				addingDialog.show();
				addingDialog.setCancelable(true);
				changeRequest.setToken(0);
				netConnection.sendText(new Gson().toJson(changeRequest));
			} else {
				Toast.makeText(ChatMembersActivity.this, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResponse(int reqId, Object obj) {
		switch (reqId) {
		case 33043:
			TempGroupChangeRsp tempGroupChangeRsp = (TempGroupChangeRsp) obj;
			// A result of 1 is success. Any other result only shows a toast and leaves the loading
			// dialog open; setCancelable(true) lets the user dismiss it.
			if (tempGroupChangeRsp.getResult() == 1) {
				switch (changeType) {
				case 1:
					addingDialog.dismiss();
					addMembersToGroup();
					break;
				case 3:
					exitDialog.dismiss();
					Toast.makeText(ChatMembersActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
					exitGroup();
					break;
				default:
					break;
				}
			} else {
				if (changeType == 1) {
					Toast.makeText(ChatMembersActivity.this, "添加成员失败", Toast.LENGTH_SHORT).show();
				} else if (changeType == 3) {
					Toast.makeText(ChatMembersActivity.this, "退出讨论组失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 33089:
			// Upgrade reply: the dialog from submitUpgrade is dismissed whether or not the upgrade
			// succeeded.
			submitDialog.dismiss();
			submitDialog = null;
			MsgNoticeRes noticeRes = (MsgNoticeRes) obj;
			if (noticeRes.getResult() == 1) {
				// On success it stores a new NetGroup whose count and members come from memberIds.
				// It then moves the conversation to the server group id, logs a type-4 notice,
				// returns result 200 and finishes.
				long groupId = noticeRes.getGroupId();
				NetGroup newGroup = new NetGroup();
				newGroup.count = memberIds.size();
				newGroup.managerId = currentContactId;
				newGroup.createTime = StringUtil.formatTime(System.currentTimeMillis(),
						"yyyyMMddHHmmss");
				newGroup.groupName = this.groupName;
				newGroup.groupId = groupId;
				netGroupDao.insertGroup(newGroup);

				for (int i = 0; i < memberIds.size(); i++) {
					netGroupDao.insertMember(groupId, Long.valueOf(memberIds.get(i)));
				}

				msgDao.replaceConversationId(conversationId, String.valueOf(groupId));
				ArrayList<Chat> chatList = new ArrayList<Chat>();
				Chat chat = new Chat();
				chat.setIsRead(1);
				chat.setType(4);
				chat.setContent("您已将讨论组升级成群");
				chat.setId(uid);
				chat.setCid(0);
				chat.setName("");
				chat.setSeq(1);
				chat.setTbId(uid);
				chat.setDate(StringUtil.formatTime(System.currentTimeMillis(),
						"yyMMddHHmmss"));
				chat.setIsCome(1);
				chatList.add(chat);
				msgDao.insertChats(uid, chatList);
				msgDao.updateLastContent(uid, "您已将讨论组升级成群");
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				this.setResult(200);
				this.finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == 200) {
			ArrayList<SelectedContact> selectedContacts;
			switch (requestCode) {
			case 1:
				selectedContacts = intent.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS);
				ArrayList<SelectedContact> expandedContacts = expandSelectedContacts(selectedContacts);
				// The incoming list is cleared and refilled with the expanded contacts that pass
				// the view-level and openAccount check. With view level 2, a contact with openLev
				// 3 is dropped.
				selectedContacts.clear();
				// 添加权限判定逻辑
				for (int i = 0; i < expandedContacts.size(); i++) {
					if (app.getViewLev() >= expandedContacts.get(i).openLev && expandedContacts.get(i).openAccount != 3) {
						selectedContacts.add(expandedContacts.get(i));
					}
				}
				expandedContacts.clear();
				newMemberIds = collectNewMemberIds(selectedContacts);
				// Null (nothing picked) and empty (everyone already a member or filtered out) get
				// the same toast.
				if (newMemberIds == null || newMemberIds.length == 0) {
					Toast.makeText(this, "您邀请的成员已经在该讨论组内或无法添加无权限未开户的联系人", Toast.LENGTH_SHORT).show();
				} else {
					submitAddMembers();
				}
				break;
			default:
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_discussion_group_name:// 升级为固定群
			if (canUpgrade) {
				showUpgradeDialog();
			} else {
				Toast.makeText(context, "不能升级为固定群", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.rl_discussion_group_members:// 查看群成员列表
			flag = 0;
			openMemberList();
			break;
		case R.id.ll_msg_chat_set_top:// 置顶聊天
			// The branch reads the old pin state before it is flipped. Pinning stores the current
			// time in milliseconds as the top time, and unpinning stores "0".
			if (!stickOnTop) {
				long tempStickSeq = System.currentTimeMillis();
				msgDao.updateTopTime(uid, String.valueOf(tempStickSeq));
				MsgMainActivity.setConversationTop(conversationId, 1);
			} else {
				msgDao.updateTopTime(uid, "0");
				MsgMainActivity.setConversationTop(conversationId, 0);
			}
			stickOnTop = !stickOnTop;
			stickCheckBox.setChecked(stickOnTop);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
			// 发送广播到消息聊天界面更改该置顶聊天的状态
			Intent intentToChat = new Intent();
			intentToChat.setAction("com.melbevex.ipioffice.action_update_stick_status");
			intentToChat.putExtra("isStick", stickOnTop);
			sendBroadcast(intentToChat);
			break;
		case R.id.ll_msg_chat_no_disturbing:// 消息免打扰
			// Writes 1 to mute and 0 to unmute, then flips the flag and tells the chat screen.
			if (!noDisturbing) {
				msgDao.setDisturbing(uid, 1);
			} else {
				msgDao.setDisturbing(uid, 0);
			}
			noDisturbing = !noDisturbing;
			noDisturbCheckBox.setChecked(noDisturbing);
			sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
			// 发送广播到消息聊天界面更改该聊天的免打扰状态
			Intent disturbIntent = new Intent();
			disturbIntent.setAction("com.melbevex.ipioffice.action_update_disturbing_status");
			disturbIntent.putExtra("isDisturbing", noDisturbing);
			sendBroadcast(disturbIntent);
			break;
		case R.id.ll_clean_msg_chat:// 清除聊天记录
			showClearHistoryDialog();
			break;
		case R.id.bt_exit_discussion_group:
			// A network type of -1 opens the network settings prompt instead of the exit dialog.
			if (-1 == NetworkUtil.getNetworkType(this)) {
				NetworkUtil.promptNetworkSettings(this,
						getString(R.string.setnetwork));
			} else {
				this.showExitDialog();
			}
			break;
		case R.id.ll_temp_group_qrcode:// 二维码邀请
			Intent qrcodeIntent = new Intent();
			qrcodeIntent.putExtra("groupName", groupName);
			qrcodeIntent.putExtra("recipientIds", (Serializable) recipientIds);
			qrcodeIntent.putExtra("conversationId", conversationId);
			qrcodeIntent.putExtra("nameType", nameType);
			// Always marks the QR invite as not a network group.
			qrcodeIntent.putExtra("isNetGroup", false);
			qrcodeIntent.setClass(context, GroupQRCodeActivity.class);
			startActivity(qrcodeIntent);
			break;
		}

	}

	/**
	 * The DAOs must exist before initData, which reads msgDao; initData must run before
	 * initViews, which uses members, memberAdapter and singleChat. The receiver is registered
	 * last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(ChatMembersActivity.this);
		setContentView(R.layout.discussion_info_layout);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		msgDao = new MsgDao(this);
		netGroupDao = new NetGroupDao(this);
		deptDao = new DeptDao(this);
		contactDao = new ContactDao(this);
		initData();
		initViews();
		registerMemberReceiver();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(ChatMembersActivity.this);
		netConnection.removeListener(this);
		unregisterReceiver(memberReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PartGroupMemberAdapter adapter = (PartGroupMemberAdapter) parent.getAdapter();
		if (adapter.getCount() - 1 == position) {
			if (-1 == NetworkUtil.getNetworkType(this)) {
				NetworkUtil.promptNetworkSettings(this,
						getString(R.string.setnetwork));
			} else {
				this.openChooseContact();
			}
		} else {
			SelectedContact contact = adapter.getItem(position);
			// 根据id查询通讯录
			GrpContact grpContact = app.getGrpContactDao().getContactById(contact.selected_contact_id);
			if (grpContact != null) {
				if (app.getViewLev() < grpContact.getOpenLev()) {
					Toast.makeText(context, "您无权限操作!", Toast.LENGTH_SHORT).show();
					return;
				} else {
					openContactDetail(contact.selected_contact_id, grpContact.getDept_id(), contact.openAccount);
				}
			} else {
				Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(ChatMembersActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reacts to member-list broadcasts: an update reloads the grid, and delete-all exits the
	 * group.
	 */
	private class MemberChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melbevex.ipioffice.action_update_member_list".equals(action)) {
				refreshMembers();
			} else if ("com.melbevex.ipioffice.action_delete_all_member".equals(action)) {
				exitGroup();
			}
		}

	}
}
