package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.ImPeerHelper;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.MsgMainActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.model.MsgMore;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.service.NotifyService;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The messaging jobs from the launcher: signed in as 张伟 (1001) with NotifyService running, the
 * stand-in's notices in the list, and 李娜 (1002) on the IM channel as the other party.
 */
public abstract class MessagingTestBase extends AppTestBase {
	protected MainActivity main;
	protected MsgMainActivity msgs;
	protected ListView rows;
	protected MainApplication app;
	protected ImPeerHelper peer;

	@Before
	public void signInBesidePeer() throws Exception {
		main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		Robolectric.buildService(NotifyService.class, shadowOf((Activity) main).getNextStartedService()).create().startCommand(0, 1);
		app = (MainApplication) main.getApplication();
		msgs = (MsgMainActivity) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
		rows = (ListView) msgs.findViewById(R.id.listView);
		waitFor(() -> app.getCurrStatus() == 1 && rows.getAdapter().getCount() == 5);
		peer = new ImPeerHelper(server.getPort() + 1, 1002);
	}

	@After
	public void closePeer() throws Exception {
		peer.close();
	}

	/** the screen {@code from} started last, kept with its controller (to pause or close it) */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** hands {@code child}'s result back to the screen that started it */
	protected static void result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** the position of the conversation named so in the list, or -1 */
	protected int row(String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (name.equals(((Recent) rows.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** a row with its swipe menu (content, then 置顶 and 删除) */
	protected ViewGroup rowView(String name) {
		return (ViewGroup) rows.getAdapter().getView(row(name), null, rows);
	}

	protected ActivityController<MsgChatActivity> openChat(String name) throws Exception {
		waitFor(() -> row(name) >= 0);
		rows.performItemClick(rowView(name), row(name), 0);
		return open(msgs, MsgChatActivity.class);
	}

	protected static View chatRow(MsgChatActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		return list.getAdapter().getView(position < 0 ? list.getAdapter().getCount() + position : position, null, list);
	}

	protected static int chatCount(MsgChatActivity chat) {
		return ((ListView) chat.findViewById(R.id.chat_list)).getAdapter().getCount();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void type(MsgChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_editmessage)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	/** an item of the chat's "more" grid by its id: 1 pictures, 3 location, 4 files, 6 voice call ... */
	protected static void more(MsgChatActivity chat, int id) {
		GridView grid = (GridView) chat.findViewById(R.id.gv_msg_more);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MsgMore) grid.getAdapter().getItem(i)).getId() == id) {
				grid.performItemClick(null, i, i);
			}
		}
	}

	/** the next text frame with this cmd that the other party gets, running the app meanwhile */
	protected JsonObject received(int cmd) throws Exception {
		JsonObject[] got = new JsonObject[1];
		waitFor(() -> {
			for (JsonObject m; got[0] == null && (m = peer.texts.poll()) != null; ) {
				got[0] = m.get("cmd").getAsInt() == cmd ? m : null;
			}
			return got[0] != null;
		});
		return got[0];
	}

	/** the next binary frame with this cmd that the other party gets */
	protected byte[] receivedBinary(int cmd) throws Exception {
		byte[][] got = new byte[1][];
		waitFor(() -> {
			for (byte[] m; got[0] == null && (m = peer.binaries.poll()) != null; ) {
				got[0] = NetBits.getInt(m, new OffSet(0)) == cmd ? m : null;
			}
			return got[0] != null;
		});
		return got[0];
	}
}
