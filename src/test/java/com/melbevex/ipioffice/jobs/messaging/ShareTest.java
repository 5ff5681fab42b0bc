/*
 * Covers two ways of sharing. First, a received text is long-pressed and forwarded through the
 * share screen to the top recent conversation with a note. The text and the note must reach the
 * peer as two 265 frames, in that order. Then the stored exit flag marks the user as logged out,
 * and a multi-image share intent handed to the main screen goes through login first. After sign-in
 * the main screen is started again with the same action and stream URIs.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.SystemShareActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

/** Forwarding a chat bubble through SystemShareActivity; sharing from another app while logged out */
public class ShareTest extends MessagingTestBase {

	@Test
	public void aForwardedTextGoesWithItsNoteAndASharedFileWaitsForTheLogin() throws Exception {
		peer.sendText(1001, "季度报告已发", 7);
		MsgChatActivity chat = openChat("李娜").get();
		chatRow(chat, 0).findViewById(R.id.layout_chat_content).performLongClick();
		// The long-press menu is a popup window tracked by the application shadow, and its send
		// entry starts the share screen.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_send).performClick();
		SystemShareActivity share = open(chat, SystemShareActivity.class).get();
		ListView recent = (ListView) share.findViewById(R.id.lv_recent);
		recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
		// Choosing a recipient shows a confirm dialog where the note is typed.
		Dialog confirm = ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.et_send_leave_msg)).setText("请看");
		confirm.findViewById(R.id.tv_sure).performClick();
		// Confirming leads back into a chat screen, and open() asserts that class.
		open(share, MsgChatActivity.class);
		assertEquals("季度报告已发", received(265).get("content").getAsString());
		// Each call takes the next matching frame, so the forwarded text must come first and the
		// note second.
		assertEquals("请看", received(265).get("content").getAsString());

		// logged out (as AccountManageActivity's exit leaves it), pictures shared to MainActivity
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("positiveExit", true).commit();
		Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.parse("file:///sdcard/DCIM/a.jpg"));
		shared.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// onNewIntent is protected, so reflection is used to deliver the share intent to the
		// running main screen.
		ReflectionHelpers.callInstanceMethod(MainActivity.class, main, "onNewIntent", ClassParameter.from(Intent.class, shared));
		LoginActivity login = open(main, LoginActivity.class).get();
		Intent after = shadowOf(signIn(login, PHONE, PASSWORD)).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, after.getAction());
		// The URI list must come through the detour via login unchanged.
		assertEquals(uris, after.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}
}
