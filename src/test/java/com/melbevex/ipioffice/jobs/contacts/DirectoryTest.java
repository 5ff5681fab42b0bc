/*
 * Works through the enterprise directory on the third tab. It covers department drill-down, a
 * contact row's call, SMS, chat and detail buttons, and search by name, pinyin, initials and
 * number. It also covers a chat that must first pass the gesture lock, and the details screen with
 * saving to the phone's contacts and sending a card. Rows are tapped through ContactsTestBase.tap.
 * tapContact also waits until the contact's extended info is stored, because the row's actions
 * need it. started returns the next intent a screen queued; those activities are never run.
 */
package com.melbevex.ipioffice.jobs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.ContactSearchActivity;
import com.melbevex.ipioffice.activity.DeptOrContactActivity;
import com.melbevex.ipioffice.activity.GroupMainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.NewGroupContactActivity;
import com.melbevex.ipioffice.activity.NexusActivity;
import com.melbevex.ipioffice.activity.PhoneDetailActivity;
import com.melbevex.ipioffice.activity.SmsActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.jobs.me.GestureLockTest;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.PerContact;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.receiver.PhoneCallReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** the enterprise directory, its search, a contact's details */
public class DirectoryTest extends ContactsTestBase {

	/**
	 * The running application is reached statically, so helpers without a screen can use its
	 * stores.
	 */
	private static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	/** taps a contact of a department screen and waits until its extended info is loaded */
	private static View tapContact(ListView contacts, int position, final long contactId, final long deptId) throws Exception {
		View row = tap(contacts, position);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tap starts a fetch of the contact's extended info. The stored record, keyed
				// by contact id and department id, reaches sync_status kindFirst once that info is
				// in.
				return app().getGrpContactDao().getContact(contactId, deptId).getSync_status() == DefaultResources.kindFirst;
			}
		});
		return row;
	}

	@Test
	public void browseTheDirectoryAndActOnAContact() throws Exception {
		// Index 2 is the directory tab; tab signs in before switching.
		GroupMainActivity group = (GroupMainActivity) tab(2);
		ListView depts = (ListView) group.findViewById(R.id.group_dept_list);
		assertEquals(3, depts.getCount()); // 研发部, 市场部, 总经办
		assertEquals("研发部", ((Department) depts.getItemAtPosition(0)).getDeptName());
		// The first department opens its own screen, whose sub-department list reuses the same
		// list id.
		tap(depts, 0);
		DeptOrContactActivity dept = next(group, DeptOrContactActivity.class);
		ListView children = (ListView) dept.findViewById(R.id.group_dept_list);
		assertEquals("测试组", ((Department) children.getItemAtPosition(0)).getDeptName());
		// Tapping the sub-department fills the contact list on the same screen, here with one
		// contact.
		tap(children, 0);
		ListView contacts = (ListView) dept.findViewById(R.id.group_contact_list);
		assertEquals(1, contacts.getCount());
		// Contact 1003 sits in department 4.
		View row = tapContact(contacts, 0, 1003, 4); // 王芳

		row.findViewById(R.id.item_btn_call).performClick();
		Intent call = started(dept);
		// The call button dials directly with ACTION_CALL and also stores 1003 in
		// PhoneCallReceiver.pendingContactId.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000003", call.getDataString());
		assertEquals(1003, PhoneCallReceiver.pendingContactId);
		row.findViewById(R.id.item_btn_sms).performClick();
		Intent sms = started(dept);
		assertEquals(SmsActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals("13800000003", sms.getStringExtra("address"));
		row.findViewById(R.id.item_btn_commit).performClick();
		Intent chat = started(dept);
		assertEquals(MsgChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chosen contacts travel as a parcelable list under SELECTED_CONTACTS, and the first
		// is 1003.
		assertEquals(1003, ((SelectedContact) chat.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS).get(0)).selected_contact_id);
		row.findViewById(R.id.item_btn_detail).performClick();
		// The id travels as the raw_contact_id long extra; the 0 default would show up if it were
		// missing.
		assertEquals(1003, next(dept, PhoneDetailActivity.class).getIntent().getLongExtra("raw_contact_id", 0));

		group.findViewById(R.id.rl_addr_book).performClick();
		// rl_addr_book opens NewGroupContactActivity with type 2; an absent extra would read 0.
		assertEquals(2, next(group, NewGroupContactActivity.class).getIntent().getIntExtra("type", 0));
	}

	@Test
	public void searchByNamePinyinOrNumber() throws Exception {
		GroupMainActivity group = (GroupMainActivity) tab(2);
		group.findViewById(R.id.rl_search).performClick();
		ContactSearchActivity search = next(group, ContactSearchActivity.class);
		EditText input = (EditText) search.findViewById(R.id.et_msg_search_content);
		ListView results = (ListView) search.findViewById(R.id.lv_msg_search_list);
		// Each pair is a query and its single expected hit: a surname character, full pinyin,
		// pinyin initials and a phone number.
		String[][] cases = { { "李", "李娜" }, { "wangfang", "王芳" }, { "ly", "刘洋" }, { "13800000003", "王芳" } };
		for (String[] c : cases) {
			// Results follow setText without any wait, so the count is read at once.
			input.setText(c[0]);
			assertEquals(c[0], 1, results.getCount());
			assertEquals(c[1], ((GrpContact) results.getItemAtPosition(0)).getName());
		}
		// A character no contact has empties the list.
		input.setText("赵");
		assertEquals(0, results.getCount());
	}

	@Test
	public void messageFromTheSearchAfterTheGestureCheck() throws Exception {
		GroupMainActivity group = (GroupMainActivity) tab(2);
		GesturePwdDao gestures = new GesturePwdDao(group);
		// A gesture record is created for the signed-in contact and set to the pattern 1-2-3-6.
		// With safetyEnabled on, the chat button goes through NexusActivity first.
		gestures.insertDefaultRecord(MainApplication.contactId);
		gestures.setGesturePwd("1236", MainApplication.contactId);
		AppConfig.safetyEnabled = true;
		group.findViewById(R.id.rl_search).performClick();
		ContactSearchActivity search = next(group, ContactSearchActivity.class);
		((EditText) search.findViewById(R.id.et_msg_search_content)).setText("wangfang");
		tap((ListView) search.findViewById(R.id.lv_msg_search_list), 0).findViewById(R.id.item_btn_commit).performClick();
		NexusActivity nexus = next(search, NexusActivity.class);
		// Drawing the same four points passes the check, and NexusActivity then starts the chat it
		// held back.
		GestureLockTest.draw(nexus, 1, 2, 3, 6);
		Intent chat = started(nexus);
		assertEquals(MsgChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1003, ((SelectedContact) chat.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS).get(0)).selected_contact_id);
	}

	@Test
	public void contactDetails() throws Exception {
		GroupMainActivity group = (GroupMainActivity) tab(2);
		// The second top-level department holds contact 1002 in department 3.
		tap((ListView) group.findViewById(R.id.group_dept_list), 1);
		DeptOrContactActivity dept = next(group, DeptOrContactActivity.class);
		tapContact((ListView) dept.findViewById(R.id.group_contact_list), 0, 1002, 3) // 李娜
				.findViewById(R.id.item_btn_detail).performClick();
		PhoneDetailActivity detail = next(dept, PhoneDetailActivity.class);
		assertEquals("李娜", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("市场部", ((TextView) detail.findViewById(R.id.tv_dept)).getText().toString());
		assertEquals("经理", ((TextView) detail.findViewById(R.id.tv_position)).getText().toString());

		// Each row of the details screen starts its own intent: dialling, SMS and chat.
		detail.findViewById(R.id.layout_phone).performClick();
		assertEquals("tel:13800000002", started(detail).getDataString());
		detail.findViewById(R.id.layout_sms).performClick();
		assertEquals("13800000002", started(detail).getStringExtra("address"));
		detail.findViewById(R.id.layout_msg).performClick();
		assertEquals(MsgChatActivity.class.getName(), started(detail).getComponent().getClassName());
		detail.findViewById(R.id.iv_photo).performClick();
		// With no photo stored, tapping the avatar only shows a toast.
		assertEquals("暂无头像", ShadowToast.getTextOfLatestToast());

		// 存到手机通讯录：手机号和扩展信息中的短号
		detail.findViewById(R.id.rl_right).performClick();
		// The menu's middle entry saves to the phone's contacts. The saved contact is then found
		// by the short number 6002 from the extended info, and the mobile number comes first among
		// its phones.
		detail.findViewById(R.id.tv_center).performClick();
		PerContact saved = app().getPerDao().getPerContactByNumber("6002");
		assertEquals("李娜", saved.getContact_name());
		assertEquals(Arrays.asList("13800000002", "6002"), app().getPerDao().getPhones(saved.getContact_id()));
		// 名片以短信发出
		detail.findViewById(R.id.rl_right).performClick();
		// The top entry sends the card as text: ChooseContactActivity gets msg_type 1 and a body
		// containing the name line.
		detail.findViewById(R.id.tv_top).performClick();
		Intent card = next(detail, ChooseContactActivity.class).getIntent();
		assertEquals(1, card.getIntExtra("msg_type", 0));
		assertTrue(card.getStringExtra("msg_content").contains("姓名：李娜\n"));
	}
}
