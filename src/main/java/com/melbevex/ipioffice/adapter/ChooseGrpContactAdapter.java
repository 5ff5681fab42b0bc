/*
 * Backs a contact-picker list: each GrpContact row is drawn in either a plain layout or a search
 * layout with highlighted matches, and per-row checkbox state sits in mChecked, kept parallel by
 * position to list. Selection is shared through the static maps in GlobalState. getView registers
 * a SelectedContact for every row it draws, and doCheck later toggles that entry, so a row must be
 * drawn before its checkbox is clicked. searchContact filters and ranks contacts and tags each
 * with a match type that getView uses to choose its highlighting. Missing photos are queued for
 * download and cached when they arrive.
 */
package com.melbevex.ipioffice.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.dao.DeptDao;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.sync.ContactPhotoRequest;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.AvatarLoader;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseGrpContactAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<GrpContact> list;
	/**
	 * Holds one flag per row, indexed like list; getView and doCheck read it by position, so it
	 * must have an entry for every position that is shown.
	 */
	public List<Boolean> mChecked;// 获取所有选中状态的list
	private DeptDao dao;
	private int viewLev;
	/**
	 * Ids, as decimal strings, of contacts that start out checked and cannot be toggled; null
	 * means none.
	 */
	private List<String> idList;
	private MainApplication app;
	private ContactPhotoRequest manager;
	private NetTask callback;
	/**
	 * When true, getView uses the search layout with phoneName, namePinyin, callNum and nick;
	 * otherwise it uses name, position and phone.
	 */
	public boolean isSearch;// 是否检索
	public String str;// 检索字符
	/**
	 * Compared with the next query in searchContact to decide whether to narrow the current
	 * results or restart from the full contact list.
	 */
	public String oldSearchStr;// 上次输入的检索字符
	/**
	 * Reused scratch list that getParentDeptId appends to; it must be cleared before each walk or
	 * ancestors from the previous walk remain.
	 */
	private List<Long> parentDeptIdList = new ArrayList<>();
	private long parentId;

	public ChooseGrpContactAdapter(Context context, List<GrpContact> list,
			int viewLev, List<String> idList) {
		this.context = context;
		dao = new DeptDao(context);
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.viewLev = viewLev;
		this.idList = idList;
		app = (MainApplication) context.getApplicationContext();
		manager = new ContactPhotoRequest(app, null);
		callback = new PhotoLoadCallback();
		mChecked = new ArrayList<Boolean>();
		// Every row starts unchecked; checkView or searchContact later overwrite these flags from
		// GlobalState.
		for (int i = 0; i < list.size(); i++) {
			mChecked.add(false);
		}
	}

	/**
	 * A row is checked if its department entry in selectedContacts is checked; otherwise it copies
	 * its member entry's flag when one exists, and rows with neither keep their current flag.
	 */
	public void checkView() {
		for (int i = 0; i < list.size(); i++) {
			long temp_dept_id = list.get(i).getDept_id();
			if (GlobalState.selectedContacts.containsKey(temp_dept_id)
					&& GlobalState.selectedContacts.get(temp_dept_id).isCheck()) {
				mChecked.set(i, true);
			} else {
				long temp_contact_id = list.get(i).get_id();
				if (GlobalState.selectedMembers.containsKey(temp_contact_id)
						&& mChecked.size() > 0) {
					mChecked.set(i, GlobalState.selectedMembers.get(
							temp_contact_id).isCheck());
				}
			}
		}
	}

	/**
	 * Only the row list is replaced; mChecked keeps its old size and contents, and getView reads
	 * it by position.
	 */
	public void setList(List<GrpContact> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * Returns the position, not the contact id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the inflated row and its ViewHolder when convertView is given, so every field below
	 * is set or hidden on each call to clear values left by a previously shown contact.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.choose_grp_contact_item,
					null);
			holder.phoneName = (TextView) convertView
					.findViewById(R.id.personPhoneName);
			holder.namePinyin = (TextView) convertView
					.findViewById(R.id.namePinyin);
			holder.callNum = (TextView) convertView
					.findViewById(R.id.personCallNum);
			holder.nick = (TextView) convertView
					.findViewById(R.id.personNick);
			holder.photo = (RoundedImageView) convertView
					.findViewById(R.id.personPhonePhoto);
			holder.imgName = (TextView) convertView
					.findViewById(R.id.tv_img_name);
			holder.contactId = (TextView) convertView
					.findViewById(R.id.contact_id);
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.chbSelect);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
			holder.position = (TextView) convertView
					.findViewById(R.id.tv_position);
			holder.accountStatus = (TextView) convertView
					.findViewById(R.id.tv_account_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 2.对头像和文本进行显示
		final GrpContact grpContact = list.get(position);
		if (isSearch) {
			// 在检索状态下隐藏按职务显示的项,只显示按检索显示的项
			holder.phoneName.setText(grpContact.getName());
			// A phone number is shown only when the viewer's level is at least the contact's
			// openLev; for example, viewLev 2 and openLev 3 blanks it.
			if (viewLev >= grpContact.getOpenLev()) {
				holder.callNum.setText(grpContact.getPhone());
			} else {
				holder.callNum.setText("");
			}
			holder.namePinyin.setText(grpContact.fullNamePy);
			// The switch runs only for a non-empty query and picks the highlighting from the type
			// that searchContact assigned. In every case the viewer's own contact
			// (MainApplication.contactId) always shows its number, while others show it only when
			// viewLev is at least openLev.
			if (!StringUtil.isEmpty(str)) {
				switch (grpContact.getType()) {
				case 0:// 首字母或name检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(StringUtil.highlight(
							grpContact.firstNamePy, grpContact.fullNamePy,
							str, grpContact.firstNameToNumber,
							grpContact.getType()));
					holder.accountStatus.setVisibility(View.GONE);
					break;
				case 1:// 首字母或name部分检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(StringUtil.highlight(
							grpContact.firstNamePy, grpContact.fullNamePy,
							str, grpContact.firstNameToNumber,
							grpContact.getType()));
					holder.accountStatus.setVisibility(View.GONE);
					break;
				case 2:// 拼音检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(StringUtil.highlight(
							grpContact.fullNamePy, null, str,
							grpContact.fullNameToNumber, grpContact.getType()));
					holder.accountStatus.setVisibility(View.GONE);
					break;
				case 3:// 电话号码检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(grpContact.fullNamePy);
					holder.accountStatus.setVisibility(View.GONE);
					break;
				// Type 4 means the name contains the query, so the name is highlighted here and
				// control falls through into case 5 to set the phone and pinyin as well.
				case 4:// 姓名检索
					holder.phoneName.setText(StringUtil.highlight(grpContact.getName(), null, str, null, 3));
					// 继续按全拼检索显示
				case 5:// 快捷检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					// The query is lowercased before highlighting against the full pinyin, because
					// searchContact matched it case-insensitively.
					holder.namePinyin
							.setText(StringUtil.highlight(grpContact.fullNamePy,
									null, str.toLowerCase(), null, 5));
					holder.accountStatus.setVisibility(View.GONE);
					break;
				case 6:// 首字母姓名检索
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(StringUtil.highlight(grpContact.firstNamePy,
							grpContact.fullNamePy, str.toLowerCase(), null, 6));
					holder.accountStatus.setVisibility(View.GONE);
					break;
				default:
					if (MainApplication.contactId != grpContact.get_id()) {
						if (viewLev >= grpContact.getOpenLev()) {
							holder.callNum.setText(StringUtil
									.highlight(grpContact.getPhone(), null, str,
											null, 3));
							holder.callNum.setVisibility(View.VISIBLE);
						} else {
							holder.callNum.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.callNum.setText(StringUtil.highlight(
								grpContact.getPhone(), null, str, null, 3));
						holder.callNum.setVisibility(View.VISIBLE);
					}
					holder.namePinyin.setText(grpContact.fullNamePy);
					holder.accountStatus.setVisibility(View.GONE);
					break;
				}
			}
			holder.nick.setText(grpContact.getPosition());
			holder.phoneName.setVisibility(View.VISIBLE);
			holder.namePinyin.setVisibility(View.VISIBLE);
			holder.nick.setVisibility(View.VISIBLE);
			holder.name.setVisibility(View.GONE);
			holder.phone.setVisibility(View.GONE);
			holder.position.setVisibility(View.GONE);
		} else {
			holder.phoneName.setVisibility(View.GONE);
			holder.callNum.setVisibility(View.GONE);
			holder.namePinyin.setVisibility(View.GONE);
			holder.nick.setVisibility(View.GONE);
			holder.name.setVisibility(View.VISIBLE);
			holder.position.setVisibility(View.VISIBLE);
			holder.name.setText(grpContact.getName());
			holder.position.setText(grpContact.getPosition());
			if (viewLev >= grpContact.getOpenLev()) {
				holder.phone.setVisibility(View.VISIBLE);
				holder.phone.setText(grpContact.getPhone());
			} else {
				holder.phone.setVisibility(View.GONE);
			}
			holder.accountStatus.setVisibility(View.GONE);
		}
		holder.contactId.setText(String.valueOf(grpContact.get_id()));
		// 3.获取头像
		AvatarLoader.loadAvatar(app, grpContact.get_id(), grpContact.getPhone(),
				holder.photo, holder.imgName, grpContact.getName(), 45);
		if (grpContact.getSync_photo() != DefaultResources.kindFirst) {
			getPhoto(grpContact.get_id());
		}
		// A fresh SelectedContact is built on every draw and stored below, replacing any earlier
		// entry for this id, so its check state must be carried over from the existing maps.
		final SelectedContact selectedContact = new SelectedContact();
		// 4.查询缓存数据，是否已经选择,设置选择头像
		selectedContact.selected_contact_id = grpContact.get_id();
		selectedContact.setSelected_contact_name(grpContact.getName());
		// With photoFlag 0 the head is a default image picked from the phone number; otherwise it
		// is read from the application's memory cache by contact id.
		if (grpContact.getPhotoFlag() == 0) {
			selectedContact.selected_head = AvatarUtil.getDefaultHead(context,
					AvatarUtil.getDefaultHeadIndex(grpContact.getPhone()));
		} else {
			selectedContact.selected_head = app.getBitmapFromMemCache(grpContact
					.get_id());
		}
		selectedContact.selected_phone = grpContact.getPhone();
		selectedContact.selected_position = grpContact.getPosition();
		selectedContact.dept_id = grpContact.getDept_id();
		if (StringUtil.isNotEmpty(grpContact.getDeptName())) { // 如果该数据有部门信息
			selectedContact.setSelected_dept_name(grpContact.getDeptName());
		}
		// 判断该联系人所属部门是否是选中状态，如果是则该联系人为选中状态
		if (GlobalState.selectedContacts.containsKey(grpContact.getDept_id())) {
			selectedContact.setCheck(GlobalState.selectedContacts.get(
					grpContact.getDept_id()).isCheck());
		}
		if (GlobalState.selectedMembers.containsKey(grpContact.get_id())) {
			selectedContact
					.setCheck(GlobalState.selectedMembers
							.get(selectedContact.selected_contact_id)
							.isCheck());
		}
		// This put is what lets doCheck call selectedMembers.get(id) without a null check for any
		// row that has been drawn.
		GlobalState.selectedMembers.put(selectedContact.selected_contact_id, selectedContact);
		// 5.复选框可点击状态
		if (MainApplication.contactId != grpContact.get_id()) {
			if (grpContact.getOpenLev() > viewLev) {
				holder.checkBox.setEnabled(false);
				holder.checkBox.setButtonDrawable(R.drawable.no_view_checkbox);
			} else if(grpContact.getOpenAccount() == 3){
				holder.checkBox.setEnabled(false);
				holder.checkBox.setButtonDrawable(R.drawable.no_view_checkbox);
			} else {
				holder.checkBox.setEnabled(true);
				holder.checkBox.setButtonDrawable(R.drawable.checkbox);
			}
		} else {
			holder.checkBox.setEnabled(true);
			holder.checkBox.setButtonDrawable(R.drawable.checkbox);
		}

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCheck(grpContact, position);
			}
		});
		// 6.复选框状态
		if (mChecked.size() > 0) {
			holder.checkBox.setChecked(mChecked.get(position));
		}
		// 7.复选框选中状态(初始化)
		if (idList != null) {
			for (int i = 0; i < idList.size(); i++) {
				if (Long.parseLong(idList.get(i)) == grpContact.get_id()) {
					holder.checkBox.setChecked(true);
					holder.checkBox.setEnabled(false);
					break;
				}
			}
		}
		return convertView;
	}

	/**
	 * 选中与取消点击事件
	 */
	public void doCheck(GrpContact grpContact, int position) {
		// Toggles the row in mChecked and in its selectedMembers entry, adjusts
		// GlobalState.selectedCount by one, and broadcasts the new count. Rows blocked by level or
		// by openAccount 3 only show a toast and change nothing.
		if (MainApplication.contactId != grpContact.get_id()
				&& grpContact.getOpenLev() > viewLev) {
			Toast.makeText(context, "您无权限操作！", Toast.LENGTH_SHORT).show();
		} else if(grpContact.getOpenAccount() == 3){
			Toast.makeText(context, "不能给未开户的联系人发消息", Toast.LENGTH_SHORT).show();
		} else {
			if (!mChecked.get(position)) {
				mChecked.set(position, true);
				GlobalState.selectedMembers.get(grpContact.get_id())
						.setCheck(true);
				// After checking a member, its department may now be fully selected, which
				// checkDept tests and propagates upward.
				checkDept(grpContact.getDept_id());
				// GlobalState.selectedCount is used as the running selection count and is broadcast below.
				++GlobalState.selectedCount;
			} else {
				mChecked.set(position, false);
				GlobalState.selectedMembers.get(grpContact.get_id()).setCheck(
						false);
				// 子部门设为未选中
				if (GlobalState.selectedContacts.containsKey(grpContact.getDept_id())) {
					if (GlobalState.selectedContacts.get(grpContact
							.getDept_id()).isCheck()) {
						GlobalState.selectedContacts.get(grpContact.getDept_id()).setCheck(false);
					}
				}
				// 父部门设为未选中
				parentDeptIdList.clear();
				if (grpContact.getDept_id() != 1 && grpContact.getDept_id() != -1) {
					for (long deptId : getParentDeptId(grpContact.getDept_id())) {
						if (GlobalState.selectedContacts.containsKey(deptId)) {
							if (GlobalState.selectedContacts.get(deptId).isCheck()) {
								GlobalState.selectedContacts.get(deptId).setCheck(false);
							}
						}
					}
				}
				--GlobalState.selectedCount;
			}
			// 发送广播
			sendBroadcast(GlobalState.selectedCount);
		}
	}

	/**
	 * 当点击取消时，取消子部门选中状态
	 */
	private void cancelCheckDept(long deptId) {
		// Collects entries whose selected_dept_id equals deptId, unchecks each, then repeats on
		// that entry's parentId, walking up until no entry matches.
		Map<Long, SelectedContact> map = new HashMap<Long, SelectedContact>();
		for (long memberId : GlobalState.selectedContacts.keySet()) {
			if (GlobalState.selectedContacts.get(memberId).selected_dept_id == deptId) {
				map.put(GlobalState.selectedContacts.get(memberId).selected_dept_id, GlobalState.selectedContacts.get(memberId));
			}
		}
		if (!map.isEmpty()) {
			for (long deptId2 : map.keySet()) {
				GlobalState.selectedContacts.get(deptId2).setCheck(false);
				cancelCheckDept(GlobalState.selectedContacts.get(deptId2).parentId);
			}
		}
	}

	/**
	 * 得到该部门下的父部门list
	 */
	private List<Long> getParentDeptId(long deptId) {
		// Walks up through dao.getParentId, appending each parent to the shared parentDeptIdList
		// until a parent id of 1 is reached; 1 itself is never added. The parentId field is
		// overwritten at each step, and the same list object is returned.
		parentId = dao.getParentId(deptId);
		if (parentId == 1) {
			return parentDeptIdList;
		} else {
			parentDeptIdList.add(parentId);
			getParentDeptId(parentId);
		}
		return parentDeptIdList;
	}

	/**
	 * 当点击选中时，递归判断各级父部门是否满足全员选中，如果已满足，则设父部门为全员选中状态
	 */
	private void checkDept(long deptId) {
		// A department becomes fully checked only when every member registered under it in
		// selectedMembers is checked and their count equals the department's selected_size. The
		// first unchecked member returns at once. For example, with selected_size 3 but only two
		// drawn and checked members, the map size 2 does not match and nothing changes.
		Map<Long, SelectedContact> map = new HashMap<Long, SelectedContact>();
		for (long memberId : GlobalState.selectedMembers.keySet()) {
			if (GlobalState.selectedMembers.get(memberId).dept_id == deptId) {
				if (GlobalState.selectedMembers.get(memberId).isCheck()) {
					map.put(GlobalState.selectedMembers.get(memberId).selected_contact_id,
							GlobalState.selectedMembers.get(memberId));
				} else {
					return;
				}
			}
		}
		if (GlobalState.selectedContacts.containsKey(deptId)) {
			// Members not yet drawn are absent from selectedMembers, so the count check guards
			// against declaring a department complete from only the visible rows.
			if (GlobalState.selectedContacts.get(deptId).selected_size == map.size()) {
				GlobalState.selectedContacts.get(deptId).setCheck(true);
				dgForCheck(deptId);
			}
		}
	}

	/**
	 * 子部门全部选中时设该部门为选中，并向上级部门递归
	 */
	private void dgForCheck(long deptId) {
		// Marks deptId checked when every selectedContacts entry whose parentId is deptId is
		// checked; with no children it counts as checked. It then repeats for deptId's parent as
		// long as deptId is a key in selectedContacts.
		List<SelectedContact> list = new ArrayList<SelectedContact>();
		for (long contactId : GlobalState.selectedContacts.keySet()) {
			if (GlobalState.selectedContacts.get(contactId).parentId == deptId) {
				list.add(GlobalState.selectedContacts.get(contactId));
			}
		}
		boolean isCheck = true;
		for (int i = 0; i < list.size(); i++) {
			if (!list.get(i).isCheck()) {
				isCheck = false;
				break;
			}
		}
		if (isCheck) {
			if (GlobalState.selectedContacts.containsKey(deptId)) {
				GlobalState.selectedContacts.get(deptId).setCheck(true);
			}
		}
		// Recursion ends at the first department id that has no entry in selectedContacts.
		if (GlobalState.selectedContacts.containsKey(deptId)) {
			dgForCheck(GlobalState.selectedContacts.get(deptId).parentId);
		}
	}

	/**
	 * Queues the download on the shared ContactPhotoRequest with the adapter's single callback,
	 * which finds the row by the id passed back as its parameter.
	 */
	private void getPhoto(long contactId) {
		manager.queuePhotoDownload(contactId, callback);
	}

	/**
	 * Acts only when getResult() is 1. It finds the contact in the current list by id, marks its
	 * photo as synced with photoFlag 1, and stores the decoded bitmap in AvatarCache under the id
	 * string.
	 */
	class PhotoLoadCallback extends NetTask {
		@Override
		public void run() {
			if (getResult() == 1) {
				byte[] bytes = (byte[]) getData();
				long contactId = (Long) getParam();
				// If the list was replaced by a search before the reply arrived and the contact is
				// no longer in it, the bytes are dropped.
				for (int i = 0; i < list.size(); i++) {
					GrpContact contact = list.get(i);
					if (contact.get_id() == contactId) {
						contact.setSync_photo(DefaultResources.kindFirst);
						contact.setPhotoFlag(1);
						AvatarCache.getInstance().put(String.valueOf(contact.get_id()),
								BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
						// Redraws only when the download queue is empty, so a burst of photos
						// triggers one refresh rather than one per photo.
						if (ContactPhotoRequest.isPhotoQueueEmpty()) {
							notifyDataSetChanged();
						}
						break;
					}
				}
			}
		}
	}

	// 快捷检索
	public void searchContact(List<GrpContact> allContacts,
			String searchPhoneNumber) {
		// The query becomes str for getView's highlighting, and a candidate set is chosen: the
		// current results if the query extends the previous one, otherwise allContacts. For
		// example, "zh" then "zha" narrows the previous hits, while "zh" then "x" starts over.
		this.str = searchPhoneNumber;
		List<GrpContact> tempList = new ArrayList<GrpContact>();
		Log.i("log", this.oldSearchStr + "*****+" + this.list.size() + "+****"
				+ this.str);
		if (StringUtil.isEmpty(this.oldSearchStr)) {// 第一次检索
			this.oldSearchStr = str;
			tempList = allContacts;
		} else {
			if (StringUtil.isNotEmpty(oldSearchStr) && StringUtil.isNotEmpty(str)
					&& str.startsWith(oldSearchStr)) {// 非第一次检索
				this.oldSearchStr = str;
				// The current rows are copied into tempList because list is cleared below before
				// the candidates are scanned.
				tempList.addAll(list);
			} else {
				this.oldSearchStr = str;
				tempList = allContacts;
			}
		}
		int size = tempList.size();
		Log.i("log", "*********" + size);
		list.clear();
		mChecked.clear();
		for (int i = 0; i < size; ++i) {
			final GrpContact grpContact = tempList.get(i);
			// 精确匹配全拼
			if (grpContact.fullNamePy != null && grpContact.fullNamePy.trim().equalsIgnoreCase(str.trim())) {
				grpContact.setType(5);
				list.add(0, grpContact);
			} else if ((grpContact.getName().equals(str))
					|| (grpContact.getName().contains(str))) {
				grpContact.setType(4); // 姓名
				list.add(grpContact);
				// 电话号码
			} else if ((grpContact.getPhone().contains(str))
					&& (viewLev >= grpContact.getOpenLev())) {
				grpContact.setType(3);
				list.add(grpContact);
				// 首字母姓名检索
			} else if ((grpContact.firstNamePy.contains(str.toUpperCase()))) {
				grpContact.setType(6);
				list.add(grpContact);
				// 快捷输入,全拼检索
			} else if (grpContact.fullNamePy != null && (grpContact.fullNamePy.toUpperCase().contains(str
					.toUpperCase()))) {// 全拼
				grpContact.setType(5);
				list.add(grpContact);
				// 首字母检索onlyFirstName
			} else if (grpContact.firstNameToNumber.equals(str)) {
				grpContact.setType(0);
				list.add(grpContact);
				// 首字母检索onlyFirstName,部分相同字符渲染
			} else if (grpContact.firstNameToNumber.contains(str)) {
				grpContact.setType(1);
				list.add(grpContact);
				// 数字检索
			} else if (grpContact.fullNameToNumber != null && grpContact.fullNameToNumber.contains(str)) {
				for (char num : grpContact.fullNameToNumber.toCharArray()) {
					if (num == str.toCharArray()[0]) {
						grpContact.setType(2);
						grpContact.matchIndex = grpContact.fullNameToNumber
								.indexOf(str);
					}
				}
				list.add(grpContact);
			}
		}
		// mChecked is rebuilt from GlobalState.selectedGroups to match the new list one-to-one,
		// defaulting to false for ids with no entry.
		for (GrpContact grpContact : list) {
			if (GlobalState.selectedGroups.get(grpContact.get_id()) == null) {
				mChecked.add(false);
			} else {
				mChecked.add(GlobalState.selectedGroups
						.get(grpContact.get_id()).isCheck());
			}
		}

		notifyDataSetChanged();
	}


	/**
	 * 发送广播-传递选中联系人数目
	 */
	private void sendBroadcast(int count) {
		// Any receiver registered for this action gets the running selection total in the "count"
		// extra.
		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_count_selected");
		intent.putExtra("count", count);
		context.sendBroadcast(intent);
	}

	/**
	 * 内部类，用于优化性能
	 */
	public class ViewHolder {
		/**
		 * Caches the row's child views once per inflated row so getView avoids repeated
		 * findViewById calls; the search-layout views and the plain-layout views (name, phone,
		 * position) are shown alternately.
		 */
		TextView phoneName;
		TextView namePinyin;
		TextView callNum;
		TextView nick;
		TextView imgName;
		TextView contactId;
		TextView alpha;
		RoundedImageView photo;
		TextView name;
		TextView phone;
		TextView position;
		CheckBox checkBox;
		TextView accountStatus;
	}

}
