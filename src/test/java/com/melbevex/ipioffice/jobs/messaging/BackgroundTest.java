/*
 * Puts another app's activity at the top of the single running task, then has a peer send a text.
 * The test waits for notification 999 with the sender's name and text; a second text before the
 * first is read raises the unread count to 2 but leaves the notification text unchanged. After the
 * chat is opened from the notification's intent and closed, the task list is emptied and the
 * keyguard set to locked. The next text must then start LockScreenActivity with the message in its
 * list, and its open button must lead to MainActivity.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LockScreenActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** NotifyService notifies a new message while another app is in front, and pops up the lock screen while locked */
public class BackgroundTest extends MessagingTestBase {

	@Test
	public void aMessageInTheBackgroundIsNotifiedAndOneWhileLockedPopsUpTheLockScreen() throws Exception {
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
		// Makes a foreign package the top activity of the only running task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		peer.sendText(1001, "在吗", 7);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both conditions sit inside the wait so it ends only on the notification titled with this
		// sender.
		waitFor(() -> shadowOf(notifications).getNotification(999) != null
				&& "李娜".equals(shadowOf(shadowOf(notifications).getNotification(999)).getContentTitle()));
		Notification notification = shadowOf(notifications).getNotification(999);
		assertEquals("在吗", shadowOf(notification).getContentText());
		// The uid extra names the conversation whose unread count is checked next; 0 if absent.
		int uid = shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("uid", 0);
		peer.sendText(1001, "还在吗", 8); // a follow-up to an unread message: counted, not notified again
		// 2 counts both texts still unread.
		waitFor(() -> app.getMsgDao().getUnreadCount(uid) == 2);
		assertEquals("在吗", shadowOf(shadowOf(notifications).getNotification(999)).getContentText());
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MsgChatActivity.class.getName(), tapped.getComponent().getClassName());
		// Running the chat through its full lifecycle marks the texts read, so the next text is
		// not a follow-up to unread ones.
		Robolectric.buildActivity(MsgChatActivity.class, tapped).setup().pause().stop().destroy(); // read
		// Emptying the task list removes the foreign top activity before the locked case.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());

		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		peer.sendText(1001, "明天见", 9);
		// Waits for any activity start, which the next line expects to be the lock screen.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		LockScreenActivity lock = next(msgs, LockScreenActivity.class); // started by the service
		ListView list = (ListView) lock.findViewById(R.id.lv_lock_msg); // the unread: 李娜's and the notices
		boolean shown = false;
		// Checks every row because other unread entries share the list; shown becomes true if any
		// row matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown |= "李娜: 明天见".equals(text(list.getAdapter().getView(i, null, list), R.id.tv_name) + ": "
					+ text(list.getAdapter().getView(i, null, list), R.id.tv_content));
		}
		assertTrue(shown);
		lock.findViewById(R.id.tv_lock_open).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}
}
