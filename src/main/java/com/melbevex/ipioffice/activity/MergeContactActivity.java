/*
 * Finds personal contacts whose trimmed names match and lists them; a row shows a checkbox only
 * when its name differs from the previous row. findDuplicates runs once in onCreate, before
 * initViews. It fills repeatedContacts, which feeds the adapter, and groupedContacts, keyed by the
 * list position of each group's first row. It also fills state, holding checkbox flags under the
 * same keys, all initially true. The right title button drops unchecked groups, and a background
 * thread folds each group into its first member, deletes the others and saves. mainHandler then
 * broadcasts a refresh, closes the loading dialog and finishes.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.PerContactDao;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.model.Phone;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AvatarUtil;
import statusbar.StatusBarUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MergeContactActivity extends Activity implements View.OnClickListener {
	private List<PerContact> contacts;
	private List<PerContact> repeatedContacts;
	private MainApplication app;
	private PerContactDao perDao;

	private CheckBox allCheckBox;
	private ListView listView;
	/**
	 * Key is the adapter position of a group's first row; value is every contact of that name,
	 * first row included.
	 */
	private SparseArray<List<PerContact>> groupedContacts;
	Handler mainHandler;
	private LoadingDialog dlg;
	private final int mergeDoneWhat = 100;// 任务完成
	// 用于显示联系人头像
	private SparseArray<ImageView> faceViews = new SparseArray<ImageView>();
	// 记录每个联系人的checkBox选择状态
	private SparseBooleanArray state;
	private Context context;
	private LinearLayout noRepeatLayout;
	private PhotoHandler mHandler = new PhotoHandler();
	/**
	 * Sent unchanged to the detail screen and in the refresh broadcast; the shown code never
	 * reassigns it.
	 */
	private int group_id = -1;

	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return repeatedContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return repeatedContacts.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getBaseContext(),
						R.layout.list_item_merge_contact, null);

				holder.nameText = (TextView) convertView
						.findViewById(R.id.name_txt);
				holder.phoneText = (TextView) convertView
						.findViewById(R.id.phone_num_txt);
				holder.faceImage = (ImageView) convertView
						.findViewById(R.id.face_img);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.merge_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PerContact perContact = repeatedContacts.get(position);
			// The checkbox is hidden on a row whose trimmed name equals the previous row's, so
			// only a group's first row can be toggled.
			if (position != 0
					&& perContact.getContact_name().trim().equals(
							repeatedContacts.get(position - 1)
									.getContact_name().trim())) {
				holder.checkBox.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
			}

			holder.nameText.setText(perContact.getContact_name());
			holder.phoneText.setText(perContact.getContact_phone());
			loadContactPhoto(holder.faceImage, perContact);
			final ViewHolder holderInfo = holder;
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After storing this group's flag, "select all" is checked only if every
					// stored flag is true; unchecking any group always clears it.
					state.put(position, holderInfo.checkBox.isChecked());
					if (holderInfo.checkBox.isChecked()) {
						int count = state.size();
						boolean flag = true;
						for (int i = 0; i < count; i++) {
							if (state.valueAt(i) == false) {
								flag = false;
								break;
							}
						}
						if (flag == true)
							allCheckBox.setChecked(true);
						else
							allCheckBox.setChecked(false);
					} else {
						allCheckBox.setChecked(false);
					}
				}
			});
			// A listener is reattached on each bind because recycled views carry the previous
			// position; the checked state is reapplied from state, defaulting to true.
			holder.checkBox.setChecked(state.get(position, true));
			return convertView;
		}

		class ViewHolder {
			TextView nameText;
			TextView phoneText;
			ImageView faceImage;
			CheckBox checkBox;
		}
	};

	/**
	 * Posting first and then sending a message puts the lookup on the main thread after the
	 * current binding pass; arg1 carries the id used to find the waiting view.
	 */
	private void requestPhoto(final int contactId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Message mg = mHandler.obtainMessage();
				mg.arg1 = contactId;
				mHandler.sendMessage(mg);
			}
		});
	}

	class PhotoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only ids still registered in faceViews are handled, so an id whose photo was already
			// applied is skipped.
			ImageView v = faceViews.get(msg.arg1);
			if (v != null) {
				Uri contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.valueOf(msg.arg1));
				InputStream photo_stream = ContactsContract.Contacts
						.openContactPhotoInputStream(
								context.getContentResolver(), contactUri);
				if (photo_stream != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = false;
					// The decoder rounds the sample size down to a power of two, so 10 acts as 8
					// and a 640-pixel-wide photo decodes about 80 pixels wide.
					opts.inSampleSize = 10;
					Bitmap photo = BitmapFactory.decodeStream(photo_stream,
							null, opts);
					try {
						photo_stream.close();
					} catch (IOException e) {
					}
					if (v != null) {
						v.setImageBitmap(photo);
						faceViews.remove(msg.arg1);
					}
					// 给联系人信息对象赋值图片
					if (repeatedContacts.size() > 0) {
						for (PerContact l : repeatedContacts) {
							if (l.getPhoto_contact_id() == msg.arg1) {
								l.setContact_photo(photo);
								break;
							}
						}
					}
				}

			}
		}
	};

	/**
	 * With a positive photo id the photo is decoded synchronously at full size; otherwise a
	 * default avatar chosen from the phone number is shown and an asynchronous lookup is queued.
	 */
	private void loadContactPhoto(ImageView v, PerContact per) {
		InputStream stream = null;
		if (per.getPhoto_contact_id() > 0) {
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					per.getContact_id());
			stream = ContactsContract.Contacts
					.openContactPhotoInputStream(
							context.getContentResolver(), contactUri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			try {
				Bitmap photo = BitmapFactory.decodeStream(stream, null, opts);
				v.setImageBitmap(photo);
			} catch (OutOfMemoryError oom) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			v.setImageResource(AvatarUtil.getDefaultAvatar(per.getContact_phone()));
			faceViews.put(per.getPhoto_contact_id(), v);
			requestPhoto((int) per.getContact_id());
		}
	}

	/**
	 * Each phone of anotherContact is appended to mergedContact unless its number matches one
	 * already there. A phone that is null or has a null number is also skipped, as long as
	 * mergedContact already has at least one phone. Emails, addresses, birthdays, remarks and IMs
	 * are appended without any duplicate check.
	 */
	private void mergeContact(Contact mergedContact, Contact anotherContact) {
		List<Phone> mergedPhoneNumList = mergedContact.getPhones();
		List<Phone> anotherPhoneNumList = anotherContact.getPhones();
		for (int i = 0; i < anotherPhoneNumList.size(); i++) {
			boolean isFind = true;
			for (int j = 0; j < mergedPhoneNumList.size(); j++) {
				if (anotherPhoneNumList.get(i) == null) {
					isFind = false;
					break;
				}
				if (anotherPhoneNumList.get(i).getNumber() == null) {
					isFind = false;
					break;
				}
				String anotherPhoneNumTemp = null;
				String mergeNamePhoneNumTemp = anotherPhoneNumList.get(i)
						.getNumber();
				// A leading "+86" is stripped and the rest trimmed on both sides before comparing,
				// so "+86 13800000000" matches "13800000000".
				if (mergeNamePhoneNumTemp.startsWith("+86")) {
					anotherPhoneNumTemp = mergeNamePhoneNumTemp.substring(3)
							.trim();
				} else {
					anotherPhoneNumTemp = mergeNamePhoneNumTemp;
				}

				String mergedPhoneNumTemp = null;
				if (mergedPhoneNumList.get(j) != null
						&& mergedPhoneNumList.get(j).getNumber() != null) {
					mergeNamePhoneNumTemp = mergedPhoneNumList.get(j)
							.getNumber();
					if (mergeNamePhoneNumTemp.startsWith("+86")) {
						mergedPhoneNumTemp = mergeNamePhoneNumTemp.substring(3)
								.trim();
					} else {
						mergedPhoneNumTemp = mergeNamePhoneNumTemp;
					}
				}

				if (anotherPhoneNumTemp.equals(mergedPhoneNumTemp)) {
					isFind = false;
					break;
				}
			}
			if (isFind) {
				Phone tempPhone = anotherPhoneNumList.get(i);
				tempPhone.setType(0);
				// The merged list grows inside the loop, so later phones of anotherContact are
				// also checked against phones just added from it.
				mergedPhoneNumList.add(tempPhone);
			}
		}
		mergedContact.setPhones(mergedPhoneNumList);
		mergedContact.getEmails().addAll(anotherContact.getEmails());
		mergedContact.getAddresses().addAll(anotherContact.getAddresses());
		mergedContact.getBirthday().addAll(anotherContact.getBirthday());
		mergedContact.getRemarks().addAll(anotherContact.getRemarks());
		mergedContact.getIms().addAll(anotherContact.getIms());
	}

	/**
	 * Returns true as soon as any group flag is set; an empty state returns false.
	 */
	private boolean hasChecked(SparseBooleanArray state) {
		boolean hasChecked = false;
		for (int i = 0; i < state.size(); i++) {
			if (state.valueAt(i)) {
				hasChecked = true;
				break;
			}
		}
		return hasChecked;
	}

	private void findDuplicates() {
		// First pass: any pair with equal trimmed names adds both contacts to repeatedContacts
		// once each, preserving first-seen order.
		contacts = perDao.getAll();
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			for (int j = i + 1; j < size; j++) {
				PerContact firstPerContact = contacts.get(i);
				PerContact lastPerContact = contacts.get(j);
				if (firstPerContact != null
						&& firstPerContact.getContact_name() != null
						&& !firstPerContact.getContact_name().equals("")) {
					if (lastPerContact.getContact_name() != null
							&& firstPerContact.getContact_name().trim()
							.equals(lastPerContact.getContact_name().trim())) {
						if (!repeatedContacts.contains(firstPerContact)) {
							repeatedContacts.add(firstPerContact);
						}
						if (!repeatedContacts.contains(lastPerContact)) {
							repeatedContacts.add(lastPerContact);
						}
					}
				}
			}
		}

		// 进一步把属于不同组的重复元素分组
		int index = 0;
		for (int i = 0; i < repeatedContacts.size(); i++) {
			List<PerContact> repeateds = new ArrayList<PerContact>();
			for (int j = i + 1; j < repeatedContacts.size(); j++) {
				PerContact firstPerContact = repeatedContacts.get(i);
				PerContact lastPerContact = repeatedContacts.get(j);
				if ((firstPerContact.getContact_name().trim()).equals(lastPerContact
						.getContact_name().trim())) {
					if (!repeateds.contains(firstPerContact)) {
						repeateds.add(firstPerContact);
					}
					if (!repeateds.contains(lastPerContact)) {
						repeateds.add(lastPerContact);
					}
				}
				// index moves only when a row's name differs from the previous row's, so it marks
				// the first row of each run of equal names.
				if (i == 0
						|| !firstPerContact.getContact_name().trim().equals(
								repeatedContacts.get(i - 1).getContact_name().trim())) {
					index = i;
				}
			}
			// Only a run's first row stores its group. For example, rows [Ann, Ann, Bob, Bob, Bob]
			// give keys 0 → two Anns and 2 → three Bobs, with state {0: true, 2: true}.
			if (index == i) {
				groupedContacts.put(index, repeateds);
				state.put(index, true);
			}
		}
	}

	private void initViews() {
		ImageView imgLeft = (ImageView) findViewById(R.id.img_activity_left);
		imgLeft.setImageResource(R.drawable.back_selector);

		imgLeft.setOnClickListener(this);// 返回键的监听事件
		RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
		rlLeft.setOnClickListener(this);// 返回键的监听事件

		TextView tvTitle = (TextView) findViewById(R.id.tv_activity_title);
		tvTitle.setText(getString(R.string.merge_contact));

		TextView tvRight = (TextView) findViewById(R.id.tv_activity_right);
		tvRight.setText(getString(R.string.merge_start));
		tvRight.setOnClickListener(this);

		allCheckBox = (CheckBox) findViewById(R.id.cb_all_checked);
		allCheckBox.setOnClickListener(this);
		allCheckBox.setChecked(true);
		noRepeatLayout = (LinearLayout) findViewById(R.id.no_repeat_contact);
		listView = (ListView) findViewById(R.id.merge_contact_lstView);

		// With no duplicate groups the empty-state layout shows and the merge button stops
		// responding to taps.
		if (groupedContacts == null || groupedContacts.size() == 0) {
			noRepeatLayout.setVisibility(View.VISIBLE);
			tvRight.setClickable(false);
		} else {
			noRepeatLayout.setVisibility(View.GONE);
			tvRight.setClickable(true);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PerContact perContact = repeatedContacts.get(position);
				Intent intent = new Intent();
				intent.putExtra("group_id", group_id);
				intent.putExtra("contact_id", perContact.getContact_id());
				intent.putExtra("raw_contact_id",
						perContact.getRawContactId());
				intent.putExtra("src_type", 1);
				intent.putExtra("showEditButton", 0);
				intent.putExtra("isNexus", false);
				intent.setClass(context, PhoneDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			finish();
			break;
		case R.id.tv_activity_right: {
			if (!hasChecked(state)) {
				Toast.makeText(context, "请选择联系人！", Toast.LENGTH_LONG).show();
			} else {
				int size = state.size();
				for (int i = 0; i < size; i++) {
					// Groups the user unchecked are removed before the merge, so only checked
					// groups are processed.
					if (!state.get(state.keyAt(i), true)) {
						groupedContacts.remove(state.keyAt(i));
					}
				}
				dlg = new LoadingDialog(context, "合并中,请勿进行其他操作！", false);
				dlg.show();
				// The background thread works on a clone, so it does not iterate the activity's
				// own SparseArray.
				final SparseArray<List<PerContact>> groups = groupedContacts.clone();
				new Thread() {
					@Override
					public void run() {
						int size = groups.size();
						for (int i = 0; i < size; i++) {
							List<PerContact> perContacts = groups
									.valueAt(i);
							// Each group's first contact is kept: every other member is merged
							// into it and deleted by contact id, and the combined contact is saved
							// once per group.
							PerContact perContact = perContacts.get(0);
							Contact contact = perDao.getContactByRawId(perContact
									.getRawContactId());
							for (int j = 0; j < perContacts.size(); j++) {
								if (j == 0) {
									continue;
								}
								perContact = perContacts.get(j);
								Contact another = perDao.getContactByRawId(perContact
										.getRawContactId());
								mergeContact(contact, another);
								perDao.deleteContact(perContacts.get(j)
										.getContact_id());
							}
							perDao.save(contact, true);
						}
						// Database work runs off the main thread; the message returns completion
						// to the main-thread handler, which owns the UI updates.
						mainHandler.sendEmptyMessage(mergeDoneWhat);
					}
				}.start();
			}
			break;
		}
		case R.id.cb_all_checked: {
			// "Select all" sets every group's flag to match its own checked state, and the list is
			// then redrawn so each row's checkbox follows.
			if (allCheckBox.isChecked()) {
				int size = state.size();
				for (int i = 0; i < size; i++) {
					int position = state.keyAt(i);
					state.put(position, true);
				}
			} else {
				int size = state.size();
				for (int i = 0; i < size; i++) {
					int position = state.keyAt(i);
					state.put(position, false);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.merge_contact_main);
		StatusBarUtil.setColor(this,
				ContextCompat.getColor(this, R.color.all_top_bg));
		app = (MainApplication) getApplication();
		perDao = app.getPerDao();
		context = this;
		groupedContacts = new SparseArray<List<PerContact>>();
		repeatedContacts = new ArrayList<PerContact>();
		state = new SparseBooleanArray();
		mainHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case mergeDoneWhat: {

					// The broadcast carries group_id, and it is sent before finishing so the
					// contact list screen refreshes with the merged data.
					Intent intent = new Intent(
							"com.melbevex.ipioffice.action_action_flush_personcontact");
					intent.putExtra("group_id", group_id);
					context.sendBroadcast(intent);
					dlg.dismiss();
					Toast.makeText(context, "合并成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				}

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		// findDuplicates must run before initViews, which reads groupedContacts to choose the
		// empty state and attaches the adapter over repeatedContacts.
		findDuplicates();
		initViews();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		if (contacts != null) {
			contacts.clear();
			contacts = null;
		}
		if (repeatedContacts != null) {
			repeatedContacts.clear();
			repeatedContacts = null;
		}
		if (groupedContacts != null) {
			groupedContacts.clear();
			groupedContacts = null;
		}
		if (state != null) {
			state.clear();
			state = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The loading dialog is dismissed whenever the activity pauses, so it is not left attached
		// to a window that is going away.
		if (dlg != null)
			dlg.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}

}
