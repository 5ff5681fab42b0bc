/*
 * Shows the phone's contacts as a sorted, letter-indexed list with live search, per-row call, SMS
 * and detail buttons, and a long-press menu for moving, editing, deleting or removing a contact. A
 * top-right menu adds contacts, opens groups, and starts backup or restore. onCreate runs initData
 * before initViews, because the views bind the two contact lists and the application object that
 * initData creates; the full contact read then runs in PersonContactsLoadTask off the UI thread.
 * contacts holds what the list shows and is always refilled in place, while allContacts keeps the
 * full set that search filters. A delete broadcasts a flush action that FlushContactReceiver
 * catches to set groupId and reload; the static isLoading flag stops a full reload from re-reading
 * the store while the background load runs.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import statusbar.StatusBarUtil;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.NewCreatePersonListAdapter;
import com.melbevex.ipioffice.adapter.PerContactsAdapter;
import com.melbevex.ipioffice.backup.ContactBackupTask;
import com.melbevex.ipioffice.backup.ContactRestorer;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.ContactOptionsDialog;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.CallUtil;
import com.melbevex.ipioffice.util.DensityUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SmsThreadUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.WordMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 联系人界面
 */
@SuppressLint({ "ShowToast", "HandlerLeak" })
public class PersonContactActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		ViewSwitcher.ViewFactory, WordMenuView.OnLetterTouchListener {

	

	// 是否正在后台加载联系人
	private static volatile Boolean isLoading = false;

	private TextSwitcher wordSwitcher;

	private WordMenuView wordMenu;

	private FrameLayout letterOverlay;

	private PopupWindow contactMenuPopup;

	private PopupWindow speechPopup;

	private PerContactsAdapter contactsAdapter;

	private ContactOptionsDialog contactOptionsDialog;

	private ConfirmDialog confirmDeleteDialog;

	private NewCreatePersonListAdapter phoneListAdapter;
	// This is the list the adapter was built with. Every reload clears and refills this same
	// instance, and sortContacts reorders it in place.
	private List<PerContact> contacts;

	// Holds the full contact set in store order, unsorted. It is the source for search and for the
	// count shown in the search hint.
	private List<PerContact> allContacts;

	private MediaPlayer player;

	private ListView contactList;

	private View loadingHeader;

	private ImageView speechButton;

	private ImageView volumeIcon;

	private TextView talkTipView;

	private EditText searchEdit;

	private ImageView addButton;

	private ImageView backButton;

	private TextView titleView;

	private View personMenuView;

	private MainApplication app;

	private GestureDetector gestureDetector;

	private FlushContactReceiver flushReceiver;

	// Set on each long press: it is true when the pressed contact's ctype is 3. In that case the
	// Remove option unstars the contact and shows the starred list, instead of taking it out of
	// groupId.
	private boolean kContactMode;

	// Lower bound of the Unicode full-width ASCII forms, U+FF01 to U+FF5E, tested in isWideChar.
	private final int fullWidthStart = 0xFF01;
	
	private final int fullWidthEnd = 0xFF5E;
	// Start of the Unicode Katakana block, U+30A0 to U+30FF, which isWideChar also counts as wide.
	private final int katakanaStart = 0x30A0;
	
	private final int katakanaEnd = 0x30FF;
	// U+3000, the ideographic (full-width) space.
	private final int ideographicSpace = 0x3000; 

	private Context context = this;

	
	// The group currently shown; -1 is the full list. reloadContacts reads -2 from
	// getFrequentContacts and -3 from getStarredContacts. Only FlushContactReceiver changes this
	// value, and it is passed on in the move, edit, delete and detail intents.
	private int groupId = -1;


	// Receives messages from the backup and restore tasks that are given this handler. A positive
	// what is shown as seconds left, so what = 5 displays "还可以说5秒". A what of zero or less closes
	// the speech popup.
	Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what > 0) {
				talkTipView.setText("还可以说" + msg.what + "秒");
			} else {
				if (speechPopup.isShowing()) {
					speechPopup.dismiss();
				}
				// 恢复button 状态
				speechButton.setEnabled(true);
			}
		}

	};

	

	
	/**
	 * 重载联系人列表
	 * @param group_id
	 * @return int 联系人数量
	 */
	private int reloadContacts(int group_id) {
		// Clearing first makes each branch replace the shown list. With -1 the store is re-read
		// only when no background load is running; if -1 arrives during the load, the first test
		// fails and the chain ends in the group branch with id -1. The frequent, starred and group
		// branches leave allContacts unchanged, so search still covers everyone. The returned
		// count is taken after sorting, and FlushContactReceiver puts it in the hint.
		contacts.clear();

		if (group_id == -1 && isLoading == false) {
			allContacts.clear();
			allContacts.addAll(app.getPerDao().getAll());
			contacts.addAll(0, allContacts);
		} else if(group_id==-2){
			contacts.addAll(0, app.getPerDao().getFrequentContacts());
		}else if (group_id==-3){
			contacts.addAll(0, app.getStarredContactDao().getStarredContacts());
		}else{
			contacts.addAll(0, app.getGroupDao().getGroupContacts(group_id));

		}

		sortContacts();
		// Search sets sign to false, and a reload sets it back. The letter index is rebuilt after
		// sortContacts so that letter jumps follow the new order.
		contactsAdapter.sign = true;
		contactsAdapter.reloadAlphaIndex();
		contactsAdapter.notifyDataSetChanged();
		contactsAdapter.setLastVisibitily();
		return contacts.size();
	}
	
	/**
	 * 将联系人删除
	 * @param rawContactId
	 *            the raw contact id to take out of the group
	 */
	private void deleteRawContact(long rawContactId) {
		// Removes the contact from the group on screen, and the caller reloads the list afterwards.
		app.getGroupDao().moveContact(groupId, 0, rawContactId);
	}

	
	/**
	 * 初期化数据
	 */
	private void initData() {
		
		// Must run before initViews, which builds the adapter on contacts and reads allContacts
		// for the hint.
		app = (MainApplication) getApplication();
		allContacts = new ArrayList<PerContact>();
		contacts = new ArrayList<PerContact>();
	}

	// 判断是否是全角字符
	private boolean isWideChar(int c) {
		
		// For example, '（' U+FF08 and katakana 'ア' U+30A2 are wide, while 'A' U+0041 and the
		// ideograph '中' U+4E2D are not. Names starting with Chinese characters therefore sort with
		// the other names.
		if ((c >= fullWidthStart && c <= fullWidthEnd)
		|| (c >= katakanaStart && c <= katakanaEnd)
		|| (c==ideographicSpace)) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * 初期化控件
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {


		RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
		rlLeft.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.img_activity_left);
		backButton.setImageResource(R.drawable.back_selector);
		backButton.setOnClickListener(this);
		RelativeLayout rlRight = (RelativeLayout) findViewById(R.id.rl_right);
		rlRight.setOnClickListener(this);
		addButton = (ImageView) this.findViewById(R.id.img_activity_right);
		addButton.setImageResource(R.drawable.add_selector);
		addButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.tv_activity_title);
		titleView.setText("联系人");
		letterOverlay = (FrameLayout) findViewById(R.id.person_contact_view);
		wordSwitcher = (TextSwitcher) findViewById(R.id.person_contact_word);
		wordMenu = (WordMenuView) findViewById(R.id.v_words);
		wordMenu.setOnTouchingLetterChangedListener(this);
		contactList = (ListView) findViewById(R.id.activity_contact_list);
		loadingHeader = LayoutInflater.from(this).inflate(
				R.layout.loading_header, null);
		// The header is added before setAdapter, which older Android releases require for header
		// views. It stays until onContactsLoaded removes it when the background load ends.
		contactList.addHeaderView(loadingHeader);
		// 语音选择popup
		View speechSerchView = getLayoutInflater().inflate(
				R.layout.speech_serch_popup, null);
		volumeIcon = (ImageView) speechSerchView.findViewById(R.id.iv_volume);
		speechPopup = new PopupWindow(speechSerchView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		talkTipView = (TextView) speechSerchView.findViewById(R.id.tv_talk_tip);
		// contacts is still empty here, so this sort has no effect until the background load fills
		// the list.
		sortContacts();
		gestureDetector = new GestureDetector(context,
				new ContactGestureListener());
		contactList.setOnTouchListener(this);
		contactsAdapter = new PerContactsAdapter(context, getContentResolver(),contacts);
		contactList.setAdapter(contactsAdapter);
		contactList.setDivider(null);
		contactList.setOnItemClickListener(this);
		contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				final PerContact contact = (PerContact) contactsAdapter
						.getItem(position);
				// 类型为2的联系人不提供长按菜单
				if (contact.getCtype() != 2) {
					if (contact.getCtype() == 3) {
						kContactMode = true;
					} else {
						kContactMode = false;
					}
					contactOptionsDialog = new ContactOptionsDialog(context);
					contactOptionsDialog.show();
					contactOptionsDialog
							.setOptionListener(new ContactOptionsDialog.OptionListener() {
								// One Intent is created per listener and shared by onMove and
								// onEdit; setClass picks the target screen on each use.
								Intent intent = new Intent();
								@Override
								public void onMove() {
									contactOptionsDialog.dismiss();									
									intent.setClass(context,
											ShiftContactDialogActivity.class);
									intent.putExtra("raw_contact_id",
											contact.getRawContactId());
									intent.putExtra("group_id", groupId);
									startActivity(intent);
								}

								@Override
								public void onEdit() {
									contactOptionsDialog.dismiss();
									intent.setClass(PersonContactActivity.this,
											CreatePersonContactActivity.class);
									intent.putExtra("edit", true);
									intent.putExtra("group_id", groupId);
									intent.putExtra("contact_id", contact
											.getContact_id());
									intent.putExtra("raw_contact_id", contact.getRawContactId());
									startActivity(intent);
								}

								@Override
								public void onDelete() {
									contactOptionsDialog.dismiss();
									confirmDeleteDialog = new ConfirmDialog(
											context,"确定要删除:" + contact.getContact_name() + "?",
											"确定", "取消");
									confirmDeleteDialog.show();
									confirmDeleteDialog
											.setConfirmListener(new ConfirmDialog.ConfirmListener() {
												@Override
												public void onConfirm() {
													confirmDeleteDialog
															.dismiss();
													// 删除该联系人
													if (app.getPerDao().deleteContact(contact.getContact_id()) > 0) {
														Intent intent = new Intent();
														intent.setAction("com.melbevex.ipioffice.action_action_flush_personcontact");
														intent.putExtra(
																"group_id", groupId);
														sendBroadcast(intent);
														Toast
																.makeText(
																		getApplicationContext(),
																		"删除:"
																				+ contact
																						.getContact_name()
																				+ "成功",
																		Toast.LENGTH_SHORT)
																.show();
													}

												}

												@Override
												public void onCancel() {
													confirmDeleteDialog
															.dismiss();
												}
											});

								}

								@Override
								public void onRemove() {
									contactOptionsDialog.dismiss();
									// Starred entries are unstarred and the starred list (-3) is
									// reloaded. Other contacts leave groupId, and that group is
									// reloaded directly without a broadcast.
									if (kContactMode) {
										app.getStarredContactDao().unstarContact(contact.getRawContactId());
										reloadContacts(-3);
									} else {
										deleteRawContact(contact
												.getRawContactId());
										reloadContacts(groupId);
									}
								}
							});
				}
				// The long press is consumed only when the options dialog was shown.
				return contact.getCtype() != 2;
			}
		});

		searchEdit = (EditText) findViewById(R.id.activiy_contact_search_edit);
		// allContacts is still empty at this point, so the hint first shows 0. onContactsLoaded
		// and FlushContactReceiver later rewrite it with the real count.
		searchEdit.setHint("共有" + allContacts.size() + "位联系人，点此搜索");

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				contactsAdapter.setLastVisibitily();
				// Non-empty text clears sign and filters allContacts through the adapter. Emptied
				// text calls reloadContacts(-1), which returns to the full list even if a group
				// was shown before the search.
				if (s.length() > 0) {
					contactsAdapter.sign=false;
					contactsAdapter.searchContact(allContacts, s.toString());
				} else {
					reloadContacts(-1);
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// 禁用回车键
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Only the Enter key is swallowed. Editor actions that
					// arrive with a null event pass through.
					return true;
				}
				// Returning false leaves every other editor action to the default handling.
				return false;
			}
		});
		// setFactory calls makeView to build the switcher's two text views.
		wordSwitcher.setFactory(this);
		// The menu layout is inflated once here and its rows are wired to onClick. showAddPopup
		// later uses it as the popup content.
		personMenuView = LayoutInflater.from(context).inflate(
				R.layout.popup_person, null);
		RelativeLayout rl_person_add_contact = (RelativeLayout) personMenuView
				.findViewById(R.id.rl_person_add_contact);
		rl_person_add_contact.setOnClickListener(this);
		RelativeLayout rl_person_group = (RelativeLayout) personMenuView
				.findViewById(R.id.rl_person_group);
		rl_person_group.setOnClickListener(this);
		RelativeLayout rl_person_backups = (RelativeLayout) personMenuView
				.findViewById(R.id.rl_person_backups);
		rl_person_backups.setOnClickListener(this);
		RelativeLayout rl_person_regain = (RelativeLayout) personMenuView
				.findViewById(R.id.rl_person_regain);
		rl_person_regain.setOnClickListener(this);
	}

	/**
	 * 注册广播接收器
	 */
	private void registerFlushReceiver() {
		// Listens for the same action string that onDelete broadcasts; onDestroy unregisters this
		// receiver.
		flushReceiver = new FlushContactReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.melbevex.ipioffice.action_action_flush_personcontact");
		registerReceiver(flushReceiver, intentFilter);
	}

	// Splits contacts into two parts: names that are empty or begin with a wide character, and all
	// others. Each part is sorted by PerContact's own ordering, and the first part is placed ahead
	// of the second. For instance, "Bob", "" and "ｘy" end with "" and "ｘy" before "Bob". The
	// result is written back into the same list.
	private void sortContacts() {

		List<PerContact> prefixContacts = new ArrayList<PerContact>();
		List<PerContact> nameContacts = new ArrayList<PerContact>();

		for (PerContact contact : contacts) {
			String firstName = contact.getContact_name();
			if (TextUtils.isEmpty(firstName)) {
				prefixContacts.add(contact);
			} else {

				// The empty check above guarantees the name has at least one character here.
				char[] firstChar = firstName.toCharArray();
				if (isWideChar(firstChar[0])) {
					prefixContacts.add(contact);
				} else {
					nameContacts.add(contact);

				}
			}
		}
		Collections.sort(prefixContacts);
		Collections.sort(nameContacts);

		prefixContacts.addAll(nameContacts);

		contacts.clear();
		contacts.addAll(prefixContacts);
	}

	/**
	 * 显示右上角添加联系人及后续操作menu
	 */
	private void showAddPopup() {

		// The popup is built once on first use and then reused. The BitmapDrawable background is
		// what lets setOutsideTouchable dismiss it on older Android releases.
		if (contactMenuPopup == null) {
			contactMenuPopup = new PopupWindow(context);
			contactMenuPopup.setBackgroundDrawable(new BitmapDrawable());
			contactMenuPopup.setWidth(LayoutParams.WRAP_CONTENT);
			contactMenuPopup.setHeight(LayoutParams.WRAP_CONTENT);
			contactMenuPopup.setOutsideTouchable(true);
			contactMenuPopup.setFocusable(true);
			contactMenuPopup.setContentView(personMenuView);
		}
		// Anchored top-right, 10px from the right edge, just below the title bar. y is 48dp plus
		// the status bar height minus 5, so at density 3.0 with a 72px status bar, y = 144 + 72 −
		// 5 = 211.
		contactMenuPopup.showAtLocation(addButton, Gravity.TOP | Gravity.RIGHT,
				10, DensityUtil.dpToPx(context, 48) + AppHelper.getStatusBarHeight(context) - 5);
	}

	@Override
	public void onLetterSelected(String s) {
		// A letter with no entry in the adapter's index does nothing. Otherwise the list jumps to
		// the stored position and the overlay shows the letter large.
		if (contactsAdapter.alphaIndexer.get(s) != null) {
			int position = contactsAdapter.alphaIndexer.get(s);
			contactList.setSelection(position);
			letterOverlay.setVisibility(View.VISIBLE);
			wordSwitcher.setText(s);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any finger lift anywhere in the window hides the letter overlay that onLetterSelected
		// showed. The event is then passed on unchanged.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			letterOverlay.setVisibility(View.GONE);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public View makeView() {
		// Builds the large, centered white letter shown in the overlay.
		TextView tv = new TextView(this);
		tv.setTextSize(25);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		tv.setTextColor(getResources().getColor(android.R.color.white));
		return tv;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.img_activity_right:
		case R.id.rl_right:
			showAddPopup();
			break;
		case R.id.rl_person_add_contact:
			Intent addPerIntent = new Intent(context,
					CreatePersonContactActivity.class);
			startActivity(addPerIntent);
			// These rows live only inside the popup, so contactMenuPopup already exists when these
			// cases dismiss it.
			contactMenuPopup.dismiss();
			break;
		case R.id.rl_person_group:
			Intent groupIntent = new Intent(context, PersonGroupActivity.class);
			startActivity(groupIntent);
			contactMenuPopup.dismiss();
			break;
		case R.id.rl_person_backups:
			// 备份

			if (-1 == NetworkUtil.getNetworkType(context)) {
				// No network
				DialogUtil.showToast(context, "网络连接失败，请检查网络");
			} else {
				// With a network, the backup task starts with uiHandler for its messages and the
				// menu closes. Without one, a toast shows and the menu stays open.
				new ContactBackupTask.ContactBackupTaskBuilder(context,
						uiHandler).start();
				contactMenuPopup.dismiss();
			}
			break;
		case R.id.rl_person_regain:
			// 恢复
			if (-1 == NetworkUtil.getNetworkType(context)) {
				DialogUtil.showToast(context, "网络连接失败，请检查网络");
			} else {
				// Restore follows the same rule: the backup list is fetched only when a network is
				// present.
				new ContactRestorer.BackupListFetcher(context, uiHandler)
						.start();
				contactMenuPopup.dismiss();
			}
			break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registered here and removed again in onDestroy.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_contact);
		
			/**
			 * 设置状态栏颜色
			 */
			StatusBarUtil.setColor(this,
					ContextCompat.getColor(this, R.color.all_top_bg));
			
		
		initData();
		initViews();
		registerFlushReceiver();
		//联系人非同步初期化
		new PersonContactsLoadTask().execute();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerFlushReceiver in onCreate.
		unregisterReceiver(flushReceiver);
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		

		// If the tapped row is one of the last two visible rows and its expand area is hidden, the
		// list scrolls so the expanded row fits. With first visible 10, last 20 and position 19,
		// temp is 1 and the selection moves to 11; position 20 gives temp 0 and selection 12.
		int lastVisiblePosition = contactList.getLastVisiblePosition();
		
		//判断屏幕底部
		int temp = lastVisiblePosition - position;
			
		if (temp < 2) {
			View item_content = view	.findViewById(R.id.item_expand_layout);
			if (item_content.getVisibility() == View.GONE) {
				contactList
						.setSelection((2 - temp) + contactList.getFirstVisiblePosition());
			}
		}
		
		// ctype and contact_id are read back from text views inside the row, not from the adapter
		// item.
		TextView ctype_txt = (TextView) view.findViewById(R.id.ctype);
		final int ctype = Integer.parseInt(ctype_txt.getText().toString());
		
		contactsAdapter.changeVisibitily(view, position);		
		TextView contactIdTextView = (TextView) view.findViewById(R.id.contact_id);
		
		final  String name=((TextView) view.findViewById(R.id.contact_name)).getText().toString().trim();
		final String phone=((TextView) view.findViewById(R.id.contact_phone)).getText().toString();
		int contactId = Integer.parseInt(contactIdTextView.getText().toString());								
		// Numbers are fetched from the store on every tap, and the listeners below close over
		// them. Rebinding replaces whatever listeners the row kept from an earlier tap.
		final List<String> phones = app.getPerDao().getPhones(contactId);
			
		view.findViewById(R.id.item_btn_call).setOnClickListener(	
				new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// For ctype 1, one stored number is dialed directly, several open
								// a chooser with mode 1, and none or null shows the no-number
								// toast. For ctype 2, the number shown on the row is dialed only
								// if StringUtil accepts it.
								if (ctype == 1) {
									if (phones != null
											&& phones.size() != 0) {
										if (phones.size() == 1) {
											CallUtil.call(context, phones
													.get(0));
										} else {
											phoneListAdapter = new NewCreatePersonListAdapter(
											context, phones);
											DialogUtil
													.showPhoneChooser(
															context,
															null,
															phones,
															1,
															phoneListAdapter);

										}
									} else {
										Toast
												.makeText(
														PersonContactActivity.this,

														R.string.noPhoneNum,
														Toast.LENGTH_SHORT)
												.show();
									}

								}

								if (ctype == 2) {
									if (StringUtil
											.isPhoneNumber(phone)) {
										CallUtil.call(context, phone);
									} else {
										Toast
												.makeText(
														PersonContactActivity.this,
														R.string.noPhoneNum,
														Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						});
						
						view.findViewById(R.id.item_btn_sms).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (ctype == 1) {
											if (phones!=null&&phones.size() != 0) {
												if (phones.size() == 1) {
													// The SMS screen gets the thread id for the number
													// shown on the row. If getThreadId throws
													// IllegalArgumentException, a toast asks about SMS
													// permission. Several numbers open the chooser with
													// mode 2 and the contact name instead.
													try {
													Intent sCall = new Intent(
															PersonContactActivity.this,
															SmsActivity.class);
													sCall.putExtra(
															"thread_id",
															SmsThreadUtil.getThreadId(context, phone));
													sCall.putExtra(
															"address",
															phone);
													sCall.putExtra(
															"person",
															name);
													startActivity(sCall);
													} catch (IllegalArgumentException e) {
														Toast.makeText(	context,	"无法获取短信会话，请检查是否给予短信权限",Toast.LENGTH_SHORT).show();
													}
												} else {
													phoneListAdapter = new NewCreatePersonListAdapter(
													context, phones);
													DialogUtil
															.showPhoneChooser(
																	context,
																	name,
																	phones,
																	2,
																	phoneListAdapter);

												}
											} else {
												Toast
														.makeText(
																PersonContactActivity.this,
																R.string.noPhoneNum,
																Toast.LENGTH_SHORT)
														.show();
											}

										}

										if (ctype == 2) {
											if (StringUtil	.isPhoneNumber(phone)) {		
												try {
										
												Intent intent = new Intent(
														PersonContactActivity.this,
														SmsActivity.class);
												intent.putExtra(
														"thread_id",
														SmsThreadUtil.getThreadId(context, phone));
												intent.putExtra(
														"address",
														phone);
												intent.putExtra(
														"person",
														name);
												startActivity(intent);
												} catch (IllegalArgumentException e) {
													Toast.makeText(	context,	"无法获取短信会话，请检查是否给予短信权限",Toast.LENGTH_SHORT).show();
												}
											} else {
												Toast
														.makeText(
																PersonContactActivity.this,
																R.string.noPhoneNum,
																Toast.LENGTH_SHORT)
														.show();
											}
										}
									}
								});
						view.findViewById(R.id.item_btn_detail)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// The item is read from the list's own adapter at click
										// time. Its ids go to PhoneDetailActivity with src_type 1
										// and isNexus false.
										final PerContact contact = (PerContact) parent
												.getAdapter().getItem(position);

										Intent intent = new Intent();
										
										intent.putExtra("group_id", groupId);
										intent.putExtra("contact_id", contact.getContact_id());
										intent.putExtra("raw_contact_id",contact.getRawContactId());
										intent.putExtra("src_type", 1);
										intent.setClass(context,
												PhoneDetailActivity.class);
										intent.putExtra("isNexus", false);
										startActivity(intent);
									}
								});
			
	}

	@Override
	protected void onPause() {
		if (player != null) {
			player.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Marks this activity as the current one each time it returns to the foreground.
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Redraws the rows once scrolling comes to rest.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			contactsAdapter.notifyDataSetChanged();
		}
	}



	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Every callback of ContactGestureListener returns false, so this never consumes an event
		// and the list keeps its normal scrolling and clicks.
		return gestureDetector.onTouchEvent(event);
	}

	class ContactGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	

	private class PersonContactsLoadTask extends
			AsyncTask<Void, Void, List<PerContact>> {		
		protected List<PerContact> loadAllContacts(Void... params) {
			
			// isLoading stays true under the class lock for the whole store read. Meanwhile,
			// reloadContacts(-1) on the UI thread skips its own full reload.
			synchronized (PersonContactActivity.class) {
				isLoading = true;
			}

			// This is a local list, so the field of the same name is never touched off the UI
			// thread; it is copied in by onContactsLoaded.
			List<PerContact> contacts = app.getPerDao().getAll();

			synchronized (PersonContactActivity.class) {
				isLoading = false;
			}

			return contacts;
		}

		/**
		 * Runs on the UI thread. allContacts keeps the raw result for search, and contacts gets a
		 * sorted copy. The loading header is removed and the letter index rebuilt before the list
		 * refreshes.
		 */
		protected void onContactsLoaded(List<PerContact> result) {
			allContacts.clear();
			allContacts.addAll(result);
			searchEdit.setHint("共有" + allContacts.size() + "位联系人，点此搜索");

			contacts.clear();
			contacts.addAll(result);
			sortContacts();
			contactList.removeHeaderView(loadingHeader);
			contactsAdapter.reloadAlphaIndex();
			contactsAdapter.notifyDataSetChanged();
		}

		@Override
		protected List<PerContact> doInBackground(Void... params) {
			return loadAllContacts(params);
		}

		@Override
		protected void onPostExecute(List<PerContact> result) {
			onContactsLoaded(result);
		}
	}


	private class FlushContactReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is stored in groupId, so later move, edit, delete and detail actions use
			// the group last broadcast. A missing extra gives -1, the full list.
			groupId = intent.getIntExtra("group_id", -1);
			if (groupId == -1) {
				int num = reloadContacts(groupId);
				searchEdit.setHint("共有" + num + "位联系人，点此搜索");
			} else {
				// Clearing the text runs the watcher's empty branch, which reloads all contacts.
				// The group reload comes after it, so the group is what stays on screen, and the
				// hint switches to the generic text.
				searchEdit.setText("");
				reloadContacts(groupId);
				searchEdit.setHint(getString(R.string.searchHint));
			}

		}
	}
}
