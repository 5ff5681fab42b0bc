/*
 * Shows the members of a temporary group chat and lets its manager tick members and remove them,
 * keeping local records and other screens in step. initData reads the member list and settings
 * from the launching intent, moves the manager to the front and registers for WebSocket responses.
 * initViews turns the right title button into a two-state toggle whose tag is "remove" or
 * "commit". On commit, onClick splits the adapter items into selected and unselected lists, which
 * removeSelectedMembers and onRemoveDone share through fields. Outside the group the removal is
 * applied only locally; otherwise a request is sent and onResponse applies it when the server
 * returns result 1.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.TempMembersAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.group.TempGroupChange;
import com.melbevex.txl.protocol.message.group.TempGroupChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeRsp;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TempGroupMembersActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, ResponseListener {

	/**
	 * Read from msgDao for uid in initData. It decides whether a removal goes through the server
	 * and whether a system chat line is written.
	 */
	private boolean inGroup;

	/**
	 * Zero means no member is moved to the front of the list.
	 */
	private long managerId;

	private List<SelectedContact> members;
	private boolean isManager = false;
	private String conversationId;
	/**
	 * Recipient ids sent with a removal request. After a removal is applied, they are replaced by
	 * the normalized ids of the members who stay.
	 */
	private String[] memberIds;

	private int uid;
	private int viewLevel;

	private ListView listView;
	private TextView tvLeft;
	private ImageView ivLeft;
	private TextView tvRight;

	private TempMembersAdapter adapter;


	private WebSocketManager network;
	private LoadingDialog progressDialog;
	private TempGroupChangeReq removeRequest;
    private long contactId;

	private MsgDao msgDao;
	private ContactDao contactDao;
	private int nameType;

	/**
	 * Filled by a commit tap in onClick and read by removeSelectedMembers and onRemoveDone. They
	 * hold their values until the next commit tap.
	 */
	private List<SelectedContact> selectedMembers;
	private List<SelectedContact> unselectedMembers;
	private int[] removedIds;
	private String[] memberNames;

	private String groupName;
	/**
	 * A value of 1 opens the screen directly in delete mode.
	 */
	private int flag;
	private SelectedContact managerContact;

	private MemberChangeReceiver memberReceiver;
	private ConfirmDialog confirmDialog;

	/**
	 * Needs app, msgDao and viewLevel, which onCreate sets before calling this. The listener
	 * added here is removed in onDestroy.
	 */
	private void initData() {

        contactId = MainApplication.contactId;
		Intent intent = getIntent();
		// The launching intent must supply memberList, because ArrayList.addAll throws on a null
		// collection.
		ArrayList<SelectedContact> temp = intent.getParcelableArrayListExtra("memberList");
		members = new ArrayList<SelectedContact>();
		members.addAll(temp);

		// Sorted by SelectedContact's natural order, so the manager's position is fixed only after
		// this sort.
		Collections.sort(members);
		isManager = intent.getBooleanExtra("isManager", false);
		conversationId = intent.getStringExtra("conversationId");
		memberIds = intent.getStringArrayExtra("memberIds");
		uid = intent.getIntExtra("uid", 0);
		nameType = intent.getIntExtra("nameType", 1);
		groupName = intent.getStringExtra("groupName");
		flag = intent.getIntExtra("flag", 0);
		managerId = intent.getLongExtra("managerId", 0);
		// The manager is shown at the top of the list
		if (managerId != 0) {
			for(SelectedContact item : members) {
				if(managerId == item.selected_contact_id) {
					managerContact = item;
					break;
				}
			}
		}
		// Removing the manager and re-inserting it at index 0 keeps the others in sorted order.
		// For example, [A, B, M, D] with manager M becomes [M, A, B, D].
		if(managerContact != null) {
			members.remove(managerContact);
			members.add(0, managerContact);
		}
		adapter = new TempMembersAdapter(this, members, managerId, app,viewLevel);
		inGroup = msgDao.isInTempGroup(uid);
		network = WebSocketManager.getInstance();
		network.addListener(this);
	}

	/**
	 * Called last in onCreate, so the adapter and views already exist when a broadcast arrives. It
	 * is unregistered in onDestroy.
	 */
	private void registerMemberReceiver() {
		memberReceiver = new MemberChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbevex.ipioffice.action_update_member_list");
		intentFilter.addAction("com.melbevex.ipioffice.action_removed_self");
		registerReceiver(memberReceiver, intentFilter);
	}

	private void initViews() {

		ivLeft = this.getLeftImageView();
		ivLeft.setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText(getString(R.string.temp_group_member_info_title));

		tvLeft = (TextView) findViewById(R.id.tv_activity_left);
		tvLeft.setText("取消");
		tvLeft.setOnClickListener(this);
		tvLeft.setVisibility(View.GONE);

		tvRight = (TextView) findViewById(R.id.tv_activity_right);
		tvRight.setText("管理");
		tvRight.setOnClickListener(this);
		// The tag drives onClick. "remove" means the next tap enters delete mode, and "commit"
		// means the next tap deletes the checked members.
		tvRight.setTag("remove");

		listView = (ListView) findViewById(R.id.lv_members);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);

		// The button is shown only to the manager, and only when conversationId has no underscore.
		// conversationId must be present in the intent, because contains is called on it.
		if (isManager && !conversationId.contains("_")) {
			tvRight.setVisibility(View.VISIBLE);
		} else {
			tvRight.setVisibility(View.GONE);
		}
		
		// Puts the screen into the same state a tap on the right button gives in the "remove"
		// state.
		if(flag == 1){
			adapter.showDelCheckBox();
			tvRight.setTag("commit");
			tvRight.setTag("commit");
			tvRight.setText("删除");
			tvLeft.setVisibility(View.VISIBLE);
			ivLeft.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Builds the removed-id and remaining-recipient arrays from the two selection lists, then
	 * either applies the removal locally or sends a change request and waits for onResponse.
	 */
	private void removeSelectedMembers() {
		removedIds = new int[selectedMembers.size()];
		for (int i = 0; i < selectedMembers.size(); i++) {
			SelectedContact temp = selectedMembers.get(i);
			// Contact ids are narrowed to int for the request's target list.
			removedIds[i] = (int) temp.selected_contact_id;
		}
		// Recipient ids of the members that stay in the group
		memberNames = new String[unselectedMembers.size()];
		for (int i = 0; i < unselectedMembers.size(); i++) {
			SelectedContact temp = unselectedMembers.get(i);
			// Each remaining member becomes "3_" followed by its id, so contact 1024 becomes
			// "3_1024".
			memberNames[i] = "3_" + temp.selected_contact_id;
		}

		// When the user is not in the group, no request is sent and the local update runs at once.
		if(!inGroup) {
			this.onRemoveDone();
		} else {
			// The change item gets its own sequence number, and the request envelope takes a
			// second one below.
			int seq = SeqGenerator.getInstance().nextSeq();
			TempGroupChange change = new TempGroupChange();
			change.setSeq(seq);
			change.setConversationId(conversationId);
			change.setType(2);
			// These are the current memberIds, so they still include the members being removed.
			change.setRecipientIds(memberIds);
			change.setTargetId(removedIds);
			change.setSenderId((int) contactId);
			change.setImGroupName(groupName);
			change.setImGroupNameType(nameType );

			removeRequest = new TempGroupChangeReq(275);

			List<TempGroupChange> list = new ArrayList<TempGroupChange>();
			list.add(change);
			removeRequest.setSeq(SeqGenerator.getInstance().nextSeq());

			removeRequest.setList(list);
			// If no connection can be made, only a toast is shown and the member list is left
			// unchanged.
			if (network.ensureConnected()) {
				progressDialog = new LoadingDialog(this.context, "正在移除成员，请稍等", false);
				progressDialog.setCancelable(true);
				progressDialog.show();
				// The token is set before the request is serialized with Gson and sent as text.
				removeRequest.setToken(0);
				network.sendText(new Gson().toJson(removeRequest));
			} else {
				Toast.makeText(this, "连不上服务器,请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Applies a removal: it resets the title button to the "remove" state, shows only the
	 * remaining members, stores the new recipients and notifies other screens. It runs straight
	 * from removeSelectedMembers outside the group, or from onResponse on success.
	 */
	private void onRemoveDone() {

		tvRight.setText("管理");
		tvRight.setTag("remove");
		adapter.hideDelCheckBox();

		// From here, members is the remaining list, so the one-member check in onClick sees the
		// smaller group.
		members = unselectedMembers;
		adapter.updateMembers(members);

		// The normalized ids become memberIds, so the next removal request carries the reduced
		// recipient set.
		memberNames = RecipientUtil.normalizeIds(memberNames);
		memberIds = memberNames;

			// Inside the group, one read system chat line naming the removed members is stored in
			// the group history and broadcast with the chat list. Outside it, the same action is
			// broadcast with no extras.
			if (inGroup) {
				List<Chat> chatList = new ArrayList<Chat>();
				String name = contactDao.getNames(removedIds);
				Chat chat = new Chat();
				chat.setIsRead(1);
				chat.setType(6);
				chat.setContent(name + " 被移出了讨论组");
				chat.setId(uid);
				chat.setCid(0);
				chat.setName(name);
				chat.setSeq(1);
				chat.setTbId(uid);
				chat.setDate(StringUtil.formatTime(System.currentTimeMillis(),
						"yyMMddHHmmss"));
				chat.setIsCome(1);
				chatList.add(chat);

				msgDao.insertChats(uid, chatList);
				Intent intent = new Intent("com.melbevex.ipioffice.action_update_temp_group");
				intent.putExtra("chatList",
						(ArrayList<Chat>) chatList);
				TempGroupMembersActivity.this.sendBroadcast(intent);
			} else {

				TempGroupMembersActivity.this
						.sendBroadcast(new Intent(
								"com.melbevex.ipioffice.action_update_temp_group"));
			}

		// With nameType 2 the stored name is not rebuilt, and null is passed for it. Otherwise the
		// name is the user's own name when one member remains, or is built from the remaining
		// recipients.
		if (nameType == 2) {
			msgDao.updateRecipients(conversationId, memberNames, null);
			msgDao.updateRecentMembers(uid, memberNames, null);
		} else {
			String name;
			if(members.size() == 1) {
				name = app.getUserName();
			} else {
				name = msgDao.buildChatName(memberNames, false, contactId);
			}
			msgDao.updateRecipients(conversationId, memberNames, name);
			msgDao.updateRecentMembers(uid, memberNames, name);
		}
		
		sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
		// This activity's own MemberChangeReceiver also listens for this action, so reloadMembers
		// runs after this local update.
		sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_member_list"));

	}
	
	
	/**
	 * Rebuilds the list from the stored group. It looks up the record by conversationId, turns its
	 * recipient ids into contacts, sorts them and puts the manager first. Only the adapter
	 * receives the new list.
	 */
	public void reloadMembers() {
		TranObject temp = msgDao.getTempGroup(conversationId);
		List<SelectedContact> mlist = msgDao.getSelectedContacts(temp.getRecipientIds());
		Collections.sort(mlist);
		managerId = temp.getManagerId();
		if (managerId != 0) {
			for(SelectedContact item : mlist) {
				if(managerId == item.selected_contact_id) {
					managerContact = item;
					break;
				}
			}
		}
		if(managerContact != null) {
			mlist.remove(managerContact);
			mlist.add(0, managerContact);
		}
		adapter.updateMembers(mlist);
	}

	private class MemberChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melbevex.ipioffice.action_update_member_list")) {
				TempGroupMembersActivity.this.reloadMembers();
			} else if (action.equals("com.melbevex.ipioffice.action_removed_self")) {
				TempGroupMembersActivity.this.finish();
			}
		}
	}

	@Override
	public void onResponse(int protocol, Object response) {
		switch (protocol) {
		case 33043:
            TempGroupChangeRsp rsp = (TempGroupChangeRsp) response;
            progressDialog.dismiss();
            int result = rsp.getResult();
			if (result == 1) {
				onRemoveDone();
			} else {
				Toast.makeText(this, "移除成员失败", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			this.finish();
			break;
		// Cancel clears every check mark before leaving delete mode, so a later commit starts from
		// an empty selection.
		case R.id.tv_activity_left:
			for(int i=0;i<adapter.getCount();i++){
				if(adapter.getItem(i).isCheck()){
					adapter.getItem(i).setCheck(false);
				}
			}
			adapter.hideDelCheckBox();
			ivLeft.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.GONE);
			tvRight.setTag("remove");
			tvRight.setText("管理");
			break;
		case R.id.tv_activity_right:
			String tag = (String) tvRight.getTag();
			if ("remove".equals(tag)) {
				// With only one member, a tap in the "remove" state does nothing.
				if(members.size() == 1) {
				} else {
					adapter.showDelCheckBox();
					tvRight.setTag("commit");
					tvRight.setTag("commit");
					tvRight.setText("删除");
					tvLeft.setVisibility(View.VISIBLE);
					ivLeft.setVisibility(View.GONE);
				}
			} else if ("commit".equals(tag)) {
				// A network type of -1 sends the user to the network settings prompt before any
				// selection is read.
				if (-1 == NetworkUtil.getNetworkType(this)) {
					NetworkUtil.promptNetworkSettings(this,
							getString(R.string.setnetwork));
					return;
				}
				selectedMembers = new ArrayList<SelectedContact>();
				unselectedMembers = new ArrayList<SelectedContact>();

				// Items are split by check state. For 5 items with 2 checked, selectedMembers gets
				// 2 and unselectedMembers gets 3.
				for (int i = 0; i < adapter.getCount(); i++) {
					SelectedContact item = adapter.getItem(i);
					if (item.isCheck()) {
						selectedMembers.add(item);
					} else {
						unselectedMembers.add(item);
					}
				}
				if (selectedMembers.size() == 0) {
					Toast.makeText(this, "请选择要删除的成员", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				confirmDialog = new ConfirmDialog(this.context, "确认删除" + selectedMembers.size() + "个组员吗?", "确定", "取消");
				confirmDialog.show();
				confirmDialog.setCancelable(false);
				confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
					@Override
					public void onConfirm() {
						confirmDialog.dismiss();
						removeSelectedMembers();
						// The back image returns and the cancel text hides as soon as the user
						// confirms, whether or not a server request follows.
						ivLeft.setVisibility(View.VISIBLE);
						tvLeft.setVisibility(View.GONE);
					}

					@Override
					public void onCancel() {
						confirmDialog.dismiss();
					}
				});
			}
			break;
		}
	}


	/**
	 * app, msgDao, contactDao and viewLevel must be set before initData. initViews needs the
	 * adapter that initData builds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.discussion_members_layout);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		msgDao = new MsgDao(this);
		contactDao = new ContactDao(this);
		viewLevel = app.getViewLev();
		initData();
		initViews();
		registerMemberReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		network.removeListener(this);
		unregisterReceiver(memberReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.cb_delete_member);
		// Taps toggle only in delete mode, when the checkbox is visible. The model's check flag
		// and the checkbox's selected state are flipped together.
		if (cb.getVisibility() == View.VISIBLE) {
			SelectedContact item = ((TempMembersAdapter) parent.getAdapter()).getItem(position);
			item.setCheck(!item.isCheck());
			cb.setSelected(!cb.isSelected());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}
}
