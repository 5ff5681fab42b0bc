/*
 * Screen for creating a network group or managing an existing one, chosen by the "operation"
 * intent extra. onCreate runs initData, which loads the member list from NetGroupDao and registers
 * this activity as a WebSocketManager listener, then initViews, which sizes the member grid and
 * shows the controls for the current mode, and then registers a receiver that reloads members.
 * Create, rename, invite, leave and dissolve actions send JSON requests over the socket, and each
 * change request is kept in changeRequest. onResponse reads that request's type to choose which
 * local database updates and broadcasts to apply. Contacts picked in the chooser come back through
 * onActivityResult, are expanded from departments to single contacts, filtered by view level and
 * shown in the grid.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.PartGroupMemberAdapter;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.ActivityStack;
import statusbar.StatusBarUtil;
import com.melbevex.txl.protocol.message.group.GroupCreateReq;
import com.melbevex.txl.protocol.message.group.GroupCreateRsp;
import com.melbevex.txl.protocol.message.group.GroupInfoChangeReq;
import com.melbevex.txl.protocol.message.im.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own click, grid-item and socket-response listener, so all three kinds of callback
 * run on this object and share its fields.
 */
public class NetGroupMainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ResponseListener {

	private Context context;
	/**
	 * Contacts shown in the grid. refreshMembers replaces this list with a new one and
	 * onActivityResult rebuilds it in place, so code should read the field each time rather than
	 * keep its own reference.
	 */
	private ArrayList<SelectedContact> members = null;
	/**
	 * Scratch list for the visibility filter. It is cleared after each use, so it is empty between
	 * calls.
	 */
	private List<SelectedContact> tempMembers = null;
	private NetGroup group;
	private long groupId;
	private TextView memberCountView,groupNameView;
	private GridView memberGrid;
	private RelativeLayout groupNameRow;
	private SharedPreferences prefs;
	/**
	 * Used in create mode only. It starts with the current user, gathers every accepted pick, and
	 * supplies the ids for the create request.
	 */
	private List<SelectedContact> selectedContacts;
	/**
	 * String ids of the contacts in the grid, passed to the chooser as "idList". It is rebuilt
	 * after every change to members so the two stay in step.
	 */
	private ArrayList<String> memberIds;
	private EditText createNameInput,nameInput;
	/**
	 * pendingName holds the name typed in the rename dialog. It is copied to groupName only after
	 * the server confirms the change.
	 */
	private String operation, groupName,pendingName;
	private boolean isManager;
	private WebSocketManager netClient;
	private MainApplication app;
	private LoadingDialog loadingDialog ;
	private NetGroupDao groupDao;
	private MsgDao chatDao;
	private boolean isStick,isDisturbing;
	private int uid;
	private RefreshCountReceiver refreshReceiver;
	private final int typeJoin = 1;
	private CheckBox stickCheck,disturbCheck;
	private long managerId,contactId;
	private ImageView backIcon;
	private int memberCount;
	private PartGroupMemberAdapter memberAdapter;
	private SelectedContact pendingContact = null;
	/**
	 * These values are sent as the change type and compared in onResponse: typeNone marks a
	 * rename, typeJoin an invite, typeDissolve the non-manager leave request and typeExit the
	 * manager's request.
	 */
	private final int typeNone = 0;
	private final int typeCreate = 1;
	private final int typeDissolve = 3;
	private final int typeExit = 4;
	private LinearLayout memberContainer;
	private Dialog nameDialog; 
	/**
	 * The most recently sent change request. onResponse reads its type, so a newer send changes
	 * how a later response is handled.
	 */
	private GroupInfoChangeReq changeRequest;
	private DeptDao deptDao;
	private ConfirmDialog confirmDialog;
	/**
	 * Set to 0 before the member list opens and passed to it as the "flag" extra.
	 */
	private int memberFlag;
	/**
	 * True when the "operation" extra equals the create literal. Nearly every branch on this
	 * screen depends on it.
	 */
	boolean isCreateMode;
	
	
	/**
	 * Turns chooser results into single contacts. An entry with a contact id is kept as it is. An
	 * entry with only a department id is replaced by that department's contacts from the app's
	 * cached map, or, when the map has no entry for it, by the contacts of all its descendant
	 * departments. Entries with both ids at zero are dropped. For example, one contact plus a
	 * department with three cached contacts gives four entries. The pendingContact field is
	 * overwritten here as scratch.
	 */
	private ArrayList<SelectedContact> expandContacts(ArrayList<SelectedContact> data){
		
		int len = data.size();
		ArrayList<SelectedContact> contactArray = new ArrayList<SelectedContact>();
		
		for(int i=0;i<len;i++){
			SelectedContact temp = data.get(i);
			// A non-zero contact id takes precedence over the department id on the same entry.
			if(temp.selected_contact_id != 0){
				pendingContact = new SelectedContact();
				pendingContact.openLev = temp.openLev;
				pendingContact.openAccount = temp.openAccount;
				contactArray.add(temp);
			}else if(temp.selected_dept_id != 0){
				List<GrpContact> tempdeptContacts = app.getDeptContactMap().get(temp.selected_dept_id);
				if(tempdeptContacts!=null){
					for(int j=0;j<tempdeptContacts.size();j++){
						GrpContact tempContact = tempdeptContacts.get(j);
						pendingContact = new SelectedContact();
						pendingContact.selected_contact_id = tempContact.get_id();
						pendingContact.selected_contact_name = tempContact.getName();
						pendingContact.selected_position = tempContact.getPosition();
						pendingContact.openLev = tempContact.getOpenLev();
						pendingContact.openAccount = tempContact.getOpenAccount();
						contactArray.add(pendingContact);
					}
				}else{
					// Fallback path: collectSubDepts fills deptIds with descendant ids only, so
					// the picked department itself is not looked up again. Descendants with no
					// cached list add nothing.
					List<Long> deptIds = new ArrayList<Long>();
					List<Long> deptIdsTemp = new ArrayList<Long>();
					List<GrpContact> mDeptList = new ArrayList<GrpContact>();
					collectSubDepts(temp.selected_dept_id, deptIds, deptIdsTemp);
					for (int j = 0; j < deptIds.size(); j++) {
						List<GrpContact> contactList = app.getDeptContactMap().get(deptIds.get(j));
						if (contactList != null) {
							mDeptList.addAll(contactList);
						}
					}
					for(int j=0;j<mDeptList.size();j++){
						GrpContact mContact = mDeptList.get(j);
						pendingContact = new SelectedContact();
						pendingContact.selected_contact_id = mContact.get_id();
						pendingContact.selected_contact_name = mContact.getName();
						pendingContact.selected_position = mContact.getPosition();
						pendingContact.openLev = mContact.getOpenLev();
						pendingContact.openAccount = mContact.getOpenAccount();
						contactArray.add(pendingContact);
					}
				}
			}
		}
		
		return contactArray;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initViews, because initViews reads members, memberAdapter,
		// isStick, isDisturbing and groupName. The receiver is registered last because
		// refreshMembers writes to views that initViews creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_group_main);
		// Added to the shared activity stack here and removed in onDestroy.
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this,
				ContextCompat.getColor(this, R.color.all_top_bg));

		initData();
		initViews();
		registerCountReceiver();
	}

	/**
	 * Listens for the refresh-count action so that member changes made on other screens reload
	 * this grid. It is paired with unregisterReceiver in onDestroy.
	 */
	private void registerCountReceiver() {

		refreshReceiver = new RefreshCountReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_refresh_netgroup_count");
		registerReceiver(refreshReceiver, filter);

	}

	/**
	 * A non-static inner class, so it can call refreshMembers on this activity.
	 */
	class RefreshCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMembers();
		}

	}

	/**
	 * Binds the views and switches between create mode and manage mode. Create mode shows an
	 * editable name field and a submit button, and hides the settings and QR rows. Manage mode
	 * shows the name label, the settings rows, and a leave or dissolve button chosen by isManager.
	 */
	private void initViews() {
		backIcon = (ImageView) findViewById(R.id.img_activity_left);
		backIcon.setImageResource(R.drawable.back);
		backIcon.setOnClickListener(this);
		RelativeLayout leftBtnLayout = (RelativeLayout) findViewById(R.id.rl_left);
		leftBtnLayout.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_activity_title);
		TextView mCreateOrExit = (TextView) findViewById(R.id.tv_create_or_exit);
		mCreateOrExit.setOnClickListener(this);

		memberCountView = (TextView) findViewById(R.id.tv_member_number);
		RelativeLayout membersTitle = (RelativeLayout) findViewById(R.id.rl_discussion_group_members);
		membersTitle.setOnClickListener(this);
		groupNameRow = (RelativeLayout) findViewById(R.id.rl_net_group_name);
		groupNameView = (TextView) findViewById(R.id.tv_net_group_name);
		memberContainer = (LinearLayout) findViewById(R.id.ll_gv);
		// Fewer than five members get one 85dp row; five or more get two rows. For example, 3
		// members give 85dp and 7 give 170dp. onActivityResult and refreshMembers repeat the same
		// rule.
		if(members.size()<5){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F));
			memberContainer.setLayoutParams(layoutParams);
		}else{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F)*2);
			memberContainer.setLayoutParams(layoutParams);
		}

		memberGrid = (GridView) findViewById(R.id.gv_net_group_member);
		memberGrid.setOnItemClickListener(this);
		memberGrid.setAdapter(memberAdapter);
		
		
		LinearLayout functionContainer = (LinearLayout) findViewById(R.id.ll_net_group_function);
		ImageView imgArrow = (ImageView)findViewById(R.id.iv_group_name_arrow);
		createNameInput = (EditText) findViewById(R.id.et_net_group_name);

		LinearLayout itemSetTop = (LinearLayout) findViewById(R.id.ll_msg_chat_set_top);
		itemSetTop.setOnClickListener(this);

		stickCheck = (CheckBox) findViewById(R.id.cb_msg_chat_set_top);
		stickCheck.setChecked(isStick);

		LinearLayout itemNoDisturbing = (LinearLayout) findViewById(R.id.ll_msg_chat_no_disturbing);
		itemNoDisturbing.setOnClickListener(this);

		disturbCheck = (CheckBox) findViewById(R.id.cb_msg_chat_no_disturbing);
		disturbCheck.setChecked(isDisturbing);

		LinearLayout itemCleanMsg = (LinearLayout) findViewById(R.id.ll_clean_msg_chat);
		itemCleanMsg.setOnClickListener(this);
		
		LinearLayout groupQRCodeRow = (LinearLayout) findViewById(R.id.ll_net_group_qrcode);
		groupQRCodeRow.setOnClickListener(this);
		if (isCreateMode) {
			title.setText("创建群");
			mCreateOrExit.setText("提交");
			groupNameView.setVisibility(View.GONE);
			imgArrow.setVisibility(View.GONE);
			functionContainer.setVisibility(View.GONE);
			createNameInput.setVisibility(View.VISIBLE);
			groupQRCodeRow.setVisibility(View.GONE);
		} else {
			groupNameView.setVisibility(View.VISIBLE);
			imgArrow.setVisibility(View.VISIBLE);
			functionContainer.setVisibility(View.VISIBLE);
			createNameInput.setVisibility(View.GONE);
			groupQRCodeRow.setVisibility(View.VISIBLE);
			title.setText("群管理");
			memberCountView.setText(memberCount + "");
			groupNameView.setText(groupName);
			// Only the manager gets a click listener on the name row, so only the manager can open
			// the rename dialog.
			if (isManager) {
				groupNameRow.setOnClickListener(this);
				mCreateOrExit.setText("解散该群");
			} else {
				mCreateOrExit.setText("退出该群");
			}
		}

	}

	private void initData() {
		context = this;
		app = (MainApplication) getApplication();
		groupDao = new NetGroupDao(context);
		chatDao = new MsgDao(context);
		deptDao = new DeptDao(context);
		memberIds = new ArrayList<String>();
		prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		StringUtil.decrypt("ipii314", prefs.getString("mobile", ""));
		operation = getIntent().getStringExtra("operation");
		// Any other value, including a missing extra, selects manage mode. Manage mode reads
		// fields of the "img_person_group" extra directly, so that extra must be present.
		isCreateMode = "创建".equals(operation);
		contactId = MainApplication.contactId;
		members = new ArrayList<SelectedContact>();
		tempMembers = new ArrayList<SelectedContact>();
		// The current user is put in the list first, so the user is always among the create
		// request's members.
		if (isCreateMode) {
			SelectedContact contact = new SelectedContact();
			contact.selected_contact_id = contactId;
			contact.selected_contact_name = app.getUserName();
			selectedContacts = new ArrayList<SelectedContact>();
			selectedContacts.add(contact);
		} else {
			Intent intent = getIntent();
			uid = intent.getIntExtra("uid", 0);
			isStick = intent.getBooleanExtra("isStick", false);
			isDisturbing = intent.getBooleanExtra("isDisturbing", false);
			group = (NetGroup) intent
					.getSerializableExtra("img_person_group");
			groupId = group.groupId;
			// Here the count comes from the id list. refreshMembers instead counts the contacts
			// that getContactsByIds returns.
			ArrayList<Long> memIds = groupDao.getMemberIds(groupId);
			memberCount = memIds.size();
			members = groupDao.getContactsByIds(memIds);
			// The user counts as manager when the group's managerId equals the logged-in contact
			// id.
			if (group.managerId == contactId) {
				isManager = true;
			} else {
				isManager = false;
			}
			groupName = group.groupName;
			managerId = group.managerId;
			
		}
		memberAdapter = new PartGroupMemberAdapter(NetGroupMainActivity.this,members,app);
		for (int i = 0; i < members.size(); i++) {
			memberIds.add(String.valueOf(members.get(i).selected_contact_id));
		}
		// Registered here and removed in onDestroy, so socket responses stop reaching this screen
		// once it is destroyed.
		netClient = WebSocketManager.getInstance();
		netClient.addListener(NetGroupMainActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with result code 200 is handled; any other result is ignored.
		if (requestCode == 1) {
			if (resultCode == 200) {
				if (isCreateMode) {
					members.clear();
					ArrayList<SelectedContact> temp = expandContacts(data.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS));
					// The HashSet merges new picks with earlier ones, so duplicates collapse only
					// as far as SelectedContact's equals and hashCode allow. The resulting order
					// is set order, not pick order.
					Set<SelectedContact> conSet = new HashSet<SelectedContact>();
					conSet.addAll(temp);
					conSet.addAll(selectedContacts);
					// The limit applies to the merged set. For example, 99 earlier members plus 2
					// new distinct ones make 101, which is rejected with a toast.
					if (conSet.size() > 100) {
						Toast.makeText(context, "群成员不能超过100人",Toast.LENGTH_SHORT).show();
					} else {
						 selectedContacts.clear();
						 selectedContacts.addAll(conSet);
						 members.addAll(selectedContacts);
						for (int i = 0; i < members.size(); i++) {
							// A contact is kept only when the viewer's level is at least its
							// openLev and its openAccount is not 3. With a view level of 2, a
							// contact at openLev 3 is dropped, and so is one at openLev 1 with
							// openAccount 3.
							if ((app.getViewLev() >= members.get(i).openLev) && (members.get(i).openAccount != 3)) {
								tempMembers.add(members.get(i));
							}
						}
						members.clear();
						members.addAll(tempMembers);
						tempMembers.clear();
						int count = members.size();
						memberCountView.setText(count+"");
						memberAdapter.updateList(members);
						memberIds.clear();
						for (int i = 0; i < members.size(); i++) {
							memberIds.add(String.valueOf(members.get(i).selected_contact_id));
						}
						if(members.size()<5){
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F));
							memberContainer.setLayoutParams(layoutParams);
						}else{
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F) * 2);
							memberContainer.setLayoutParams(layoutParams);
						}
					}
				} else {
					// Invite path: contacts already stored as members in the database are removed.
					// The loop runs backwards so each removal does not shift indexes the loop has
					// yet to visit.
					ArrayList<SelectedContact> temp = expandContacts(data.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS));
					ArrayList<Long> mIds = groupDao.getMemberIds(groupId);
					for(int i=temp.size() - 1 ;i >=0;i--){
						if(mIds.contains(temp.get(i).selected_contact_id)){
							temp.remove(i);
						}
					}
					if(temp.size() == 0){
						Toast.makeText(context, "你邀请的人已加入群", Toast.LENGTH_SHORT).show();
					}else{
						// New picks plus the contacts already shown are checked together. For
						// example, 95 plus 6 is 101, which is rejected.
						if((temp.size() + members.size()) > 100){
							Toast.makeText(context, "群成员不能超过100人", Toast.LENGTH_SHORT).show();
						}else{
							// The grid is updated before the server answers. onResponse does
							// nothing more for a join than close the loading dialog.
							members.addAll(temp);
							for (int i = 0; i < members.size(); i++) {
								if ((app.getViewLev() >= members.get(i).openLev) && (members.get(i).openAccount != 3)) {
									tempMembers.add(members.get(i));
								}
							}
							members.clear();
							members.addAll(tempMembers);
							tempMembers.clear();
							memberAdapter.updateList(members);
							memberIds.clear();
							for (int i = 0; i < members.size(); i++) {
								memberIds.add(String.valueOf(members.get(i).selected_contact_id));
							}
							if(members.size()<5){
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F));
								memberContainer.setLayoutParams(layoutParams);
							}else{
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F) * 2);
								memberContainer.setLayoutParams(layoutParams);
							}
							
							if(netClient.ensureConnected()){
								int length = temp.size();
								// The array has one slot per new pick. Slots for contacts that
								// fail the visibility filter keep the default value 0.
								int[] array = new int[length];
								for(int i=0;i<length;i++){
									if((app.getViewLev() >= temp.get(i).openLev) && (temp.get(i).openAccount != 3)){
										array[i] = (int)temp.get(i).selected_contact_id;
									}
								}
								// Stored in the field so onResponse can tell from typeJoin that
								// the answer belongs to an invite.
								changeRequest = new GroupInfoChangeReq(280);
								changeRequest.setTargetId(array);
								changeRequest.setGroupId(groupId);
								changeRequest.setGroupName(groupName);
								changeRequest.setType(typeJoin);
								changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
								changeRequest.setToken(0);
								loadingDialog = new LoadingDialog(context, "提交信息中，请稍后", false);
								loadingDialog.show();
								netClient.sendText(JSONObject.toJSONString(changeRequest));
							}else{
								Toast.makeText(context, "连不上服务器,请稍后再试",Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves both the activity's views and the rename dialog's buttons, telling
		// them apart by view id.
		switch (v.getId()) {
			case R.id.ll_net_group_qrcode:
				Intent mintent = new Intent();
				mintent.putExtra("groupName", groupName);
				mintent.putExtra("conversationId", groupId+"");
				mintent.putExtra("isNetGroup", true);
				mintent.setClass(context, GroupQRCodeActivity.class);
				startActivity(mintent);
				break;
			case R.id.img_activity_left:
			case R.id.rl_left:
				finish();
				break;
	
			case R.id.rl_discussion_group_members:
				memberFlag = 0;
				openMembersList();
				break;
			case R.id.ll_msg_chat_set_top:
				long timeSeq;
				// Pinning stores the current time in milliseconds as the top time, and unpinning
				// stores "0". The flag is flipped only after the database write, and both
				// broadcasts carry the new state.
				if (!isStick) {
					timeSeq = System.currentTimeMillis();
					chatDao.updateTopTime(uid, String.valueOf(timeSeq));
					MsgMainActivity.setConversationTop(groupId+"", 1);
				} else {
					chatDao.updateTopTime(uid, "0");
					MsgMainActivity.setConversationTop(groupId+"", 0);
				}
				isStick = !isStick;
				stickCheck.setChecked(isStick);
			
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				Intent intent = new Intent();
				intent.setAction("com.melbevex.ipioffice.action_update_stick_status");
				intent.putExtra("isStick", isStick);
				sendBroadcast(intent);
				break;
			case R.id.ll_msg_chat_no_disturbing:
				// Stores 1 to turn on do-not-disturb and 0 to turn it off, then flips the flag and
				// broadcasts it the same way as pinning.
				if (!isDisturbing) {
					chatDao.setDisturbing(uid, 1);
				} else {
					chatDao.setDisturbing(uid, 0);
				}
				isDisturbing = !isDisturbing;
				disturbCheck.setChecked(isDisturbing);
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				intent = new Intent();
				intent.setAction("com.melbevex.ipioffice.action_update_disturbing_status");
				intent.putExtra("isDisturbing", isDisturbing);
				sendBroadcast(intent);
				break;
			case R.id.tv_create_or_exit:
				// A network type of -1 means there is no connection, so no request is attempted.
				if (NetworkUtil.getNetworkType(context) == -1) {
					Toast.makeText(context, "网络错误，请确认已打开网络!", Toast.LENGTH_SHORT).show();
				} else {
					confirmAction();
				}
				break;
			case R.id.ll_clean_msg_chat:
				clearChatHistory();
				break;
			case R.id.rl_net_group_name:
				if (NetworkUtil.getNetworkType(context) == -1) {
					Toast.makeText(context, "网络错误，请确认已打开网络!", Toast.LENGTH_SHORT).show();
				} else {
					showNameDialog();
				}
				break;
			case R.id.iv_clean:
				nameInput.setText("");
				break;
			case R.id.tv_no:
				dismissNameDialog();
				break;
			case R.id.tv_yes:
				// The rename is rejected when the name is empty, longer than 10 characters, or
				// contains a special character. For example, "Team=A" fails the special-character
				// check.
				if(StringUtil.isEmpty(nameInput.getText().toString())){
					Toast.makeText(context, "群名称不能为空", Toast.LENGTH_SHORT).show();
				}else if(nameInput.getText().toString().length() > 10){
					Toast.makeText(context, "群名称长度不能超过10个字", Toast.LENGTH_SHORT).show();
				}else if(hasSpecialChar(nameInput.getText().toString())){
					Toast.makeText(context, "群名称不能包含特殊字符", Toast.LENGTH_SHORT).show();
				}else{
					submitGroupName();
				}
				break;
		}

	}

	/**
	 * Builds a new dialog on each call, fills it with the current name and puts the cursor at the
	 * end. Its buttons send their clicks back to onClick by view id.
	 */
	private void showNameDialog() {
		
           nameDialog = new Dialog(context, R.style.DelDialog);
		   nameDialog.setContentView(R.layout.dialog_temp_group_name);
		   nameInput = (EditText) nameDialog.findViewById(R.id.et_name);
		   nameInput.setText(groupName);
		   nameInput.setSelection(groupName.length());
		   TextView tvYes = (TextView) nameDialog.findViewById(R.id.tv_yes);
		   TextView tvNo = (TextView) nameDialog.findViewById(R.id.tv_no);
		   ImageView clean = (ImageView)nameDialog.findViewById(R.id.iv_clean);
		   TextView title = (TextView)nameDialog.findViewById(R.id.tv_title);
		   title.setText("群名称");
		   tvYes.setOnClickListener(this);
		   tvNo.setOnClickListener(this);
		   clean.setOnClickListener(this);
		   nameDialog.show();
		
	}
	
	private void dismissNameDialog(){
		
		// The field is set to null after dismissal, so a second call does nothing.
		if(nameDialog!=null && nameDialog.isShowing()){
			  nameDialog.dismiss();
			  nameDialog = null;
		}
		
	}
	
	/**
	 * 提交群名称修改
	 */
	private void submitGroupName(){
		
		// The dialog is dismissed before nameInput is read. The EditText reference still holds the
		// typed text.
		hideKeyboard();
		dismissNameDialog();
		
		// An unchanged name sends nothing. Otherwise a typeNone request with no targets is sent,
		// and groupName keeps its old value until the success response arrives.
		if(nameInput.getText().toString().equals(groupName)){
			return;
		}else{
			pendingName = nameInput.getText().toString();
			if(netClient.ensureConnected()){
				changeRequest = new GroupInfoChangeReq(280);
				changeRequest.setGroupName(pendingName);
				changeRequest.setGroupId(groupId);
				changeRequest.setType(typeNone);
				changeRequest.setTargetId(null);
				changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
				changeRequest.setToken(0);
				loadingDialog = new LoadingDialog(context, "提交信息中，请稍后", false);
				loadingDialog.show();
				netClient.sendText(JSONObject.toJSONString(changeRequest));
			}else{
				Toast.makeText(context, "连不上服务器,请稍后再试",Toast.LENGTH_SHORT).show();
			}
		}
		
	
	}
	
	/**
	 * 创建群和退出群确定按钮所触发的逻辑
	 */
	private void confirmAction(){
		
		// Create mode checks that the name is not empty and has no special characters; it has no
		// length limit, unlike rename. The member array is built from selectedContacts, which
		// includes the current user, and entries that fail the visibility filter stay 0.
		if (isCreateMode) {
			groupName = createNameInput.getText().toString();
			if(StringUtil.isEmpty(groupName)){
				Toast.makeText(context, "群名称不能为空！", Toast.LENGTH_SHORT).show();
			}else{
				if(hasSpecialChar(createNameInput.getText().toString())){
					Toast.makeText(context, "群名称不能包含特殊字符", Toast.LENGTH_SHORT).show();
				}else{
					if(netClient.ensureConnected()){
						int adkIdsLen = selectedContacts.size();
                        int adkContactId[] = new int[adkIdsLen];
						for (int i = 0; i < adkIdsLen; i++) {
							if((app.getViewLev() >= selectedContacts.get(i).openLev) && (selectedContacts.get(i).openAccount != 3)){
								adkContactId[i] = (int) selectedContacts.get(i).selected_contact_id;
							}
						}
						GroupCreateReq request = new GroupCreateReq(276);
						request.setGroupName(groupName);
						request.setMembers(adkContactId);
						request.setSeq(SeqGenerator.getInstance().nextSeq());
						request.setToken(0);
						loadingDialog = new LoadingDialog(context, "提交信息中，请稍后", false);
						loadingDialog.show();
						netClient.sendText(JSONObject.toJSONString(request));
					}else{
						Toast.makeText(context, "连不上服务器,请稍后再试",Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else {
			// Manage mode asks for confirmation in a dialog that cannot be cancelled. The manager
			// then sends typeExit with no targets, and any other member sends typeDissolve with
			// their own id as the only target.
			confirmDialog = new ConfirmDialog(context, isManager?"确定解散？":"确定退出？", "确定", "取消");
			confirmDialog.show();
			confirmDialog.setCancelable(false);
			confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					confirmDialog.dismiss();
					if (isManager) {
						changeRequest = new GroupInfoChangeReq(280);
						changeRequest.setGroupId(groupId);
						changeRequest.setGroupName(groupName);
						changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
						changeRequest.setTargetId(null);
						changeRequest.setToken(0);
						changeRequest.setType(typeExit);
						loadingDialog = new LoadingDialog(context, "提交信息中，请稍后", false);
						loadingDialog.show();
						netClient.sendText(JSONObject.toJSONString(changeRequest));
					} else {
						int[] targetId = new int[1];
						targetId[0] = (int)contactId;
						changeRequest = new GroupInfoChangeReq(280);
						changeRequest.setGroupId(groupId);
						changeRequest.setGroupName(groupName);
						changeRequest.setSeq(SeqGenerator.getInstance().nextSeq());
						changeRequest.setTargetId(targetId);
						changeRequest.setToken(0);
						changeRequest.setType(typeDissolve);
						loadingDialog = new LoadingDialog(context, "提交信息中，请稍后", false);
						loadingDialog.show();
						netClient.sendText(JSONObject.toJSONString(changeRequest));
					}
				}

				@Override
				public void onCancel() {
					confirmDialog.dismiss();
				}
			});
		}
		
	}

	/**
	 * 跳转到选择联系人界面
	 */
	private void openContactChooser() {
		// Passes the current member ids so the chooser knows who is already in the group.
		// "groupCount" is added only in manage mode. The result returns to onActivityResult with
		// request code 1.
		Intent intent = new Intent(context, ChooseContactActivity.class);
		intent.putExtra("choose_type", 2);
		intent.putExtra("msg_type", 7);
		intent.putStringArrayListExtra("idList", memberIds);
		intent.putExtra("isMsgChoose", true);
		if (isCreateMode) {
			startActivityForResult(intent, 1);
		} else {
			intent.putExtra("groupCount", memberCount);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * 清空聊天记录
	 */
	private void clearChatHistory() {
		// On confirm, deletes the stored chats for uid, blanks the conversation's last content and
		// broadcasts so the list and open chat refresh. A touch outside the dialog cancels it.
		confirmDialog = new ConfirmDialog(NetGroupMainActivity.this, "确定要清空聊天记录吗?", "确定", "取消");
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				confirmDialog.dismiss();
				chatDao.deleteChats(uid);
				chatDao.updateLastContent(uid, "");
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_update_msg_list"));
				sendBroadcast(new Intent("com.melbevex.ipioffice.action_clean_msg"));
				Toast.makeText(context, "清除成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel() {
				confirmDialog.dismiss();
			}
		});
	}

	/**
	 * 打开群成员列表
	 */
	private void openMembersList() {
		// Passes the member list as shown, the manager flag, the manager id, the group id and
		// memberFlag to the member list screen.
		Intent intent = new Intent(context, NetGroupMembersActivity.class);
		intent.putExtra("groupMemberList", members);
		intent.putExtra("isManager", isManager);
		intent.putExtra("managerId", managerId);
		intent.putExtra("groupId", groupId);
		intent.putExtra("flag", memberFlag);
		startActivity(intent);

	}
	
	/**
	 * Depth-first walk that adds each level of children before recursing into them, so the result
	 * holds every descendant but not the start id. For example, if A has children B and C, and B
	 * has child D, the result is [B, C, D]. The recursion ends only if the department tree has no
	 * cycles.
	 */
	private void collectSubDepts(long parentId, List<Long> result,List<Long> parentNodes) {
		List<Long> currentClassList = deptDao.getChildDeptIds(parentId);
		if (currentClassList != null && currentClassList.size() > 0) {
			result.addAll(currentClassList);
			for (int i = 0; i < currentClassList.size(); i++) {
				collectSubDepts(currentClassList.get(i), result,currentClassList);
			}
		}
	}
	
	/**
	 * Returns true when any of eight characters appears: ! * ' " < > = @. For example, "a@b" gives
	 * true and "a-b" gives false.
	 */
	private boolean hasSpecialChar(String str){
		if (str.contains("!") || str.contains("*") || str.contains("\'") || str.contains("\"") || str.contains("<") || str.contains(">")
				|| str.contains("=") || str.contains("@")) {
			return true;
		} else {
			return false;
		}
	}
	
	private void hideKeyboard(){
		
		// peekDecorView returns null when the window has no decor view yet, and in that case
		// nothing is hidden.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
	}
	
	

	@Override
	public void onResponse(int messageType, Object messageBody) {
		// The loading dialog is closed for every incoming message, before the message type is
		// checked. Only types 33044 and 33048 are handled.
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		switch (messageType) {
			case 33044:
				GroupCreateRsp cResponse = (GroupCreateRsp) messageBody;
				// On result 1, a local group is saved with count 1 and only the creator inserted
				// as a member, then the screen finishes. Result 0 shows a failure toast, and any
				// other result shows nothing.
				if (cResponse.getResult() == 1) {
					NetGroup newGroup = new NetGroup();
					newGroup.count = 1;
					newGroup.managerId = contactId;
					newGroup.createTime = StringUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss");
					newGroup.groupName = groupName;
					newGroup.groupId = cResponse.getGroupId();
					groupDao.saveGroup(newGroup);
					groupDao.insertMember(cResponse.getGroupId(), contactId);
					sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_my_group"));
					Toast.makeText(context, "创建成功", Toast.LENGTH_SHORT).show();
					finish();
				} else if (cResponse.getResult() == 0) {
					Toast.makeText(context, "创建失败", Toast.LENGTH_SHORT).show();
				}
				break;
	
			case 33048:
				Response response = (Response) messageBody;
				if (response.getResult() == 1) {
					// changeRequest tells which request this answer belongs to. If the field is
					// null, a success response changes nothing.
					if (changeRequest != null) {
						if (changeRequest.getType() == typeNone) {
							// A rename is applied locally only now: the group row, the
							// conversation name and the chat name are updated, and broadcasts
							// carry the new name.
							groupName = pendingName;
							groupNameView.setText(groupName);
							groupDao.renameGroup(groupName, group.groupId);
							chatDao.updateName(uid, groupName);
							chatDao.updateChatName(uid, groupName);
							Intent intent = new Intent("com.melbevex.ipioffice.action_refresh_conversation_and_chat");
							intent.putExtra("name", groupName);
							sendBroadcast(intent);
							sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_my_group"));
							Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						} else if (changeRequest.getType() == typeJoin) {
							if (null != loadingDialog && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
						} else if (changeRequest.getType() == typeDissolve) {
							// The non-manager leave request and the manager's request are handled
							// alike. Both delete the local group and its conversation, broadcast,
							// set result 200 and finish.
							groupDao.deleteGroup(groupId);
							chatDao.deleteConversation(uid, true);
							Toast.makeText(context, "退出成功", Toast.LENGTH_SHORT).show();
							sendBroadcast(new Intent("com.melbevex.ipioffice.action_refresh_conversation_and_chat"));
							sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_my_group"));
							Intent intent = new Intent("com.melbevex.ipioffice.action_flush_search_list");
							intent.putExtra("groupId", groupId);
							sendBroadcast(intent);
							setResult(200);
							finish();
						} else if (changeRequest.getType() == typeExit) {//解散群
							groupDao.deleteGroup(groupId);
							chatDao.deleteConversation(uid, true);
							Toast.makeText(context, "解散成功", Toast.LENGTH_SHORT).show();
							sendBroadcast(new Intent("com.melbevex.ipioffice.action_refresh_conversation_and_chat"));
							sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_my_group"));
							Intent intent = new Intent("com.melbevex.ipioffice.action_flush_search_list");
							intent.putExtra("groupId", groupId);
							sendBroadcast(intent);
							setResult(200);
							finish();
						}
					}
				} else if (response.getResult() == 0) {
					Toast.makeText(context, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
				}
				break;

		}
	}
	
	@Override
	protected void onResume() {
		// Members are reloaded from the database each time the screen returns, for example after
		// the member list screen closes.
		ActivityStack.getInstance().setCurrentContext(this);
		refreshMembers();
		super.onResume();
	}
	
	private void refreshMembers() {
		// Runs in manage mode only. It replaces members with a fresh list from the database, takes
		// the count from the loaded contacts and rebuilds memberIds so the chooser excludes
		// current members.
		if (!isCreateMode) {
			ArrayList<Long> memIds = groupDao.getMemberIds(groupId);
			members = groupDao.getContactsByIds(memIds);
			memberCount = members.size();
			memberCountView.setText(memberCount + "");
			memberAdapter.updateList(members);
			memberIds.clear();
			for (int i = 0; i < members.size(); i++) {
				memberIds.add(String.valueOf(members.get(i).selected_contact_id));
			}
			if(members.size()<5){
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F));
				memberContainer.setLayoutParams(layoutParams);
			}else{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 85F) * 2);
				memberContainer.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		PartGroupMemberAdapter mAdapter = (PartGroupMemberAdapter) parent.getAdapter();

		// The last grid position is treated as the add-member cell, and the adapter supplies the
		// count.
		if ((mAdapter.getCount() - 1) == position) {// 添加成员
			if (-1 == NetworkUtil.getNetworkType(NetGroupMainActivity.this)) {
				NetworkUtil.promptNetworkSettings(NetGroupMainActivity.this, getString(R.string.setnetwork));
			} else {
				openContactChooser();
			}
		} else {
			SelectedContact selectedContact = mAdapter.getItem(position);
			// The contact is looked up again in the database. Its detail screen opens only if it
			// exists there and the viewer's level is at least its openLev.
			GrpContact selectedGrpContact = app.getGrpContactDao().getContactById(selectedContact.selected_contact_id);
			if (selectedGrpContact != null) {
				if(app.getViewLev() >= selectedGrpContact.getOpenLev()) {
					openContactDetail(selectedContact.selected_contact_id, selectedGrpContact.getDept_id(), selectedContact.openAccount);
				} else {
					Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "找不到联系人", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The socket listener and receiver are removed here, so no callback reaches this activity
		// after it is destroyed.
		ActivityStack.getInstance().removeActivity(this);
		netClient.removeListener(this);
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	/**
	 * Opens the contact detail screen with src_type 2 and the contact's id, department and account
	 * status.
	 */
	private void openContactDetail(long contactId, long depId, int openAccount) {
		Intent intent = new Intent();
		intent.putExtra("raw_contact_id", contactId);
		intent.putExtra("dept_id", depId);
		intent.putExtra("account_status", openAccount);
		intent.putExtra("src_type", 2);
		intent.setClass(context, PhoneDetailActivity.class);
		startActivity(intent);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
         // A touch that no child view handles hides an open keyboard, and the event is consumed in
         // that case.
         if(hideKeyboardIfShown()){
             return true;
         }
        return super.onTouchEvent(event);
    }
	
    private boolean hideKeyboardIfShown(){
         InputMethodManager imm = (InputMethodManager) 
                 getSystemService(Context.INPUT_METHOD_SERVICE);
         View v = getCurrentFocus(); 
         // The keyboard is hidden only when the input method is active and some view has focus.
         // Focus is cleared so the keyboard does not reopen on that view.
         if(imm.isActive() && v != null){
           imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
           v.clearFocus();
           return true;
         }
         return false;
    }
	
}
