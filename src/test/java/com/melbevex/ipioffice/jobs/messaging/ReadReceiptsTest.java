/*
 * Has the peer set up a three-member group, sends a reply in it, and follows the read-status
 * screen as the peer's read answer arrives. It then texts the one member still unread and dials a
 * member from the phone grid. The peer sends encoded JSON for the group setup and the read answer,
 * and a serialized binary request for the group chat message. The app's outgoing frames are taken
 * with received and receivedBinary.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.MsgChatPhoneActivity;
import com.melbevex.ipioffice.activity.MsgReadStatusActivity;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;

import org.junit.Test;

import java.util.Collections;

/** Who read a message in a fixed group (李娜 made it with 张伟 and 王芳); SMS to the unread, call a member */
public class ReadReceiptsTest extends MessagingTestBase {

	@Test
	public void aGroupMessageShowsWhoReadItTextsTheUnreadAndCallsAMember() throws Exception {
		peer.send(XorBase64Codec.encode("{\"cmd\":276,\"seq\":50,\"groupName\":\"项目组\",\"members\":[1001,1002,1003]}"));
		// The app answers with the same cmd plus bit 0x8000 (276 | 0x8000 = 33044), and that
		// answer carries the new group's id, which the chat message below needs.
		long groupId = received(276 | 0x8000).get("groupId").getAsLong();
		GroupReqChatMsg msg = new GroupReqChatMsg();
		msg.setSeq(51);
		msg.setSenderId(1002);
		msg.setSendTime("20240601120000");
		msg.setMsgId("1002_51_1");
		msg.setContent("下午评审".getBytes("GBK"));
		GroupReqChatMsgReq req = new GroupReqChatMsgReq();
		req.setCmd(314);
		req.setGroupId(groupId);
		req.setImList(Collections.singletonList(msg));
		peer.send(XorBase64Codec.xorWithKey(req.writeBody()));

		MsgChatActivity chat = openChat("项目组").get();
		type(chat, "收到");
		// Waits until the reply has gone out as a binary 314 frame before its bubble, the last
		// chat row, is checked.
		receivedBinary(314);
		assertEquals("查看已读", text(chatRow(chat, -1), R.id.tv_check_state)); // a label that can be tapped
		chatRow(chat, -1).findViewById(R.id.tv_check_state).performClick();
		MsgReadStatusActivity status = open(chat, MsgReadStatusActivity.class).get();
		// Members 1001, 1002 and 1003 minus the sender leave two recipients, and neither has read
		// yet, so the unread count is 2.
		assertEquals("未读(2)", text(status.getWindow().getDecorView(), R.id.tv_not_read));
		// The screen asks the peer with a 315 frame, and the test sends that same frame back with
		// the answer fields added, reusing its other fields.
		JsonObject asked = received(315);
		asked.addProperty("type", 1); // 李娜's answer: read
		asked.addProperty("sendId", "1002");
		asked.addProperty("reciveTime", "20240601120500");
		asked.add("recipientIds", new com.google.gson.JsonParser().parse("[\"1001\"]"));
		peer.send(XorBase64Codec.encode(asked.toString()));
		// One reader moves the counts from read 0 and unread 2 to read 1 and unread 1.
		waitFor(() -> "已读(1)".equals(text(status.getWindow().getDecorView(), R.id.tv_readed)));
		assertEquals("未读(1)", text(status.getWindow().getDecorView(), R.id.tv_not_read));
		status.findViewById(R.id.tv_activity_right).performClick();
		Intent sms = shadowOf(status).getNextStartedActivity();
		// The right-hand action texts the member still unread, with the SMS body prefilled with
		// the reply.
		assertEquals("smsto:13800000003", sms.getDataString());
		assertEquals("收到", sms.getStringExtra("sms_body"));

		chat.findViewById(R.id.chat_phone_call).performClick();
		MsgChatPhoneActivity phones = open(chat, MsgChatPhoneActivity.class).get();
		GridView members = (GridView) phones.findViewById(R.id.gv_phone_call);
		// Three members give two entries in the call grid.
		assertEquals(2, members.getAdapter().getCount());
		members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
		Intent dial = shadowOf(phones).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
	}
}
