/*
 * Drives one conversation row through its whole life on the messages tab. An incoming text raises
 * its unread count, a half-typed chat leaves a draft, the swipe menu pins it, the search finds and
 * opens it, and the swipe menu deletes it. Each step depends on the row state left by the ones
 * before it, so the order matters.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.model.Recent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The conversation list (tab 0) */
public class ConversationsTest extends MessagingTestBase {

	/** the swipe menu item of a row: 0 置顶/取消置顶, 1 删除 */
	private View menu(String name, int index) {
		// Child 1 of the row view holds the swipe menu buttons, and child 0 is the content.
		return ((ViewGroup) rowView(name).getChildAt(1)).getChildAt(index);
	}

	@Test
	public void aConversationShowsItsUnreadAndDraftAndIsPinnedSearchedAndDeleted() throws Exception {
		peer.sendText(1001, "在吗", 7);
		// row() returns 0 only once the new conversation is first in the adapter, so this waits
		// until the incoming text has been listed.
		waitFor(() -> row("李娜") == 0);
		assertEquals("1", text(rowView("李娜"), R.id.msg_read));
		assertEquals("在吗", text(rowView("李娜"), R.id.msg_content));

		ActivityController<MsgChatActivity> chat = openChat("李娜");
		((EditText) chat.get().findViewById(R.id.chat_editmessage)).setText("还没写完");
		// The draft shows only after the chat screen is torn down, so the row is polled until the
		// typed text appears.
		chat.pause().stop().destroy();
		waitFor(() -> "还没写完".equals(text(rowView("李娜"), R.id.msg_content_draft)));
		assertEquals("[草稿]", text(rowView("李娜"), R.id.msg_draft));

		// Index 0 is the pin toggle, and once pinned its label switches to the unpin text.
		menu("李娜", 0).performClick();
		assertTrue(((Recent) rows.getAdapter().getItem(row("李娜"))).isStick());
		assertEquals("取消置顶", ((TextView) menu("李娜", 0)).getText().toString());

		msgs.findViewById(R.id.rl_search).performClick();
		((EditText) MainActivity.rootLayout.findViewById(R.id.et_msg_search_content)).setText("李");
		ListView found = (ListView) MainActivity.rootLayout.findViewById(R.id.lv_msg_search_list);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		int uid = ((Recent) rows.getAdapter().getItem(row("李娜"))).getUid();
		assertEquals(uid, shadowOf((Activity) main).getNextStartedActivity().getIntExtra("uid", 0));

		menu("李娜", 1).performClick();
		assertEquals(-1, row("李娜"));
		// Setup waited for exactly five rows, and the conversation was a sixth, so deleting it
		// brings the count back to 5.
		assertEquals(5, rows.getAdapter().getCount());
	}
}
