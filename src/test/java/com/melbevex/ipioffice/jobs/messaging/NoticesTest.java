/*
 * Checks that each notice row on the messages tab opens its own list screen, and that its single
 * item leads to a web page carrying the notice type and a URL ending. openItem taps the row and
 * opens the screen the tab started. It asserts the title of the one item, taps it, and returns
 * whatever activity that tap started. The system-message row yields no page, and the news row
 * skips the list and starts the page directly.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.NewEmailMsgActivity;
import com.melbevex.ipioffice.activity.NoticeInformMsgActivity;
import com.melbevex.ipioffice.activity.SystemMsgActivity;
import com.melbevex.ipioffice.activity.WaitDoneMsgActivity;
import com.melbevex.ipioffice.activity.WebWorkStreamActivity;

import org.junit.Test;

/** The stand-in's notices (1276 on connect) become the notice, to-do, mail, news and system rows */
public class NoticesTest extends MessagingTestBase {

	/** opens the row's screen; taps its first item and returns what that opened, or null */
	private Intent openItem(String row, Class<? extends Activity> screen, String title) {
		rows.performItemClick(rowView(row), row(row), 0);
		Activity list = open(msgs, screen).get();
		ListView items = (ListView) list.findViewById(R.id.listview);
		assertEquals(1, items.getAdapter().getCount());
		assertEquals(title, text(items.getAdapter().getView(0, null, items), R.id.tv_title));
		// A fresh view from getView is used and its content area clicked, and the list screen's
		// shadow then reports what that click started.
		items.getAdapter().getView(0, null, items).findViewById(R.id.rl_content).performClick();
		// This is null when the tap started nothing, as asserted below for system messages.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void eachKindOfNoticeOpensItsListAndItsPage() throws Exception {
		// Each entry holds the row name, the expected item title, the type extra (parsed to an int
		// below) and the suffix the pushUrl must end with.
		String[][] expected = { { "公告通知", "关于劳动节放假安排的通知", "6", "/wap?type=6&itemId=21" },
				{ "待办事项", "张伟提交的差旅费报销 1,280.00 元，待您审批。", "1", "/wap?type=1&itemId=11" },
				{ "新邮件", "新邮件", "2", "/wap?type=2" } };
		Class<?>[] screens = { NoticeInformMsgActivity.class, WaitDoneMsgActivity.class, NewEmailMsgActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// asSubclass turns the Class<?> element into the Class<? extends Activity> that
			// openItem takes, and throws at once if it is not one.
			Intent page = openItem(expected[i][0], screens[i].asSubclass(Activity.class), expected[i][1]);
			assertEquals(WebWorkStreamActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(Integer.parseInt(expected[i][2]), page.getIntExtra("type", 0));
			assertTrue(page.getStringExtra("pushUrl").endsWith(expected[i][3]));
		}
		assertNull(openItem("系统消息", SystemMsgActivity.class, "系统将于今晚 22:00 维护")); // no page

		rows.performItemClick(rowView("企业新闻"), row("企业新闻"), 0);
		Intent news = shadowOf(msgs).getNextStartedActivity();
		assertEquals(8, news.getIntExtra("type", 0));
		assertTrue(news.getStringExtra("pushUrl").endsWith("/wap?type=8"));
		// The notice row was opened in the first loop pass, so its unread badge is hidden by now.
		assertEquals(View.GONE, rowView("公告通知").findViewById(R.id.msg_read).getVisibility()); // read once opened
	}
}
