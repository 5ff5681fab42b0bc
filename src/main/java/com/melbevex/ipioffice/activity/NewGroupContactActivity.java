/*
 * Browses a department tree one level at a time: the department list shows the children of the
 * current department, and when it has none the contact list shows that department's contacts
 * instead. deptPath is a breadcrumb stack shared by the department click listener, the back key,
 * the title back button and the three-slot top bar, and its last entry is always currentDept. A
 * contact row click checks permission, expands the row, may fetch extended info on a worker
 * thread, and rebinds the row's call, SMS, message and detail buttons. Update broadcasts reload
 * whichever list is visible. onCreate must run initData, then initViews, then loadDepts, because
 * each step reads state the one before it sets.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.sync.InnerTimeoutHandler;
import com.melbevex.ipioffice.sync.ContactExtLoader;
import com.melbevex.ipioffice.adapter.GroupDeptAdapter;
import com.melbevex.ipioffice.adapter.GrpContactAdapter;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import statusbar.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class NewGroupContactActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Reassigned each time a chooser for several numbers opens, so it only ever holds the adapter
	 * of the latest chooser.
	 */
	private NewCreatePersonListAdapter personListAdapter;
	private MainApplication app;
	/**
	 * Alias for this, used inside the anonymous listeners, where this would mean the listener.
	 */
	private Context context = this;
	/**
	 * Backing list of deptAdapter; loadDepts refills this same instance in place, so the adapter
	 * sees the new rows after notifyDataSetChanged.
	 */
	private List<Department> deptItems = new ArrayList<Department>();
	/**
	 * Backing list of contactAdapter, refilled in place by showContacts from the application's
	 * contact map.
	 */
	private List<GrpContact> contactItems = new ArrayList<GrpContact>();
	
	private ListView deptListView;
	private ListView contactListView;
	private UpdateBroadcastReceiver updateReceiver;
	/**
	 * Breadcrumb from the root at index 0 to the current department at the end; for entType 1,
	 * index 0 is a synthetic entry with id -2.
	 */
	private List<Department> deptPath;
	private Department currentDept;
	private DeptDao deptLoader;
	private GrpContactAdapter contactAdapter;
	private LinearLayout topDeptLayout;
	private GroupDeptAdapter deptAdapter;
	
	private TextView deptNameView1;
	private TextView deptNameView2;
	private TextView deptNameView3;
	private TextView titleView;
	/**
	 * Read from the "type" extra with default 0; any value other than 1 or 2 skips every branch
	 * that depends on it, such as the row expand call and the is_partner_contact extra.
	 */
	private int entType;//类型：1 自己企业，2 合作伙伴
	private SharedPreferences prefs;
	private String entName;
	/**
	 * Copied once from the static MainApplication.contactId; it lets the user open their own row
	 * whatever its level, and blocks sending a message to themselves.
	 */
	private long myContactId;
	
	/**
	 * Descends one level: pushes the tapped department, makes it current, updates title and top
	 * bar, then loads its children, which may switch the screen to the contact list.
	 */
	private AdapterView.OnItemClickListener deptClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes deptItems directly, which holds because deptAdapter is built over
			// this same list.
			Department dept = deptItems.get(position);
			
			deptPath.add(dept);
			currentDept = dept;
			titleView.setText(currentDept.getDeptName());
			refreshTopBar();
			loadDepts();
		}
	};
	
	/**
	 * Must run before initViews, which reads currentDept for the title and deptPath for the top
	 * bar.
	 */
	private void initData() {
		app = (MainApplication) getApplication();
		deptLoader = new DeptDao(context);
		deptPath = new ArrayList<Department>();
		myContactId = MainApplication.contactId;
		Intent intent = getIntent();
		//类型：1 自己企业，2 合作伙伴
		entType = intent.getIntExtra("type", 0);
		// No null check here; later calls to get_id and getDeptName expect the "dept" extra to be
		// present.
		currentDept = (Department) intent.getSerializableExtra("dept");
		// For the own enterprise, a synthetic root named from shortEntName, falling back to
		// entName, is put first. Its id of -2 makes the back handlers finish instead of navigating
		// to it. Example: type 1 with dept Sales gives deptPath [enterprise, Sales], and the top
		// bar shows both.
		if (entType == 1) {
			prefs = getSharedPreferences("config", MODE_PRIVATE);		
			entName = prefs.getString("shortEntName", "");
			if (StringUtil.isEmpty(entName)) {
				entName = prefs.getString("entName", "");
			}
			Department d = new Department();
			d.setDeptName(entName);
			d.set_id(-2l);
			deptPath.add(d);
		}
		deptPath.add(currentDept);
	}
	
	/**
	 * Listeners on the row's buttons are set again on every tap, so they capture the ids and
	 * contact of the row tapped last.
	 */
	private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, int position,long id) {
			final int openLev = contactItems.get(position).getOpenLev();
			final int openAccount = contactItems.get(position).getOpenAccount();
			// Allowed when the row is the user's own contact or the app view level is at least the
			// row's openLev. Example: view level 2 and openLev 3 on someone else's row shows the
			// toast, and nothing expands.
			if(myContactId != contactItems.get(position).get_id()&&app.getViewLev()<openLev){
				Toast.makeText(context, "您无权限操作", Toast.LENGTH_SHORT).show();
			}else{
				// count is how many rows are visible below the tapped one. Example: last visible 9
				// and tapped 8 give count 1, so if the expand area is hidden the list scrolls down
				// 2 - 1 = 1 row and the opened panel stays on screen.
				int count = contactListView.getLastVisiblePosition() - position;
				if (count < 2 && view.findViewById(R.id.item_expand_layout).getVisibility() == View.GONE) {
					contactListView.setSelection(2 - count + contactListView.getFirstVisiblePosition());
				}
				// The partner flag passed to the adapter is false for the own enterprise and true
				// for partners.
				if (entType == 1) {
					boolean isPartnerFlg = false;
					contactAdapter.changeVisibitily(view, position, isPartnerFlg);
				} else if (entType == 2) {
					contactAdapter.changeVisibitily(view, position, true);
				}
				
				// The ids come from hidden TextViews in the row; Long.parseLong throws
				// NumberFormatException if their text is not numeric.
				final TextView contactIdView = (TextView) view.findViewById(R.id.contact_id);
				final TextView deptIdView = (TextView) view.findViewById(R.id.dept_id);
				final String callNum = ((TextView) view.findViewById(R.id.personCallNum)).getText().toString();
				final String personName = ((TextView) view.findViewById(R.id.personPhoneName)).getText().toString();
				final long contactId = Long.parseLong(contactIdView.getText().toString());
				final long deptId = Long.parseLong(deptIdView.getText().toString());	
							
				// A null result picks the fallback branch in each button below, which uses the
				// phones from getPerDao instead of the group contact.
				final GrpContact contact = app.getGrpContactDao().getContact(contactId, deptId);
				
				// getNetworkType returning -1 skips the background fetch; the buttons are still
				// bound.
				if(-1 != NetworkUtil.getNetworkType(context)) {//可用	

					// Fetches only for a known contact whose sync status differs from kindFirst.
					// The request runs on a new thread so the UI thread does not block on the
					// network.
					if (contact != null && 
						contact.getSync_status() != DefaultResources.kindFirst) {
												
						new Thread(new Runnable() {
							@Override
							public void run() {								
								// ContactSyncTask is the completion task; when its result is 1 it
								// loads the extended info.
								ExtInfoRequest request = new ExtInfoRequest(app, new ContactSyncTask(contactId, deptId));
								boolean isOk = request.request(null);
								
								if (isOk) {
									// Once the request is accepted, the timeout handler's task
									// only logs error code 100 and shows nothing to the user.
									InnerTimeoutHandler.init(app, new NetTask() {
										@Override
										public void run() {
											int timeout = getErrorCode();
											//只针对连接超时提示									
											if (timeout == 100) {										
												Log.i("FINISHED", "连接服务器超时，扩展信息获取失败");
											} 										
										}
									});
								} 
							}
						}).start();							
					} 
				}
				
				// Phones of the adapter item from the per-contact DAO; they are used only when
				// contact is null.
				final GrpContact item = (GrpContact) parent.getAdapter().getItem(position);
				final List<String> list = app.getPerDao().getPhones(item.get_id());
				// Call button with no group contact: no numbers shows a toast, one number dials
				// it, and more than one opens the chooser in mode 1.
				view.findViewById(R.id.item_btn_call).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(contact == null) {							
							if (list == null || list.size() == 0) {
								Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
							} else {
								if (list.size() == 1) {
									CallUtil.call(context, list.get(0));
								} else {
									personListAdapter = new NewCreatePersonListAdapter(context, list);
									DialogUtil.showPhoneChooser(context, null, list, 1, personListAdapter);
								}
							}
						}	else {
							// A phone field equal to the no-permission marker text, compared
							// case-insensitively, blocks the call.
							if ("无权限".equalsIgnoreCase(contact.getPhone())) {
								Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
								return;
							}							
							// Sets the app-wide enterprise type before dialing; for values other
							// than 1 or 2 the previous value stays.
							if (entType == 1) {
								app.setEntType(1);
							} else if (entType == 2) {
								app.setEntType(2);
							}
							
							// Null phones fall back to the single phone field, and one phone dials
							// directly. Any other size, including an empty list, opens the group
							// chooser, which receives the contact itself.
							List<String> phones = app.getGrpContactDao().getPhones(contactId, deptId);
							if (phones == null) {
								if (StringUtil.isEmpty(contact.getPhone())) {
									Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
								} else {
									//记录拨打电话时对应的联系人和部门ID
									PhoneCallReceiver.pendingContactId = contact.get_id();
									// These static fields are set just before CallUtil.call so
									// PhoneCallReceiver can match the outgoing call to this
									// contact and department.
									PhoneCallReceiver.pendingDeptId = contact.getDept_id();
									CallUtil.call(context, contact.getPhone());

								}
							} else if(phones.size() == 1 ) {
								PhoneCallReceiver.pendingContactId = contact.get_id();
								PhoneCallReceiver.pendingDeptId = contact.getDept_id();
								CallUtil.call(context, phones.get(0));
							} else {
								personListAdapter = new NewCreatePersonListAdapter(context, phones);
								DialogUtil.showGroupPhoneChooser(context, phones, 1, contact, personListAdapter);
							}
						}
					}
				});
				// SMS button with no group contact and one number uses callNum and personName read
				// from the row's views, not the list entry; more numbers open the chooser in mode
				// 2.
				view.findViewById(R.id.item_btn_sms).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (contact == null) {
							if (list == null || list.size() == 0) {
								Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
							} else {
								if (list.size() == 1) {
									// getThreadId may throw IllegalArgumentException; it is caught
									// and shows a toast about SMS permission.
									try {
										Intent intent = new Intent(context, SmsActivity.class);
										intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, callNum));
										intent.putExtra("address", callNum);
										intent.putExtra("person", personName);
										startActivity(intent);
									} catch (IllegalArgumentException e) {
										Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
									}
								} else {
									personListAdapter = new NewCreatePersonListAdapter(context, list);
									DialogUtil.showPhoneChooser(context, personName, list, 2, personListAdapter);									
								}
							}
						} else {
						
							if ("无权限".equalsIgnoreCase(contact.getPhone())) {
								Toast.makeText(context, R.string.no_permission_oper, Toast.LENGTH_SHORT).show();
								return;
							}
							
							// For a known contact, SMS uses the extended-info phones rather than
							// the DAO phones, and falls back to getPhone when the extended info is
							// null or empty.
							if (contact.getContactExt() == null || contact.getContactExt().getPhones().size() == 0) {
								if (StringUtil.isEmpty(contact.getPhone())) {
									Toast.makeText(context, R.string.noPhoneNum, Toast.LENGTH_SHORT).show();
								} else {
									try {
										Intent intent = new Intent(NewGroupContactActivity.this, SmsActivity.class);
										intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, contact.getPhone()));
										intent.putExtra("address", contact.getPhone());
										intent.putExtra("person", contact.getName());
										startActivity(intent);
									} catch (IllegalArgumentException e) {
										Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								List<String> phones = contact.getContactExt().getPhones();
								if (phones.size() == 1) {
									try {
										Intent intent = new Intent(NewGroupContactActivity.this, SmsActivity.class);
										intent.putExtra("thread_id", SmsThreadUtil.getThreadId(context, phones.get(0)));
										intent.putExtra("address", phones.get(0));
										intent.putExtra("person", contact.getName());
										startActivity(intent);
									} catch (IllegalArgumentException e) {
										Toast.makeText(context, "无法获取短信会话，请检查是否给予短信权限", Toast.LENGTH_SHORT).show();
									}
								} else {
									personListAdapter = new NewCreatePersonListAdapter(context, phones);
									DialogUtil.showPhoneChooser(context, contact.getName(), phones, 2, personListAdapter);
								}
							}
						}
					}
				});
				// Message button: with the safety check off, sending to oneself is refused, and
				// otherwise the chat opens with a one-entry SelectedContact list.
				view.findViewById(R.id.item_btn_commit).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the safety check on, NexusActivity is opened with request code 110
                        // and starts the chat once the gesture passes.
                        if (AppConfig.safetyEnabled) {
                            Intent in = new Intent(NewGroupContactActivity.this, NexusActivity.class);
                            in.putExtra("safety_sign", 110);
                            in.putExtra("contact_id", contactId);
                            startActivityForResult(in, 110);
                        }else{
							if(contactId == myContactId){
								Toast.makeText(context, "暂不支持向自己发送消息", Toast.LENGTH_SHORT).show();
							}else{
								List<SelectedContact> selectedList = new ArrayList<SelectedContact>();
								SelectedContact selected = new SelectedContact();
								selected.selected_contact_id = contactId;
								selectedList.add(selected);
								Intent intent = new Intent(context, MsgChatActivity.class);
								// The cast to ArrayList holds because selectedList was created as
								// an ArrayList.
								intent.putParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS, (ArrayList<SelectedContact>) selectedList);
								startActivity(intent);
							}
                        }
                    }
                });
				// Without a group contact, the detail screen opens with the adapter item's raw
				// contact id; otherwise it opens with the group contact and department ids.
				view.findViewById(R.id.item_btn_detail).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(contact == null){
							GrpContact gpContact =(GrpContact) parent.getAdapter().getItem(position);
							openContactDetail(gpContact.getRawContactId(), gpContact.get_id(),gpContact.getOpenAccount());
						}else{
							openPhoneDetail(contactId, deptId, openAccount);
						}
					}
				});
			}
		}
	};
	/**
	 * Opens the detail screen with src_type 2. The group contact id goes under raw_contact_id, and
	 * the partner flag is set only for entType 1 or 2.
	 */
	private void openPhoneDetail(long contactId, long deptId, int openAccount) {
		Intent intent =new Intent();
		intent.putExtra("raw_contact_id", contactId);
		intent.putExtra("dept_id", deptId);
		intent.putExtra("account_status", openAccount);
		intent.putExtra("src_type", 2);
		if (entType == 1) {
			intent.putExtra("is_partner_contact", false);
		} else if (entType == 2) {
			intent.putExtra("is_partner_contact", true);
		}
		intent.setClass(context, PhoneDetailActivity.class);
		startActivity(intent);	
	}
	/**
	 * Opens the detail screen with src_type 1, passing both the raw and the contact id, and
	 * isNexus false.
	 */
	private void openContactDetail(long rawContactId, long contactId, int openAccount) {
		Intent intent =new Intent();
		intent.putExtra("contact_id", contactId);
		intent.putExtra("raw_contact_id", rawContactId);
		intent.putExtra("account_status", openAccount);
		intent.putExtra("src_type", 1);
		intent.setClass(context, PhoneDetailActivity.class);
		intent.putExtra("isNexus", false);
		startActivity(intent);	
		
	}

	/**
	 * Adapters wrap the shared lists, and the contact adapter also gets the view level for row
	 * permission display. deptNameView3 gets no listener because it labels the current department.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_activity_title);
		titleView.setText(currentDept.getDeptName());
		ImageView titleImg = (ImageView) findViewById(R.id.img_activity_left);
		titleImg.setImageResource(R.drawable.back_selector);
		titleImg.setOnClickListener(this);
		RelativeLayout titleLeftLayout = (RelativeLayout) findViewById(R.id.rl_left);
		titleLeftLayout.setOnClickListener(this);
		
		deptAdapter = new GroupDeptAdapter(context, deptItems, 2);
		deptListView = (ListView) findViewById(R.id.group_dept_list);
		deptListView.setOnItemClickListener(deptClickListener);
		deptListView.setAdapter(deptAdapter);
		
		contactAdapter = new GrpContactAdapter(context, contactItems, app.getViewLev());
		contactListView = (ListView) findViewById(R.id.group_contact_list);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(contactClickListener);
		
		topDeptLayout = (LinearLayout) findViewById(R.id.ll_top_dept_name);
		
		deptNameView1 = (TextView) findViewById(R.id.tv_dept_name1);
		deptNameView1.setOnClickListener(this);

		deptNameView2 = (TextView) findViewById(R.id.tv_dept_name2);
		deptNameView2.setOnClickListener(this);
		
		deptNameView3 = (TextView) findViewById(R.id.tv_dept_name3);
		
		ImageView rightImg = (ImageView) findViewById(R.id.img_activity_right);
		rightImg.setImageResource(R.drawable.img_msg_search);
		rightImg.setOnClickListener(this);
		
		RelativeLayout rightLayout = (RelativeLayout) findViewById(R.id.rl_right);
		rightLayout.setOnClickListener(this);
		
		refreshTopBar();
		
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private void registerUpdateReceiver() {
		updateReceiver = new UpdateBroadcastReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.melbevex.ipioffice.action_update_all_contact");
	    filter.addAction("com.melbevex.ipioffice.action_update_all_dept");
	    registerReceiver(updateReceiver, filter);
	}
	
	/**
	 * Only one list is visible after this call: the contact list when there are no child
	 * departments, otherwise the department list.
	 */
	private void loadDepts() {
		List<Department> list = deptLoader.getChildDepts(currentDept.get_id());
        deptItems.clear();
        deptItems.addAll(list);
        if (deptItems == null || deptItems.isEmpty()) {
        	showContacts();
        } else {
        	showDepts();
        }
	}
	
	private void showDepts() {
		contactListView.setVisibility(View.GONE);
		deptListView.setVisibility(View.VISIBLE);
		deptAdapter.notifyDataSetChanged();
	}
	
	private void showContacts() {
		deptListView.setVisibility(View.GONE);
		contactListView.setVisibility(View.VISIBLE);
		contactItems.clear();
		// Contacts come from the application's map keyed by department id; a missing key leaves
		// the list empty.
		List<GrpContact> list = app.getDeptContactMap().get(currentDept.get_id());
		if (list != null) {
			contactItems.addAll(list);
		}
		// Resets the adapter's lastPosition to -1 before refreshing.
		contactAdapter.lastPosition = -1;
		contactAdapter.notifyDataSetChanged();
	}
    /**
     * Shows at most the last three path entries. Example: for [A, B, C, D], slot 1 is B, slot 2 is
     * C and slot 3 is D. With two entries slot 3 is invisible and slot 2, the current department,
     * is not clickable; with one or none the bar is hidden.
     */
    private void refreshTopBar() {
		int size = deptPath.size();
		if (size <= 1) {
			topDeptLayout.setVisibility(View.GONE);
		} else if (size == 2) {
			topDeptLayout.setVisibility(View.VISIBLE);
			deptNameView3.setVisibility(View.INVISIBLE);
			deptNameView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_r, 0);
			deptNameView1.setText(deptPath.get(0).getDeptName());
			deptNameView1.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameView2.setText(deptPath.get(1).getDeptName());
			deptNameView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			deptNameView2.setTextColor(getResources().getColor(R.color.black));
			deptNameView2.setClickable(false);
		} else if(size >= 3) {
			topDeptLayout.setVisibility(View.VISIBLE);
			deptNameView3.setVisibility(View.VISIBLE);
			deptNameView1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_r, 0);
			deptNameView1.setText(deptPath.get(size - 3).getDeptName());
			deptNameView1.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_r, 0);
			deptNameView2.setText(deptPath.get(size - 2).getDeptName());
			deptNameView2.setTextColor(getResources().getColor(R.color.all_top_bg));
			deptNameView2.setClickable(true);
			deptNameView3.setText(deptPath.get(size - 1).getDeptName());
		}
	}
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			// The parent is the second-to-last entry. If it is the synthetic root, the screen
			// finishes without popping; otherwise one level is popped. This matches onKeyDown.
			if (deptPath.size() > 1) {
				currentDept = deptPath.get(deptPath.size() - 2);
				if (currentDept.get_id() == -2l) {
					finish();
				} else {
					deptPath.remove(deptPath.size() - 1);
					loadDepts();
					refreshTopBar();
					titleView.setText(currentDept.getDeptName());
				}
			} else {
				finish();
			}
			break;
		case R.id.img_activity_right:
		case R.id.rl_right:
			Intent searchIntent=new Intent();
			searchIntent.putExtra("type", entType);
			searchIntent.setClass(context, ContactSearchActivity.class);
			startActivity(searchIntent);
			break;
		// Jumps to the department shown in slot 1, popping one entry when the path has two and two
		// entries when it has three or more. Landing on id -2 or 10000 finishes the screen.
		case R.id.tv_dept_name1:
			if (deptPath.size() == 2) {
				currentDept = deptPath.get(0);
				deptPath.remove(deptPath.size() - 1);
			} else if (deptPath.size() >= 3) {
				currentDept = deptPath.get(deptPath.size() - 3);
				deptPath.remove(deptPath.size() - 1);
				deptPath.remove(deptPath.size() - 1);
			}
			if (currentDept.get_id() == -2l || currentDept.get_id() == 10000l) {
				finish();
			} else {
				loadDepts();
				refreshTopBar();
				titleView.setText(currentDept.getDeptName());		
			}
			break;
		case R.id.tv_dept_name2:
			// Slot 2 is clickable only when the path has three or more entries; it then pops one
			// entry, and the same list is reloaded.
			if (deptPath.size() >= 3) {
				currentDept = deptPath.get(deptPath.size() - 2);
				deptPath.remove(deptPath.size() - 1);
			}
			loadDepts();
			refreshTopBar();
			titleView.setText(currentDept.getDeptName());
			break;

		default:
			break;
		}
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_group_contact_activity);
        ActivityStack.getInstance().addActivity(this);   
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));           
		// Order matters: initData sets currentDept and deptPath, initViews builds the adapters,
		// and loadDepts uses both.
		initData();
		initViews();
		registerUpdateReceiver();
		loadDepts();
		 
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receiver added in onCreate, since each register needs a matching
		// unregister.
		unregisterReceiver(updateReceiver);
		ActivityStack.getInstance().removeActivity(this);
	}
	
	
	/**
	 * Reloads only the visible list; the hidden one is reloaded by the next navigation.
	 */
	class UpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melbevex.ipioffice.action_update_all_dept")) {
				if (deptListView.getVisibility() == View.VISIBLE) {
					loadDepts();
				}
			} else if (action.equals("com.melbevex.ipioffice.action_update_all_contact")) {				
				if (contactListView.getVisibility() == View.VISIBLE) {
					showContacts();
				}
			} 
		}
	}  
	
	

	/**
	 * Holds the ids the request was for; when the result is 1 it starts ContactExtLoader for that
	 * contact and department.
	 */
	class ContactSyncTask extends NetTask {
		private long contactId;
		private long deptId;
		public ContactSyncTask(long contactId, long deptId) {
			 this.contactId = contactId;
			 this.deptId = deptId;
		}
		@Override
		public void run() {
			int finish = getResult();			
			if (finish == 1) {	
				new ContactExtLoader(app, new SyncCompleteCallback()).load(contactId, deptId);
			}
		} 
	}

	/**
	 * Checks for progress 100 and result 1; neither outcome changes the screen.
	 */
	class SyncCompleteCallback extends NetTask {
		@Override
		public void run() {
			boolean finished = getProgress() == 100;
			int status = getResult();
			
			if (finished && status == 1) {//完成								
			}			
		}
	} 
	
	/**
	 * The back key is handled as one step back along deptPath and is consumed by returning true.
	 * Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Same logic as the title back button in onClick.
		if (deptPath.size() > 1) {
			currentDept = deptPath.get(deptPath.size() - 2);
			if (currentDept.get_id() == -2l) {
				finish();
			} else {
				deptPath.remove(deptPath.size() - 1);
				loadDepts();
				refreshTopBar();
				titleView.setText(currentDept.getDeptName());
			}
		} else {
			finish();
		}					
		
		return true;				
	}
	@Override
	public void onResume() {    
		super.onResume();
		// Runs on every return to the foreground, so ActivityStack's current context follows the
		// visible screen.
		ActivityStack.getInstance().setCurrentContext(this);
	    
	}
	
	
}
