/*
 * Opens the message sound and pop-up setting screens side by side from RemindSetActivity, clicks
 * each toggle, and checks both the values stored in MsgRemindDao and how NotifyService handles an
 * incoming text while the keyguard reports a locked screen. popsUp is the probe: it drains earlier
 * activity starts and notifications, has a peer client send a text, waits until that text is
 * stored, then scans the new activity starts for LockScreenActivity. With both values stored as 1,
 * neither the lock screen nor notification 999 appears. A second click on each toggle brings both
 * back.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.ImPeerHelper;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LockScreenActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.RemindSetActivity;
import com.melbevex.ipioffice.activity.SetMainActivity;
import com.melbevex.ipioffice.activity.SoundRemindActivity;
import com.melbevex.ipioffice.activity.TanpRemindActivity;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.MsgRemindDao;
import com.melbevex.ipioffice.model.MsgRemind;
import com.melbevex.ipioffice.service.NotifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** Message sound and lock-screen pop-up turned off and on, kept in MsgRemindDao and followed by NotifyService */
public class NotificationSettingsTest extends AppTestBase {
	/**
	 * Set by the test before popsUp runs, which reads it for the context, DAO and started
	 * activities.
	 */
	private MainActivity main;

	/** a text from {@code from} to the app on the locked phone; true when NotifyService popped up the lock screen */
	private boolean popsUp(int from) throws Exception {
		// Drains earlier activity starts, so the scan below sees only starts caused by this text.
		while (shadowOf(main.getApplication()).getNextStartedActivity() != null) {
			// what came before this text
		}
		((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The test passes a different sender each time (1002, then 1003), so each text lands in
		// its own conversation.
		ImPeerHelper peer = new ImPeerHelper(server.getPort() + 1, from);
		peer.sendText(1001, "在吗", 1);
		final MsgDao msgs = new MsgDao(main);
		// The conversation id joins the signed-in user 1001 and the sender, e.g. "1001_1002".
		final String conversation = "1001_" + from;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int uid = msgs.getUidByConversationId(conversation);
				// A uid of 0 means the conversation does not exist yet; the wait ends once it also
				// has a last message.
				return uid != 0 && msgs.getLastMsg(uid) != null;
			}
		});
		peer.close();
		// Scans every start recorded while the text was handled and skips activities other than
		// the lock screen.
		for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedActivity()) != null; ) {
			if (i.getComponent().getClassName().equals(LockScreenActivity.class.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void soundAndPopUpFollowTheSettings() throws Exception {
		main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		// Creates and starts NotifyService directly, so it handles incoming messages during the
		// test; it is destroyed at the end.
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
		// Makes the keyguard report restricted input mode, the locked state popsUp relies on.
		shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.set_layout).performClick();
		SetMainActivity set = next(me, SetMainActivity.class);
		set.findViewById(R.id.linear_set_group_remind).performClick();
		RemindSetActivity remind = next(set, RemindSetActivity.class);
		remind.findViewById(R.id.layout_remind).performClick();
		SoundRemindActivity sound = next(remind, SoundRemindActivity.class);
		// Both setting screens are opened from the same RemindSetActivity and kept, so each toggle
		// below is a click on its own screen.
		remind.findViewById(R.id.layout_remind_tanping).performClick();
		TanpRemindActivity popUp = next(remind, TanpRemindActivity.class);
		sound.findViewById(R.id.layout_remind_msg).performClick();
		popUp.findViewById(R.id.layout_remind_msg_tanping).performClick();
		// One click on each toggle stores 1 in both fields.
		MsgRemind kept = new MsgRemindDao(main).getMsgRemind();
		assertEquals(1, kept.getMsgSound());
		assertEquals(1, kept.getMsgTanping());

		// With these values no lock screen is started and no notification 999 is posted.
		assertFalse(popsUp(1002));
		assertNull(shadowOf(notifications).getNotification(999));

		// A second click on each toggle flips it back, after which the service both pops up the
		// lock screen and notifies.
		sound.findViewById(R.id.layout_remind_msg).performClick();
		popUp.findViewById(R.id.layout_remind_msg_tanping).performClick();
		assertTrue(popsUp(1003));
		assertNotNull(shadowOf(notifications).getNotification(999));
		service.destroy();
	}
}
