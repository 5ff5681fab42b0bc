/*
 * Exercises the personal contacts screens against the phone providers ContactsTestBase installs
 * before each test. It covers search, the add and edit form, moving contacts into and out of a
 * group, and the group list with its starred row. It also covers merging same-name contacts, and
 * backup to and restore from the server. Helpers drive the "+" popup menu and the long-press
 * options dialog. After each change, loaded waits for the list to reach the expected count.
 */
package com.melbevex.ipioffice.jobs.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.CreatePersonContactActivity;
import com.melbevex.ipioffice.activity.MergeContactActivity;
import com.melbevex.ipioffice.activity.PersonContactActivity;
import com.melbevex.ipioffice.activity.PersonGroupActivity;
import com.melbevex.ipioffice.activity.PersonMainActivity;
import com.melbevex.ipioffice.activity.ShiftContactDialogActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.Contact;
import com.melbevex.ipioffice.model.PerContact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The phone's own contacts: lists, add and edit, groups, starred, merge, backup and restore */
public class PersonalContactsTest extends ContactsTestBase {

	/**
	 * The application's stores are used to check what the screens wrote.
	 */
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	/** taps an entry of the screen's "+" menu */
	private static void menu(Activity screen, int id) {
		screen.findViewById(R.id.rl_right).performClick();
		// The "+" button opens a popup window, and the latest popup Robolectric recorded for the
		// application holds the menu entries.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** long-presses a contact and picks an option of the menu */
	private static void option(ListView list, int position, String option) {
		// The long-press listener is called directly with a null view. The options dialog it shows
		// is then the latest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_options);
		// Every child whose text equals the option is clicked, and children that are not TextViews
		// are skipped.
		for (int i = 0; i < options.getChildCount(); i++) {
			if (options.getChildAt(i) instanceof TextView && option.equals(((TextView) options.getChildAt(i)).getText().toString())) {
				options.getChildAt(i).performClick();
			}
		}
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((PerContact) list.getItemAtPosition(i)).getContact_name())) {
				return i;
			}
		}
		// -1 means no row has that name.
		return -1;
	}

	/** fills and saves the contact form */
	private static void save(CreatePersonContactActivity form, String name, String number, String email) {
		((EditText) form.findViewById(R.id.add_new_contact_edittext)).setText(name);
		((EditText) form.findViewById(R.id.add_new_contact_phone_edittext)).setText(number);
		((EditText) form.findViewById(R.id.add_new_contact_email_edittext)).setText(email);
		// The title bar's right button saves the form.
		form.findViewById(R.id.tv_activity_right).performClick();
	}

	@Test
	public void addEditGroupAndStar() throws Exception {
		// The second argument marks a contact starred; the starred row later lists only the
		// contact created with true.
		phone.contact("陈静", false, "13800000005");
		phone.contact("周杰", true, "13700000007");
		int colleagues = phone.group("同事");
		PersonContactActivity screen = Robolectric.buildActivity(PersonContactActivity.class).setup().get();
		ListView list = loaded(screen, 2);
		EditText search = (EditText) screen.findViewById(R.id.activiy_contact_search_edit);
		// A name character and a number prefix each filter the list down to the same single
		// contact. Clearing the search restores the full list.
		for (String key : new String[] { "周", "1370" }) {
			search.setText(key);
			assertEquals(1, list.getCount());
			assertEquals("周杰", ((PerContact) list.getItemAtPosition(0)).getContact_name());
		}
		search.setText("");

		menu(screen, R.id.rl_person_add_contact);
		CreatePersonContactActivity form = next(screen, CreatePersonContactActivity.class);
		// tv_item_other opens a group picker dialog, where row 1 is the group created above.
		form.findViewById(R.id.tv_item_other).performClick();
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), 1); // 同事
		save(form, "赵敏", "13900000009", "zhaomin@example.com");
		// After saving, the list reloads to three contacts. The new contact is then read back by
		// number to check its email and its membership in the group.
		loaded(screen, 3);
		PerContact zhao = app.getPerDao().getPerContactByNumber("13900000009");
		Contact saved = app.getPerDao().getContactByRawId(zhao.getRawContactId());
		assertEquals("赵敏", saved.getDisplayName());
		assertEquals("zhaomin@example.com", saved.getEmails().get(0).getAddres());
		assertEquals(zhao.getRawContactId(), app.getGroupDao().getGroupContacts(colleagues).get(0).getRawContactId());

		// Rows are found by name, because the list order is the screen's own sort.
		option(list, position(list, "赵敏"), "编辑联系人");
		form = next(screen, CreatePersonContactActivity.class);
		assertEquals("赵敏", ((EditText) form.findViewById(R.id.add_new_contact_edittext)).getText().toString());
		save(form, "赵敏敏", "13900000009", "zhaomin@example.com");
		// Editing keeps the raw contact id, so the rename shows up on the same record.
		assertEquals("赵敏敏", app.getPerDao().getContactByRawId(zhao.getRawContactId()).getDisplayName());

		option(list, position(list, "陈静"), "移动到分组");
		ShiftContactDialogActivity shift = next(screen, ShiftContactDialogActivity.class);
		// Picking row 0 of the shift dialog adds the contact to the group, which brings it to two
		// members.
		tap((ListView) shift.findViewById(R.id.listView), 0);
		assertEquals(2, app.getGroupDao().getGroupContacts(colleagues).size());

		menu(screen, R.id.rl_person_group);
		PersonGroupActivity groups = next(screen, PersonGroupActivity.class);
		ListView groupList = (ListView) groups.findViewById(R.id.lv_person_group);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < groupList.getCount(); i++) {
			rows.add(groupList.getItemAtPosition(i).toString());
		}
		// Each group row's toString gives its name and member count. The starred contacts form
		// their own row, last.
		assertEquals("[未分组 (1), 同事 (2), 收藏 (1)]", rows.toString());
		// Tapping the starred row lists its members in lv_group_members.
		tap(groupList, 2);
		ListView starred = (ListView) groups.findViewById(R.id.lv_group_members);
		assertEquals("周杰", ((PerContact) starred.getItemAtPosition(0)).getContact_name());

		// The broadcast with group_id makes the screen show only that group's two members. That is
		// the view in which removing from the group is offered.
		screen.sendBroadcast(new Intent("com.melbevex.ipioffice.action_action_flush_personcontact").putExtra("group_id", colleagues));
		list = loaded(screen, 2);
		option(list, position(list, "陈静"), "移出分组");
		assertEquals(1, app.getGroupDao().getGroupContacts(colleagues).size());
	}

	@Test
	public void mergeSameNameContacts() throws Exception {
		// Each pair shares a name apart from a trailing space. The first pair also shares a
		// number, once written with +86. After the merge that pair keeps only the two distinct
		// numbers.
		phone.contact("陈静", false, "13800000005");
		phone.contact("陈静 ", false, "+86 13800000005", "13800000006");
		phone.contact("周杰", false, "13700000007");
		phone.contact("周杰 ", false, "13700000008"); // sorts before 陈静, so another name follows it
		PersonContactActivity screen = Robolectric.buildActivity(PersonContactActivity.class).setup().get();
		loaded(screen, 4);
		// nothing in the app starts the merge screen (README)
		MergeContactActivity merge = Robolectric.buildActivity(MergeContactActivity.class).setup().get();
		// The merge screen lists all four contacts. Its right button merges each same-name pair,
		// which leaves two contacts.
		assertEquals(4, ((ListView) merge.findViewById(R.id.merge_contact_lstView)).getCount());
		merge.findViewById(R.id.tv_activity_right).performClick();
		loaded(screen, 2);
		// The merged contact is found by its extra number, and the +86 duplicate is gone from its
		// phones.
		PerContact chen = app.getPerDao().getPerContactByNumber("13800000006");
		assertEquals("[13800000005, 13800000006]", app.getPerDao().getPhones(chen.getContact_id()).toString());
	}

	@Test
	public void backUpToAndRestoreFromTheServer() throws Exception {
		phone.contact("陈静", false, "13800000005");
		// Index 3 is PersonMainActivity, reached only after signing in, so backup and restore have
		// a session.
		PersonMainActivity me = (PersonMainActivity) tab(3);
		me.findViewById(R.id.contact_person_layout).performClick();
		PersonContactActivity screen = next(me, PersonContactActivity.class);
		ListView list = loaded(screen, 1);
		menu(screen, R.id.rl_person_backups);
		// Backup runs asynchronously, and its success toast marks the end.
		waitFor(toast("备份成功"));

		// Deleting asks for confirmation. After the confirm tap, the list empties.
		option(list, 0, "删除联系人");
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
		loaded(screen, 0);
		menu(screen, R.id.rl_person_regain);
		// Restore reports the number of contacts it brought back, here the one backed up.
		waitFor(toast("已恢复1个联系人"));
		loaded(screen, 1); // the open list shows it
		assertEquals("陈静", app.getPerDao().getPerContactByNumber("13800000005").getContact_name());
	}
}
