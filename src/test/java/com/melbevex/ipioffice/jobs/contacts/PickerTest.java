/*
 * Tests the contact picker (ChooseContactActivity) as each caller opens it, identified by the
 * msg_type and choose_type extras. It also covers the picker's batch save of enterprise contacts
 * to the phone. pick makes the selection for a choose_type: the enterprise tree for 2, the phone
 * list otherwise. Confirming then either finishes the picker with result 200 or starts the next
 * screen, and picked reduces what was handed on to a single comparable string.
 */
package com.melbevex.ipioffice.jobs.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.GroupMainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.SmsActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.model.SelectedContact;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The contact picker, as each caller opens it (msg_type, choose_type), and its batch save to the phone */
public class PickerTest extends ContactsTestBase {

	/** picks 李娜, all of 市场部, from the enterprise tree (choose_type 2), or 陈静 from the phone's contacts (1, 3) */
	private static ChooseContactActivity pick(ChooseContactActivity picker, int chooseType) {
		// choose_type 2 opens the enterprise list, enters department row 1 and taps its first
		// contact row. Types 1 and 3 tap the first row of the phone contact list.
		if (chooseType == 2) {
			picker.findViewById(R.id.ll_ent_name_layout).performClick();
			tap((ListView) picker.findViewById(R.id.dept_list), 1); // 市场部
			tap((ListView) picker.findViewById(R.id.grp_contact_list), 0);
		} else {
			tap((ListView) picker.findViewById(R.id.contact_list), 0);
		}
		return picker;
	}

	/** what the picker handed on: a department, an enterprise contact or a phone contact's number */
	private static String picked(Intent intent) {
		// Exactly one selection is expected per caller; the assertion fails otherwise.
		List<SelectedContact> picks = intent.getParcelableArrayListExtra(DefaultResources.SELECTED_CONTACTS);
		assertEquals(1, picks.size());
		SelectedContact pick = picks.get(0);
		// A department id takes precedence over a contact id, and the phone number is the
		// fallback. Example: a pick with selected_dept_id 3 gives "dept 3", whatever else is set.
		return pick.selected_dept_id != 0 ? "dept " + pick.selected_dept_id : pick.selected_contact_id != 0 ? "contact " + pick.selected_contact_id : pick.selected_phone;
	}

	@Test
	public void pickForEachCaller() throws Exception {
		phone.contact("陈静", false, "13800000005");
		// Opening contacts tab 2 supplies the GroupMainActivity used as the context of each picker
		// intent.
		GroupMainActivity group = (GroupMainActivity) tab(2);
		// msg_type, choose_type, the screen it opens (null: returns the picks with result 200), what it hands on
		String chen = "13800000005";
		Object[][] uses = { { 0, 2, MsgChatActivity.class, "dept 3" }, { 6, 2, null, "dept 3" }, { 7, 2, null, "dept 3" },
				{ 4, 1, null, chen }, { 1, 3, SmsActivity.class, chen }, { 3, 3, SmsActivity.class, chen }, { 5, 3, SmsActivity.class, chen },
				{ 2, 2, MsgChatActivity.class, "contact 1002" } }; // 分享时选中的部门展开为成员
		for (Object[] use : uses) {
			Intent intent = new Intent(group, ChooseContactActivity.class).putExtra("msg_type", (Integer) use[0])
					.putExtra("choose_type", (Integer) use[1]).putExtra("msg_content", "内容");
			ActivityController<ChooseContactActivity> controller = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup();
			ChooseContactActivity picker = pick(controller.get(), (Integer) use[1]);
			picker.findViewById(R.id.tv_activity_right).performClick();
			// A null screen means the picker returns its picks itself, with result code 200 and
			// the selection in the result intent.
			if (use[2] == null) {
				assertEquals(200, shadowOf(picker).getResultCode());
				assertEquals(use[3], picked(shadowOf(picker).getResultIntent()));
			} else {
				// Only msg_type 2 asks for confirmation in a dialog before the next screen is
				// started.
				if ((Integer) use[0] == 2) {
					ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
				}
				Intent next = shadowOf(picker).getNextStartedActivity();
				// The msg_type is the assertion message, so a failure names the caller row that
				// broke.
				assertEquals(use[0].toString(), ((Class<?>) use[2]).getName(), next.getComponent().getClassName());
				assertEquals(use[3], picked(next));
			}
			// Each picker is destroyed before the next row of the table opens a new one.
			controller.destroy();
		}
	}

	@Test
	public void membersAlreadyInTheGroupCannotBeTicked() throws Exception {
		GroupMainActivity group = (GroupMainActivity) tab(2);
		Intent intent = new Intent(group, ChooseContactActivity.class).putExtra("msg_type", 6).putExtra("choose_type", 2)
				.putStringArrayListExtra("idList", new ArrayList<String>(Arrays.asList("1002")));
		ChooseContactActivity picker = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
		picker.findViewById(R.id.ll_ent_name_layout).performClick();
		tap((ListView) picker.findViewById(R.id.dept_list), 1); // 市场部
		ListView contacts = (ListView) picker.findViewById(R.id.grp_contact_list);
		CheckBox box = (CheckBox) contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.chbSelect);
		assertTrue(box.isChecked());
		assertFalse(box.isEnabled());
	}

	@Test
	public void saveEnterpriseContactsToThePhone() throws Exception {
		GroupMainActivity group = (GroupMainActivity) tab(2);
		group.findViewById(R.id.img_add).performClick();
		// The batch-save entry lives in the popup that img_add opens, so it is found through the
		// latest popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_batch_save).performClick();
		ChooseContactActivity picker = next(group, ChooseContactActivity.class);
		tap((ListView) picker.findViewById(R.id.dept_list), 1); // 市场部
		tap((ListView) picker.findViewById(R.id.grp_contact_list), 0);
		picker.findViewById(R.id.tv_save_locally).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
		// The confirmation toast marks the end of the save. Only after it does the phone-contact
		// lookup by number return the saved name.
		waitFor(toast("批量转存完毕"));
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		assertEquals("李娜", app.getPerDao().getPerContactByNumber("13800000002").getContact_name());
	}
}
