/*
 * Checks the Me tab in two tests. In the first, the user's status is changed to busy through the
 * avatar's popup, and the peer client reads its command-260 notices until one reports status 2 for
 * user 1001. In the second, the test clicks through the share options, checks the copied link,
 * sends an SMS share to a contact picked from a department, and checks the version on the about
 * screen. me signs in and also stores MainActivity in main, which shareAndAbout needs for the
 * reflective onNewIntent call.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.ImPeerHelper;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.AboutActivity;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.PersonMainActivity;
import com.melbevex.ipioffice.activity.SmsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** The Me tab: presence seen by another client, sharing the app, about */
public class PresenceAndShareTest extends AppTestBase {

	/**
	 * Populates the shadow list first so the adapter view at that position exists; the position is
	 * also passed as the row id.
	 */
	static void click(ListView list, int position) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private MainActivity main;

	/**
	 * Signs in, selects tab 3, and stores main as a side effect for callers that need it.
	 */
	private PersonMainActivity me() throws Exception {
		main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		return (PersonMainActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void busyIsSeenByAnotherClient() throws Exception {
		// The peer connects before sign-in, so it is already connected when the status changes.
		ImPeerHelper peer = new ImPeerHelper(server.getPort() + 1, 1002);
		final PersonMainActivity me = me();
		final TextView status = (TextView) me.findViewById(R.id.tv_status);
		// Waits for the initial online status before changing it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "[在线]".equals(status.getText().toString());
			}
		});
		me.findViewById(R.id.img_person_photo).performClick();
		// Position 1 of the status popup is the busy entry, as the following wait checks.
		click((ListView) shadowOf(me.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.status_list), 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "[忙碌]".equals(status.getText().toString());
			}
		});
		JsonObject notice;
		do {
			// Reads command-260 notices until one carries status 2, the value seen after the label
			// turns busy.
			notice = peer.next(260);
		} while (notice.get("status").getAsInt() != 2);
		// The notice names the signed-in user 1001 as the contact whose status changed.
		assertEquals(1001, notice.get("contactId").getAsLong());
		peer.close();
	}

	@Test
	public void shareAndAbout() throws Exception {
		PersonMainActivity me = me();
		me.findViewById(R.id.share_layout).performClick();
		// Without that client installed, the first share option only shows a toast.
		me.findViewById(R.id.rl_weixin).performClick();
		assertEquals("未安装微信，请先安装", ShadowToast.getTextOfLatestToast());
		// The share panel is reopened before each remaining option is clicked.
		for (int share : new int[] { R.id.rl_pyq, R.id.rl_qq, R.id.rl_qzone, R.id.rl_weibo }) {
			me.findViewById(R.id.share_layout).performClick();
			me.findViewById(share).performClick();
		}
		// onNewIntent is protected on Activity, so it is reached by reflection and made
		// accessible.
		Method answer = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class); // 微博客户端的应答
		answer.setAccessible(true);
		// The last activity started by the share loop is fed back as the client's answer, which
		// the app reports as a failed share.
		answer.invoke(main, shadowOf(me).getNextStartedActivity());
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		me.findViewById(R.id.share_layout).performClick();
		// The copy option puts the share link on the clipboard, and the check reads its first
		// item.
		me.findViewById(R.id.rl_copy).performClick();
		assertEquals("http://www.share-site.example",
				((ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		me.findViewById(R.id.share_layout).performClick();
		me.findViewById(R.id.rl_sms).performClick();
		ChooseContactActivity choose = next(me, ChooseContactActivity.class);
		// Picks the enterprise tab, then the department at row 1, then its first contact.
		choose.findViewById(R.id.ry_tab_group_two).performClick();
		choose.findViewById(R.id.ll_ent_name_layout).performClick();
		click((ListView) choose.findViewById(R.id.dept_list), 1); // 市场部
		click((ListView) choose.findViewById(R.id.grp_contact_list), 0); // 李娜
		// Confirming the choice opens SmsActivity with the share text and the recipient filled in.
		choose.findViewById(R.id.tv_activity_right).performClick();
		SmsActivity sms = next(choose, SmsActivity.class);
		String text = ((EditText) sms.findViewById(R.id.et_sms_input)).getText().toString();
		assertEquals("推荐你用这款企业办公应用，找同事、发消息、传文件、打卡提醒都在手机上。http://www.officeapp.example", text); // the stand-in's shareInfoMore
		assertEquals("李娜", ((TextView) sms.findViewById(R.id.tv_sms_phone)).getText().toString());

		me.findViewById(R.id.about_layout).performClick();
		AboutActivity about = next(me, AboutActivity.class);
		// The expected label is built from the installed versionName at runtime rather than a
		// fixed number.
		assertEquals("版本 " + about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
	}
}
