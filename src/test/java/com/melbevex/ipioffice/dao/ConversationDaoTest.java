/*
 * Exercises MsgDao and FileTransferDao on a fresh database as user 1. One test covers the
 * recent-conversation list with pinning, unread counts and deletion. Another checks that a message
 * can be read back from its conversation until UserDataCleaner removes all user data. A third
 * checks the file state a chat reports as the transfer record moves through its upload states.
 */
package com.melbevex.ipioffice.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.TranObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConversationDaoTest extends DaoTestBase {

	/** An incoming message as NotifyService records it in the conversation list. */
	private void incoming(MsgDao dao, int uid, String date) {
		Recent recent = new Recent();
		recent.setUid(uid);
		recent.setName("会话" + uid);
		recent.setMembers("3_1,3_" + (uid + 100));
		recent.setDate(date);
		recent.setContent("hi");
		// A repeated uid updates the existing conversation and raises its unread count instead of
		// adding a row, as the count of 2 for uid 11 later shows.
		dao.insertRecent(recent, 1, false);
	}

	private int[] uids(List<Recent> list) {
		int[] uids = new int[list.size()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = list.get(i).getUid();
		}
		return uids;
	}

	@Test
	public void recentListPinsCountsAndDeletes() {
		MsgDao dao = new MsgDao(context);
		incoming(dao, 11, "20240101100000");
		// This date has two fewer digits than the others; the expected order still puts 12 last,
		// behind 13.
		incoming(dao, 12, "240102100000");
		incoming(dao, 13, "20240103100000");
		incoming(dao, 11, "20240101110000");
		// Pinning stores a timestamp; passing "0" further down unpins.
		dao.updateTopTime(11, String.valueOf(System.currentTimeMillis()));

		List<Recent> list = dao.getRecentList(1);
		// The pinned conversation 11 comes first, then the others, 13 ahead of 12.
		assertEquals("[11, 13, 12]", java.util.Arrays.toString(uids(list)));
		assertTrue(list.get(0).isStick());
		assertEquals(2, dao.getUnreadCount(11));
		assertEquals(4, dao.getUnreadCount());

		dao.setUnreadCount(11, 0);
		dao.deleteConversation(13, true);
		dao.updateTopTime(11, "0");
		// Once unpinned, 11 falls behind 12. Conversation 13 is deleted along with its unread
		// message, and 11 was reset to zero, leaving only 12's single unread message.
		assertEquals("[12, 11]", java.util.Arrays.toString(uids(dao.getRecentList(1))));
		assertEquals(1, dao.getUnreadCount());
	}

	private int newSingleChat(MsgDao dao) {
		TranObject chat = new TranObject();
		chat.setRecipientIds(new String[] { "3_1", "3_2" });
		chat.setName("李四");
		chat.setSendTime("20240101100000");
		// createChat sets the chat's id, which the later calls use as the conversation's uid.
		dao.createChat(chat, 1, "1_2", true);
		return chat.getId();
	}

	@Test
	public void messageKeptInItsConversationTableUntilUserDataIsCleared() {
		MsgDao dao = new MsgDao(context);
		int uid = newSingleChat(dao);
		assertEquals(uid, dao.getUidByConversationId("1_2"));
		Chat chat = new Chat();
		chat.setMsgId("m1");
		chat.setCid(2);
		chat.setName("李四");
		chat.setContent("明天开会");
		chat.setDate("20240101100500");
		dao.insertChat(uid, chat, null);
		chat.setIsRead(1);
		dao.updateChat(chat);

		List<Chat> chats = dao.queryChats(uid, 0);
		assertEquals(1, chats.size());
		assertEquals("明天开会", chats.get(0).getContent());
		assertEquals(uid, chats.get(0).getTbId());
		assertEquals(1, dao.getReadState("m1", uid));

		new UserDataCleaner(context).clearAllUserData();
		assertTrue(dao.queryChats(uid, 0).isEmpty());
		assertNull(dao.getTranObject(uid));
		Cursor cursor = DatabaseHelper.getInstance(context).getWritableDatabase("YOUR_DB_KEY")
				.rawQuery("select count(*) from sqlite_master where type = 'table' and name like 'Msg\\_1\\_%' escape '\\'", null);
		cursor.moveToFirst();
		assertEquals(0, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void fileTransferStateFollowsTheSentFile() {
		MsgDao dao = new MsgDao(context);
		FileTransferDao files = new FileTransferDao(context);
		int uid = newSingleChat(dao);
		Chat chat = new Chat();
		chat.setMsgId("m2");
		chat.setType(Chat.MSG_TYPE_SEND_FILE);
		chat.setIsCome(1);
		chat.setDate("20240101100600");
		FileSendInfo file = chat.getFile();
		file.senderId = 1;
		file.recipientId = 2;
		file.fileName = "报告.pdf";
		file.fileLength = 2048;
		file.sendTime = "20240101100600";
		dao.insertChat(uid, chat, null);

		// Links the file record's own _id to source id 900; the state updates after this address
		// it by that source id.
		files.updateSourceId(chat.getFile()._id, 900);
		files.updateUploadState((short) 1, 900);
		assertEquals(1, dao.getFileState(uid));
		files.updatePosition(1024, 900);
		files.updateUploadState((short) 2, 900);
		assertEquals(2, dao.getFileState(uid));

		FileSendInfo saved = dao.queryChats(uid, 0).get(0).getFile();
		assertEquals(900, saved.sourceId);
		assertEquals(1024, saved.position);
		assertEquals(2, files.getFileSendInfo(900).uploadState);
		files.updateUploadState((short) 3, 900);
		// State 3 makes the chat report 0, while states 1 and 2 are reported unchanged.
		assertEquals(0, dao.getFileState(uid));
	}
}
