/*
 * Shows one SMS conversation with one or more recipients, sends a typed text to all of them, and
 * keeps a draft for the thread. initData has two entry paths: an existing thread, whose numbers
 * and names arrive as comma-separated extras, or a list of selected contacts, departments and raw
 * numbers that is turned into keys and expanded through group contacts into phone numbers. Both
 * paths resolve a thread id from the address set, load the first page of messages, and build the
 * contacts list so its order matches the names string. initViews must run after initData because
 * it reads messages, addresses and contacts. The adapter shares the messages list, so each change
 * to it is followed by notifyDataSetChanged. Pulling down loads older pages by growing offset, a
 * broadcast triggers a delayed reload from offset 0, and onPause writes or clears the draft.
 */
package com.melbevex.ipioffice.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.SMSAdapter;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.SMSDao;
import com.melbevex.ipioffice.model.AddressAndPerson;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SMS;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RefreshableView;

import android.support.v4.content.ContextCompat;

import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SmsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Conversation id; 0 in the intent selects the new-conversation path, and it is re-resolved
	 * from addresses in initData and before every send.
	 */
	private long threadId;
	/**
	 * Shared with the adapter; a trailing draft (type 3) is removed in initViews, and sent texts
	 * are appended here with type 2.
	 */
	private List<SMS> messages;
	private SMSAdapter adapter;
	/**
	 * Recipient numbers; being a set, duplicates collapse, and in the new-conversation path its
	 * iteration order fixes the order of contacts.
	 */
	private Set<String> addresses;
	private SmsRefreshReceiver smsReceiver;
	private ImageView callImage;
	private EditText inputText;
	/**
	 * One key per selected entry, prefixed "3_", "1_" or "-1_", passed to msgDao.getGroupContacts.
	 */
	private String [] selectedKeys;
	private TextView phoneView;
	private String addressesString = "";
	private String personAddress = "";
	/**
	 * Set only when there is exactly one recipient; the call button dials it.
	 */
	private String addressString = "";
	private SMSDao smsDao;
	private ListView chatList;
	private MsgDao msgDao;
	/**
	 * Paging offset for loadMessages; grows by 50 per pull-to-refresh and is reset to 0 by
	 * reloadMessages.
	 */
	private int offset;
	/**
	 * One entry per address; entry i takes the i-th name from the comma-separated personAddress.
	 */
	private List<AddressAndPerson> contacts;
	private RefreshableView refreshView;
	private List<GrpContact> groups;//存放分组联系人组
	/**
	 * Groups whose open level the current user may view; loadGroups copies these back into groups.
	 */
	private List<GrpContact> groupsTemp = new ArrayList<GrpContact>();;//存放可发短信的分组联系人
	private ContactDao contactDao;
	private MainApplication app;
	private TextView nameView;

	private void initData() {
		app=(MainApplication)getApplication();
		
		addresses = new HashSet<String>();
		contacts = new ArrayList<AddressAndPerson>();
		smsDao = SMSDao.getInstance();
		msgDao = new MsgDao(this);
		contactDao = new ContactDao(this);
		threadId = getIntent().getLongExtra("thread_id", 0);
		// Existing thread: addresses and names come from the intent, and names are matched to
		// addresses by position, e.g. "111,222" with "A,B" gives {111,A} and {222,B}.
		if (threadId != 0) {
			addressesString = getIntent().getStringExtra("address");
			personAddress = getIntent().getStringExtra("person");
			messages = smsDao.loadMessages(this, threadId, offset);
			String[] addrs = addressesString.split(",");
			for (String address : addrs) {
				addresses.add(address);
				AddressAndPerson addressAndPerson = new AddressAndPerson();
				addressAndPerson.address = address;
				contacts.add(addressAndPerson);
			}
			String[] persons = personAddress.split(",");
			for (int i = 0; i < persons.length; i++) {
				contacts.get(i).person = persons[i];
			}
			// The id is looked up again from the address set; on IllegalArgumentException a toast
			// is shown and the activity finishes.
			try {
				threadId = SmsThreadUtil.getThreadId(this, addresses);
			} catch (IllegalArgumentException e) {
				Toast.makeText(this, "\u65e0\u6cd5\u83b7\u53d6\u77ed\u4fe1\u4f1a\u8bdd\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u7ed9\u4e88\u77ed\u4fe1\u6743\u9650", Toast.LENGTH_SHORT).show();
				finish();
			}

		} else {
			// New conversation: each selected entry becomes a key for the group lookup.
			List<SelectedContact> selectedContactsRoot = (List<SelectedContact>) getIntent().getSerializableExtra(
					DefaultResources.SELECTED_CONTACTS);
			selectedKeys = new String[selectedContactsRoot.size()];
			for (int i = 0; i < selectedContactsRoot.size(); i++) {
				SelectedContact selectedContact = selectedContactsRoot.get(i);
				// The department check runs after the contact check, so when both ids are non-zero
				// the "1_" key wins; an entry with neither becomes "-1_" plus its phone with
				// spaces removed, e.g. contact 12 and dept 0 give "3_12".
				if (selectedContact.selected_contact_id != 0) {
					selectedKeys[i] = "3_" + selectedContact.selected_contact_id;
				}
				if (selectedContact.selected_dept_id != 0) {
					selectedKeys[i] = "1_" + selectedContact.selected_dept_id;
				}
				if (selectedContact.selected_contact_id == 0 && selectedContact.selected_dept_id == 0) {
					//去除号码之间的空字符串
					selectedContact.selected_phone = selectedContact.selected_phone.replaceAll(" ","");
					selectedKeys[i] = "-1_" + selectedContact.selected_phone;
				}
			}
			// loadGroups fills groups, which addGroupPhones then reads, so the order matters.
			loadGroups();
			addGroupPhones();
			
			// With no usable number, a broadcast carrying sms_wqx=200 is sent and the activity
			// finishes.
			if (addresses.isEmpty()){
				Intent refreshIntent = new Intent("com.melbevex.ipioffice.action_show_receiver_sms");
				refreshIntent.putExtra("sms_wqx", 200);
				sendBroadcast(refreshIntent);
				
				finish();
			}
			
			try {
				if (!addresses.isEmpty()) {
					threadId = SmsThreadUtil.getThreadId(this, addresses);
				}
			} catch (IllegalArgumentException e) {
				Toast.makeText(this, "\u65e0\u6cd5\u83b7\u53d6\u77ed\u4fe1\u4f1a\u8bdd\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u7ed9\u4e88\u77ed\u4fe1\u6743\u9650", Toast.LENGTH_SHORT).show();
				finish();
			}
			
			messages = smsDao.loadMessages(this, threadId, offset);
			
			// Joins the set with a trailing comma that is cut off below, e.g. {"111","222"} gives
			// "111,222," and then "111,222".
			Iterator<String> iterator = addresses.iterator();
			while (iterator.hasNext()) {

				String address = (String) iterator.next();
				addressesString = addressesString + address + ",";
				AddressAndPerson addressAndPerson = new AddressAndPerson();
				addressAndPerson.address = address;
				contacts.add(addressAndPerson);
			}
			if (addressesString.length() != 0) {
				addressesString = addressesString.substring(0, addressesString.length() - 1);
				// Names are resolved for the formatted numbers and split back in the same order as
				// contacts.
				personAddress = contactDao.resolveNames(StringUtil.formatAddresses(addressesString));
				String[] persons = personAddress.split(",");
				for (int i = 0; i < persons.length; i++) {
					contacts.get(i).person = persons[i];
				}

			}
		}
	}
	

	

	/**
	 * send input text
	 */
	private void sendInputText(String msg) {
		// Clearing the field afterwards means onPause sees no pending text for this thread.
		sendToAll(addresses, msg);
		inputText.setText("");
	}
    /**
     * 向每个手机发送短信
     */
	private void sendSms(String address, String content) {
		// divideMessage splits long text into SMS-sized parts sent as one multipart message; the
		// null intents mean no sent or delivery callback.
		SmsManager sm = SmsManager.getDefault();
		ArrayList<String> contents = sm.divideMessage(content);
		sm.sendMultipartTextMessage(address, null, contents, null, null);
	}
	/**
	 * 保存短信
	 */
    private void saveSmsRecord(String address, String person, String content) {
		// Stores one outgoing row (type 2, read 1) under SMSDao.CONTENT_URI and appends a matching
		// SMS to messages so it shows at once; the in-memory copy gets the formatted address, the
		// stored row the raw one.
		ContentValues values = new ContentValues();
    	SMS sms = new SMS();
		values.put("thread_id", threadId);
		sms.thread_id = threadId;
		sms.address = StringUtil.formatAddresses(address);
		sms.person = person;
		sms.body = content;
		sms.date = System.currentTimeMillis();
		sms.type = 2;
		messages.add(sms);
		values.put("date", sms.date);
		values.put("read", 1);
		values.put("type", 2);
		values.put("address", address);
		values.put("body", content);
		this.getContentResolver().insert(SMSDao.CONTENT_URI, values);
	}
    /**
     * 发短信和保存短信在一个方法里合为一个方法
     */
	private synchronized void sendToAll(Set<String> dests, String content) {
		//如果当前会话存在草稿，则删除
		if (smsDao.findDraft(this, this.threadId) != null) {
			smsDao.deleteDraft(this, this.threadId);
		}
		try {
			threadId = SmsThreadUtil.getThreadId(this, addresses);
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, "\u65e0\u6cd5\u83b7\u53d6\u77ed\u4fe1\u4f1a\u8bdd\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u7ed9\u4e88\u77ed\u4fe1\u6743\u9650", Toast.LENGTH_SHORT).show();
			finish();
		}
		for (AddressAndPerson contact : contacts) {
			sendSms(contact.address, content);
			saveSmsRecord(contact.address,contact.person,content);
		}
		adapter.notifyDataSetChanged();
		chatList.setSelection(adapter.getCount() - 1);
	}

	private void initViews() {
		TextView sendBtn = (TextView) findViewById(R.id.btn_sms_send);
		sendBtn.setOnClickListener(this);
		inputText = (EditText) findViewById(R.id.et_sms_input);
		//设置编辑框文字
		if(threadId!=0&&!messages.isEmpty()){
			if (messages.get(messages.size() - 1).type == 3) {
				SMS draft = messages.get(messages.size() - 1);
				inputText.setText(draft.body);
				messages.remove(draft);
			}
		}
		
		Intent intent=getIntent();
		// msg_type 1 pre-fills the text from msg_content; 3 pre-fills shared text from the
		// application.
		int type=intent.getIntExtra("msg_type", -1);
		if(type==1){
			inputText.setText(intent.getStringExtra("msg_content"));
		}else if(type==3){
			inputText.setText(app.getShareInfoMore()+ "http://www.officeapp.example");
		}
		
		inputText.setSelection(inputText.getText().length());
		
		callImage = (ImageView) findViewById(R.id.iv_sms_call);
		callImage.setOnClickListener(this);
		phoneView = (TextView) findViewById(R.id.tv_sms_phone);
		// With one recipient the call button is shown, and the name view only when that number
		// matches a known contact.
		if (addresses.size() == 1) {
			addressString = addresses.iterator().next();
			if(contactDao.findContactByNumber(addressString)!=null){
				phoneView.setVisibility(View.VISIBLE);
			}
			callImage.setVisibility(View.VISIBLE);
		} else {
			callImage.setVisibility(View.GONE);
		}
		//根据传进来的人员名字设置名字
		phoneView.setText(personAddress);
		refreshView = (RefreshableView) findViewById(R.id.refreshableView);
		refreshView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Loads the next older page; it is handed to the handler only if it is non-empty.
				offset += 50;
				List<SMS> newMessages = smsDao.loadMessages(SmsActivity.this, threadId, offset);
				if(!newMessages.isEmpty()){
					Message message = Message.obtain();
					message.obj = newMessages;
					messageHandler.sendMessage(message);
				}
				refreshView.finishRefreshing();
			}
		}, R.id.refreshableView);

		chatList = (ListView) findViewById(R.id.chat_list);
		adapter = new SMSAdapter(this, messages, contacts);
		chatList.setAdapter(adapter);
		// 移动到底
		chatList.setSelection(adapter.getCount() - 1);

		ImageView leftBtn = (ImageView) findViewById(R.id.img_activity_left);
		leftBtn.setOnClickListener(this);

	}
    /**
     * Prepends an older page at index 0; selecting position 50 keeps the view near the rows seen
     * before, matching the step by which offset grows.
     */
    private Handler messageHandler = new Handler() {
    	@SuppressWarnings("unchecked")
		@Override
    	public void handleMessage(Message msg) {
    		messages.addAll(0, (List<SMS>) msg.obj);
    		adapter.notifyDataSetChanged();
    		chatList.setSelection(50);
    	}
    };
	private void registerSmsReceiver() {
		smsReceiver = new SmsRefreshReceiver();
		// The same action is broadcast by initData and onActivityResult; the receiver is
		// unregistered in onDestroy.
		IntentFilter inFilter = new IntentFilter("com.melbevex.ipioffice.action_show_receiver_sms");
		registerReceiver(smsReceiver, inFilter);
	}

	private class SmsRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			reloadMessages();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sms_send:
			sendInput();
			break;
		case R.id.img_activity_left:
			finish();
			break;
		case R.id.iv_sms_call:
			// addressString is only set for a single recipient.
			CallUtil.call(context, addressString);
			break;
		}
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; initData, initViews and registerSmsReceiver
		// then run in that dependent order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.msg_chat_new_activity);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		initData();
		initViews();
		registerSmsReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After messages is set to null here, a pending reload runnable skips its work.
		unregisterReceiver(smsReceiver);
		smsReceiver = null;
		addresses.clear();
		addresses = null;
		messages.clear();
		messages = null;
		adapter = null;
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No draft and empty input calls createDraft when draftCount is 0; no draft with text
		// saves by thread id; an existing draft with empty input is deleted and then recreated the
		// same way; changed text is saved by the draft's _id.
		SMS draft = smsDao.findDraft(this, threadId);
		String content = inputText.getText().toString().trim();
		if (draft == null){
			if(TextUtils.isEmpty(content)){
				if(smsDao.draftCount(this, threadId) == 0){
					smsDao.createDraft(this, threadId);
				}
			}else{
				smsDao.saveDraft(this, threadId, content);
			}
		}else {
			if (TextUtils.isEmpty(content)) {
				smsDao.deleteDraft(this, threadId);
				if(smsDao.draftCount(this, threadId) == 0){
					smsDao.createDraft(this, threadId);
				}
			} else if (!content.equals(draft.body)){
				smsDao.saveDraft(this, draft._id, content);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}

	private void sendInput() {
		String msg = inputText.getText().toString().trim();
		if (TextUtils.isEmpty(msg)) {
			Toast.makeText(this, "\u8bf7\u8f93\u5165\u6d88\u606f\u5185\u5bb9\uff01", Toast.LENGTH_LONG).show();
		} else {
			sendInputText(msg);
		}
		
	}


	/**
	 * Waits 1000 ms before reloading the first page; the null check covers a destroyed activity,
	 * and stacking from bottom keeps the newest row in view.
	 */
	private void reloadMessages() {
		offset = 0;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (messages != null){ 
					messages.clear();
					messages.addAll(smsDao.loadMessages(SmsActivity.this, threadId, offset));
					adapter.notifyDataSetChanged();
					chatList.setStackFromBottom(true);
				}
			}
		}, 1000);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 with result 100 returns comma-separated names, assigned to contacts by
		// position, followed by a broadcast with sms_add=300 and a reload.
		if (requestCode == 50 && resultCode == 100) {
			personAddress = data.getStringExtra("contactName");
			String[] persons = personAddress.split(",");
			for (int i = 0; i < persons.length; i++) {
				contacts.get(i).person = persons[i];
			}
			phoneView.setText(personAddress);
			Intent refreshIntent = new Intent("com.melbevex.ipioffice.action_show_receiver_sms");
			refreshIntent.putExtra("sms_add", 300);
			sendBroadcast(refreshIntent);
			reloadMessages();
		}
	}
	

	private void loadGroups() {
		// Runs once; keeps groups whose open level is at most the user's view level, e.g. view
		// level 2 keeps open level 1 and drops 3.
		if (groups == null) {
			groups = msgDao.getGroupContacts(selectedKeys);
			for (int i = 0; i < groups.size(); i++) {
				if (app.getViewLev() >= groups.get(i).getOpenLev()) {
					groupsTemp.add(groups.get(i));
				}
			}
			groups.clear();
			groups.addAll(groupsTemp);
		}
	}

	private void addGroupPhones() {
		for (int i = 0; i < groups.size(); i++) {
			// Skips entries whose phone equals the fixed marker string or whose name is null, and
			// adds each remaining phone once.
			if (!"\u65e0\u6743\u9650".equals(groups.get(i).getPhone()) && groups.get(i).getName() != null) {
				if (!addresses.contains(groups.get(i).getPhone())) {
					addresses.add(groups.get(i).getPhone());
					
				}
			}
		}
	}

	
}
