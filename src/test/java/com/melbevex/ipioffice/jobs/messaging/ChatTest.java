/*
 * Tests the chat screen against a peer client. The scenarios are text sent each way, blank input
 * refused, a gallery photo sent as a binary media frame, a sent message revoked before another is
 * deleted, a voice call signalled with its record sent, and a temp group started from the "+" menu
 * with an @ mention. Outgoing traffic is checked by what the peer received under each command
 * number: 265 text, 312 media, 330 revoke and 301 call signalling. Media frames are parsed by
 * media.
 */
package com.melbevex.ipioffice.jobs.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.ChooseContactActivity;
import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.SelectPictureActivity;
import com.melbevex.ipioffice.activity.VideoCallActivity;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.im.ServerSendReqMediaImReq;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A chat with 李娜 (1:1) and with 李娜 and 王芳 (a temp group started from "+") */
public class ChatTest extends MessagingTestBase {

	/**
	 * Parses the body of a received binary frame into the media request, so its type, image type
	 * and content bytes can be checked.
	 */
	private static ServerSendReqMediaImReq media(byte[] frame) {
		ServerSendReqMediaImReq im = new ServerSendReqMediaImReq();
		im.readBody(frame);
		return im;
	}

	@Test
	public void textGoesBothWaysABlankOneIsNotSentAndAPictureArrivesWhole() throws Exception {
		// The incoming text gives the chat its first row, at index 0.
		peer.sendText(1001, "在吗", 7);
		MsgChatActivity chat = openChat("李娜").get();
		assertEquals("在吗", text(chatRow(chat, 0), R.id.chat_content));

		type(chat, "收到");
		// The outgoing text names the signed-in user 1001 as sender.
		JsonObject text = received(265);
		assertEquals("收到", text.get("content").getAsString());
		assertEquals(1001, text.get("senderId").getAsLong());
		// Whitespace-only input is refused with a toast and adds no row, so the count stays at 2.
		type(chat, "   ");
		assertEquals("不能发送空白消息", ShadowToast.getTextOfLatestToast());
		assertEquals(2, chatCount(chat));

		// the gallery (MediaStore) holds one photo
		File photo = new File(chat.getExternalFilesDir(null), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Every query to the "media" authority gets this same one-row cursor, whose _data column
		// points at the JPEG just written.
		MatrixCursor gallery = new MatrixCursor(new String[] { "_id", "_data", "_size", "_display_name" });
		gallery.addRow(new Object[] { 1, photo.getPath(), 20000, "photo.jpg" });
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return gallery; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		// Option 1 of the more panel leads to SelectPictureActivity.
		more(chat, 1);
		SelectPictureActivity pictures = open(chat, SelectPictureActivity.class).get();
		GridView grid = (GridView) pictures.findViewById(R.id.gv_picture);
		// Selects the only photo before sending.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		pictures.findViewById(R.id.btn_send).performClick();
		// Hands the picker's result to the chat, which then sends the picture.
		result(chat, pictures);
		ServerSendReqMediaImReq picture = media(receivedBinary(312));
		// Type 2 marks an image frame; its bytes decode to 640 × 480 = 307200 pixels, so the
		// picture was not scaled down.
		assertEquals(2, picture.getType());
		assertEquals("jpg", picture.getImgType());
		Bitmap got = BitmapFactory.decodeByteArray(picture.getContent(), 0, picture.getContent().length);
		assertEquals(640 * 480, got.getWidth() * got.getHeight());
		// No text frame is sent for the picture.
		assertTrue(peer.texts.stream().noneMatch(m -> m.get("cmd").getAsInt() == 265));
	}

	@Test
	public void aMessageIsRevokedAndSelectedMessagesAreDeleted() throws Exception {
		peer.sendText(1001, "在吗", 7);
		MsgChatActivity chat = openChat("李娜").get();
		type(chat, "发错了");
		// Keeps the sent message's id so the revoke request can be matched to it.
		String msgId = received(265).get("msgId").getAsString();

		// Row 1 is the sent message and row 0 the incoming one.
		chatRow(chat, 1).findViewById(R.id.layout_chat_content).performLongClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_revocation).performClick();
		// The revoke request (330) names that same message id.
		assertEquals(msgId, received(330).get("msgId").getAsString());
		// The revoked row turns into a notice line.
		waitFor(() -> "您撤回了一条消息".equals(text(chatRow(chat, 1), R.id.temp_group_change_info)));

		chatRow(chat, 0).findViewById(R.id.layout_chat_content).performLongClick();
		// The checkbox action enters multi-select mode and shows the delete bar.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_checkbox).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_bottom_delete).getVisibility());
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// Selects row 0, the incoming text, and deletes it once the dialog is confirmed.
		list.performItemClick(chatRow(chat, 0), 0, 0);
		chat.findViewById(R.id.rl_bottom_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
		// Only the revoke notice remains.
		assertEquals(1, chatCount(chat));
		assertEquals("您撤回了一条消息", text(chatRow(chat, 0), R.id.temp_group_change_info));
	}

	@Test
	public void aVoiceCallIsSignalledAndItsRecordSent() throws Exception {
		peer.sendText(1001, "方便通话吗", 7);
		MsgChatActivity chat = openChat("李娜").get();
		// Option 6 of the more panel opens the call screen.
		more(chat, 6);
		VideoCallActivity call = open(chat, VideoCallActivity.class).get();
		JsonObject start = received(301);
		assertEquals(1002, start.get("receiverId").getAsInt());
		// isVideo "NO" marks a voice call to user 1002.
		assertEquals("{\"type\":\"start\",\"isVideo\":\"NO\"}", start.get("content").getAsString());

		// The peer answers user 1001 with an accept signal, encoded with the app's frame codec.
		peer.send(XorBase64Codec.encode("{\"cmd\":301,\"seq\":8,\"receiverId\":1001,\"content\":\"{\\\"type\\\":\\\"accept\\\"}\"}"));
		// The call state shows "00:00" once the call is connected.
		waitFor(() -> "00:00".equals(text(call.getWindow().getDecorView(), R.id.tv_call_state)));
		call.findViewById(R.id.tv_call_hangup).performClick();
		// Hanging up sends a bye signal.
		assertEquals("{\"type\":\"bye\"}", received(301).get("content").getAsString());
		result(chat, call);
		// After the call screen's result, the call record goes out as media type 8.
		ServerSendReqMediaImReq record = media(receivedBinary(312));
		assertEquals(8, record.getType());
		// The record content is read as GBK text to find the result field.
		assertTrue(new String(record.getContent(), "GBK").contains("\"resultType\":1"));
	}

	@Test
	public void plusStartsATempGroupWhoseTextMentionsAMember() throws Exception {
		msgs.findViewById(R.id.img_add).performClick();
		// The "+" menu's start-chat entry opens the contact picker.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rl_start_chat).performClick();
		ChooseContactActivity choose = open(msgs, ChooseContactActivity.class).get();
		ListView found = (ListView) choose.findViewById(R.id.grp_contact_list);
		// Searches each name and clicks the first match, so both members are picked.
		for (String name : new String[] { "李娜", "王芳" }) {
			((EditText) choose.findViewById(R.id.choose_contact_search)).setText(name);
			found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		}
		choose.findViewById(R.id.tv_activity_right).performClick();
		MsgChatActivity chat = open(choose, MsgChatActivity.class).get();
		// The title joins the member names with "、".
		assertEquals("李娜、王芳", text(chat.getWindow().getDecorView(), R.id.chat_name));

		((EditText) chat.findViewById(R.id.chat_editmessage)).setText("@");
		// Typing "@" opens the member popup.
		PopupWindow members = shadowOf(app).getLatestPopupWindow();
		ListView list = (ListView) members.getContentView().findViewById(R.id.lv_msg_search_list);
		// Clicks the row whose name matches, which inserts that mention into the input.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("王芳".equals(text(list.getAdapter().getView(i, null, list), R.id.tv_member_name))) {
				list.performItemClick(null, i, i);
			}
		}
		((EditText) chat.findViewById(R.id.chat_editmessage)).append("明天评审");
		chat.findViewById(R.id.chat_send).performClick();
		JsonObject text = received(265);
		// The mention is sent as plain text ahead of the typed words.
		assertEquals("@王芳 明天评审", text.get("content").getAsString());
		// Recipients are the three members' ids, including sender 1001, each with the prefix "3_".
		assertEquals("[\"3_1001\",\"3_1002\",\"3_1003\"]", text.get("recipientIds").toString());
	}
}
