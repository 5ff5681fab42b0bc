/*
 * Central store for chats. Msg_Chat holds conversations, Msg_RecentUser holds the conversation
 * list, and each conversation's messages live in a table of their own, named from the user id and
 * conversation uid, registered in Msg_Tables and created by ensureTable on the first insert.
 * Queries are scoped by MainApplication.contactId, mostly via args(), which puts the user id
 * first, so those SQL strings must begin with "currentContactId = ?". Message reads left-join
 * T_FileSendInfo using FileTransferDao's column list, so each Chat comes back with its file
 * record. Member strings are expanded and named through DeptDao and ContactDao, and drafts,
 * pending read receipts and discussion-group names sit in small side tables.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;
import com.melbevex.txl.protocol.message.im.TempGroupInfoFull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：会话与聊天消息。
 * <ul>
 * <li>Msg_Chat：会话，_id 即会话 uid；members 为逗号分隔的 "3_联系人id"、"1_部门id"、"4_群成员id"</li>
 * <li>Msg_RecentUser：会话列表，read 为未读数（-1 表示草稿），topTime 为置顶时间（"0" 为未置顶）；
 * uid 为负数的是系统消息、公告、待办等固定项</li>
 * <li>每个会话的消息存在单独的表中，表名登记在 Msg_Tables，清理用户数据时按登记删除</li>
 * <li>msg_draft 草稿、T_MSGSTATUSREFER 待发送的已读回执、T_TEMP_GROUP_NAME 讨论组名称</li>
 * </ul>
 */
public class MsgDao {
	/**
	 * Page length for queryChats(uid, offset), bound into its limit clause.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Exactly 16 columns, at indices 0 to 15, so the joined file columns begin at 16 (fileStart);
	 * adding a column here means moving fileStart.
	 */
	private static final String CHAT_COLUMNS = "c._id,c.msgId,c.cid,c.name,c.phone,c.content,c.type,c.msgMode,c.date,"
			+ "c.isCome,c.isRead,c.read,c.readContactIDs,c.readTime,c.seq,c.status";
	private static final String RECENT_COLUMNS = "uid,name,members,date,content,type,nameType,read,topTime,impFlag,disturbing";
	private static final String TRAN_COLUMNS = "_id,conversationId,name,members,type,date,managerId,nameType,isNetGroup,msgToken";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private ContactDao contactDao;
	private DeptDao deptDao;

	public MsgDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
		contactDao = new ContactDao(context);
		deptDao = new DeptDao(context);
	}

	private static String user() {
		return String.valueOf(MainApplication.contactId);
	}

	/**
	 * For example args(5) gives [user, "5"] and args() gives [user]; it only fits SQL whose first
	 * placeholder is currentContactId.
	 */
	private static String[] args(Object... args) {
		String[] all = new String[args.length + 1];
		all[0] = user();
		for (int i = 0; i < args.length; i++) {
			all[i + 1] = String.valueOf(args[i]);
		}
		return all;
	}

	/**
	 * A null array gives ""; ["3_1", "1_2"] gives "3_1,1_2".
	 */
	private static String join(String[] ids) {
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (String id : ids) {
				sb.append(sb.length() > 0 ? "," : "").append(id);
			}
		}
		return sb.toString();
	}

	private static String[] split(String members) {
		// Empty input gives an empty array rather than the one-element [""] that "".split(",")
		// would return.
		return members == null || members.length() == 0 ? new String[0] : members.split(",");
	}

	/** "3_12" 中的 12 */
	private static long idOf(String member) {
		// Takes everything after the first underscore, so "-1_5" gives 5; a string without "_" is
		// parsed whole, and non-numeric text throws NumberFormatException.
		return Long.parseLong(member.substring(member.indexOf('_') + 1));
	}

	/**
	 * Reads the first column of the first row as an int, or 0 with no rows; besides counts it is
	 * used to read single values such as _id, isRead and sync_photo.
	 */
	private int count(String sql, String[] selectionArgs) {
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	private String string(String sql, String[] selectionArgs) {
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	// ---------------------------------------------------------------- 消息表

	/** 会话的消息表名，按当前用户与会话 uid 区分（负数 uid 记作 n+绝对值） */
	private static String tableName(int uid) {
		// For example, contactId 7 and uid 12 give "Msg_7_12", and uid -3 gives "Msg_7_n3", since
		// a minus sign cannot appear in a bare table name.
		return "Msg_" + MainApplication.contactId + "_" + (uid < 0 ? "n" + (-uid) : String.valueOf(uid));
	}

	private boolean tableExists(String table) {
		// Checks the Msg_Tables registry rather than the schema, so a table that exists but was
		// never registered counts as missing.
		return count("select count(*) from Msg_Tables where currentContactId = ? and tableName = ?", args(table)) > 0;
	}

	/** 返回会话的消息表名，表不存在时建表并登记到 Msg_Tables */
	private String ensureTable(int uid) {
		String table = tableName(uid);
		if (!tableExists(table)) {
			// IF NOT EXISTS keeps this from failing when the table exists but was never
			// registered; registration then follows.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT,"
					+ " cid INTEGER, name TEXT, phone TEXT, content TEXT, type INTEGER, msgMode INTEGER, date TEXT,"
					+ " isCome INTEGER, isRead INTEGER, read INTEGER, readContactIDs TEXT, readTime TEXT, seq INTEGER,"
					+ " status INTEGER)");
			ContentValues values = new ContentValues();
			values.put("tableName", table);
			values.put("currentContactId", MainApplication.contactId);
			db.insert("Msg_Tables", null, values);
		}
		return table;
	}

	private void dropTable(int uid) {
		String table = tableName(uid);
		if (tableExists(table)) {
			// The table is dropped before its registry row is deleted; a table that is not
			// registered is left alone.
			db.execSQL("DROP TABLE IF EXISTS " + table);
			db.delete("Msg_Tables", "currentContactId = ? and tableName = ?", args(table));
		}
	}

	/** 查询会话的消息，附带文件记录；会话还没有消息表时返回空列表 */
	private List<Chat> queryChats(int uid, String tail, String... tailArgs) {
		// The table name comes from tableName and is built only from numbers; tail is raw SQL
		// appended after the join, such as ordering and limits.
		List<Chat> list = new ArrayList<Chat>();
		String table = tableName(uid);
		if (!tableExists(table)) {
			return list;
		}
		// Bind order is [uid, user] for the join subquery, then tailArgs for placeholders in tail.
		String[] selectionArgs = new String[tailArgs.length + 2];
		selectionArgs[0] = String.valueOf(uid);
		selectionArgs[1] = user();
		System.arraycopy(tailArgs, 0, selectionArgs, 2, tailArgs.length);
		// Filtering file rows to this conversation and user before joining on msg_chat_id stops a
		// file from another conversation whose msg_chat_id happens to equal a row id here from
		// being attached.
		Cursor cursor = db.rawQuery("select " + CHAT_COLUMNS + ",f.* from " + table + " c left join (select "
				+ FileTransferDao.COLUMNS + " from T_FileSendInfo where chat_id = ? and currentContactId = ?) f"
				+ " on f.msg_chat_id = c._id " + tail, selectionArgs);
		int fileStart = 16;
		while (cursor.moveToNext()) {
			Chat chat = new Chat();
			chat.setId(cursor.getInt(0));
			chat.setTbId(uid);
			chat.setMsgId(cursor.getString(1));
			chat.setCid(cursor.getLong(2));
			chat.setName(cursor.getString(3));
			chat.setPhone(cursor.getString(4));
			chat.setContent(cursor.getString(5));
			chat.setType(cursor.getInt(6));
			chat.setMsgMode(cursor.getInt(7));
			chat.setDate(cursor.getString(8));
			chat.setIsCome(cursor.getInt(9));
			chat.setIsRead(cursor.getInt(10));
			chat.setRead(cursor.getInt(11));
			chat.setReadContactIDs(cursor.getString(12));
			chat.setReadTime(cursor.getString(13));
			chat.setSeq(cursor.getInt(14));
			chat.setStatus(cursor.getInt(15));
			// A null _id at the file offset means the left join found no file record for this
			// message.
			if (!cursor.isNull(fileStart)) {
				chat.setFile(FileTransferDao.read(cursor, fileStart));
			}
			list.add(chat);
		}
		cursor.close();
		return list;
	}

	/**
	 * 一页消息（20 条），offset 为已加载的条数；按时间先后排列，越早的越靠前
	 */
	public List<Chat> queryChats(int uid, int offset) {
		// Rows are fetched newest first and then reversed. With _ids 1 to 45, offset 0 returns 26
		// to 45 and offset 20 returns 6 to 25, each oldest first.
		List<Chat> list = queryChats(uid, "order by c._id desc limit ? offset ?", String.valueOf(PAGE_SIZE),
				String.valueOf(offset));
		Collections.reverse(list);
		return list;
	}

	/** 会话的最后一条消息，没有消息时为 null */
	public Chat getLastMsg(int uid) {
		List<Chat> list = queryChats(uid, "order by c._id desc limit 1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 保存一条消息；file 为空时取 chat 自带的文件。有文件名的文件同时写入 T_FileSendInfo。
	 * 保存后 chat 的 id 为消息行 id、tbId 为会话 uid，文件的 _id 为文件记录行 id
	 */
	public void insertChat(int uid, Chat chat, FileSendInfo file) {
		String table = ensureTable(uid);
		ContentValues values = new ContentValues();
		values.put("msgId", chat.getMsgId());
		values.put("cid", chat.getCid());
		values.put("name", chat.getName());
		values.put("phone", chat.getPhone());
		values.put("content", chat.getContent());
		values.put("type", chat.getType());
		values.put("msgMode", chat.getMsgMode());
		values.put("date", chat.getDate());
		values.put("isCome", chat.getIsCome());
		values.put("isRead", chat.getIsRead());
		values.put("read", chat.getRead());
		values.put("readContactIDs", chat.getReadContactIDs());
		values.put("readTime", chat.getReadTime());
		values.put("seq", chat.getSeq());
		values.put("status", chat.getStatus());
		// The table is ensured first, so the first message of a conversation creates and registers
		// its table; the row id is narrowed to int for Chat.
		int rowId = (int) db.insert(table, null, values);
		chat.setId(rowId);
		chat.setTbId(uid);
		// An explicit file argument takes precedence over the one already on the chat, and is then
		// attached to the chat.
		FileSendInfo f = file != null ? file : chat.getFile();
		// Without a fileName no file row is written, so queryChats will return this message
		// without a file.
		if (f != null && f.fileName != null) {
			if (f != chat.getFile()) {
				chat.setFile(f);
			}
			// Linking the record to the message row and conversation is what lets queryChats' join
			// find it again.
			f.msg_chat_id = rowId;
			f.chat_id = uid;
			ContentValues fv = new ContentValues();
			fv.put("senderId", f.senderId);
			fv.put("recipientId", f.recipientId);
			fv.put("fileLength", f.fileLength);
			fv.put("fileName", f.fileName);
			fv.put("position", f.position);
			fv.put("sourceId", f.sourceId);
			fv.put("optType", f.optType);
			fv.put("serverInfo", f.serverInfo);
			// A file without its own send time takes the message date.
			fv.put("sendTime", f.sendTime != null ? f.sendTime : String.valueOf(chat.getDate()));
			fv.put("uploadState", f.uploadState);
			fv.put("downState", f.downState);
			fv.put("filePath", f.filePath);
			fv.put("realFileName", f.realFileName);
			fv.put("msg_chat_id", rowId);
			fv.put("chat_id", uid);
			fv.put("previewName", f.previewName);
			fv.put("cancelType", f.cancelType);
			fv.put("videoDuration", f.videoDuration);
			fv.put("playState", f.playState);
			fv.put("currentContactId", MainApplication.contactId);
			// The new row id is kept on the file object; FileTransferDao.updateSourceId later keys
			// on it.
			f._id = db.insert("T_FileSendInfo", null, fv);
		}
	}

	public void insertChats(int uid, List<Chat> chats) {
		// One transaction around all inserts; the table creation done by the first insertChat is
		// rolled back too if a later insert throws.
		db.beginTransaction();
		try {
			for (Chat chat : chats) {
				insertChat(uid, chat, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 按 msgId（没有时按消息行 id）定位消息 */
	private String chatWhere(Chat chat) {
		// chatWhere and chatKey must agree: a non-null msgId selects by msgId, otherwise by the
		// row id kept in Chat.id.
		return chat.getMsgId() != null ? "msgId = ?" : "_id = ?";
	}

	private String[] chatKey(Chat chat) {
		return new String[] { chat.getMsgId() != null ? chat.getMsgId() : String.valueOf(chat.getId()) };
	}

	/** 保存消息状态的变化（发送状态、已读、阅读时间、已读人员、内容） */
	public void updateChat(Chat chat) {
		// tbId must hold the conversation uid, as set by insertChat and queryChats; a missing
		// table makes this a no-op.
		String table = tableName(chat.getTbId());
		if (!tableExists(table)) {
			return;
		}
		ContentValues values = new ContentValues();
		// Only the mutable fields are written; msgId, cid, sender details and date keep their
		// stored values.
		values.put("content", chat.getContent());
		values.put("type", chat.getType());
		values.put("isRead", chat.getIsRead());
		values.put("read", chat.getRead());
		values.put("readTime", chat.getReadTime());
		values.put("readContactIDs", chat.getReadContactIDs());
		values.put("status", chat.getStatus());
		db.update(table, values, chatWhere(chat), chatKey(chat));
	}

	public void deleteChat(Chat chat) {
		String table = tableName(chat.getTbId());
		if (tableExists(table)) {
			// Only the message row is removed; its T_FileSendInfo record stays.
			db.delete(table, chatWhere(chat), chatKey(chat));
		}
	}

	/** 清空会话的聊天记录，会话本身保留 */
	public void deleteChats(int uid) {
		String table = tableName(uid);
		if (tableExists(table)) {
			// Empties the table but keeps it, and its registration, for later messages.
			db.delete(table, null, null);
		}
		// File records are cleared for the conversation even when no message table exists.
		db.delete("T_FileSendInfo", "chat_id = ? and currentContactId = ?", new String[] { String.valueOf(uid), user() });
	}

	/** 撤回消息：内容换成提示文字，类型改为撤回 */
	public void updateMessageContent(int uid, String content, String msgId) {
		String table = tableName(uid);
		if (tableExists(table)) {
			ContentValues values = new ContentValues();
			values.put("content", content);
			values.put("type", Chat.MSG_TYPE_REVOCATION);
			// Matches by msgId only, so messages stored without a msgId are never changed here.
			db.update(table, values, "msgId = ?", new String[] { msgId });
		}
	}

	/** 消息是否已被自己阅读（1 已读） */
	public int getReadState(String msgId, int uid) {
		String table = tableName(uid);
		// count returns the isRead value of the first matching row; no table or no row gives 0.
		return tableExists(table) ? count("select isRead from " + table + " where msgId = ?", new String[] { msgId }) : 0;
	}

	/** 自己阅读该消息的时间 */
	public String getReceiveTime(String msgId, int uid) {
		String table = tableName(uid);
		return tableExists(table) ? string("select readTime from " + table + " where msgId = ?", new String[] { msgId }) : null;
	}

	/** 已读人员，格式 "联系人id_阅读时间,..." */
	public String getReadContactIds(int uid, String msgId) {
		String table = tableName(uid);
		return tableExists(table) ? string("select readContactIDs from " + table + " where msgId = ?", new String[] { msgId }) : null;
	}

	public void updateReadInfo(String msgId, int uid, String readContactIDs) {
		String table = tableName(uid);
		if (tableExists(table)) {
			ContentValues values = new ContentValues();
			values.put("readContactIDs", readContactIDs);
			db.update(table, values, "msgId = ?", new String[] { msgId });
		}
	}

	/**
	 * 已处理消息的 msgId 与发送时间（毫秒），用于去重；只取 uids 各会话中不晚于 target 的消息
	 */
	public Map<String, Long> queryMsgMap(List<Integer> uids, long target) {
		// Each registered table is scanned in full and dates are filtered in Java; a msgId found
		// in more than one conversation keeps the value from the later uid in the list.
		Map<String, Long> map = new HashMap<String, Long>();
		for (Integer uid : uids) {
			String table = tableName(uid);
			if (!tableExists(table)) {
				continue;
			}
			Cursor cursor = db.rawQuery("select msgId, date from " + table + " where msgId is not null", null);
			while (cursor.moveToNext()) {
				long time = parseTime(cursor.getString(1));
				// Dates that fail to parse become 0 and so pass the filter for any target of 0 or
				// more.
				if (time <= target) {
					map.put(cursor.getString(0), time);
				}
			}
			cursor.close();
		}
		return map;
	}

	/** yyMMddHHmmss 或 yyyyMMddHHmmss 转为毫秒，无法解析时为 0 */
	private static long parseTime(String date) {
		if (date == null) {
			return 0;
		}
		try {
			// A 12-character value is read with a two-digit year and any other length with four;
			// parsing uses the default time zone, and a fresh formatter is made per call.
			return new SimpleDateFormat(date.length() == 12 ? "yyMMddHHmmss" : "yyyyMMddHHmmss").parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- 会话 Msg_Chat

	private List<TranObject> queryTranObjects(String where, Object... whereArgs) {
		// where is appended after the user filter, and its placeholders take whereArgs in order.
		Cursor cursor = db.rawQuery("select " + TRAN_COLUMNS + " from Msg_Chat where currentContactId = ? and " + where,
				args(whereArgs));
		List<TranObject> list = new ArrayList<TranObject>();
		while (cursor.moveToNext()) {
			TranObject t = new TranObject();
			t.setId(cursor.getInt(0));
			t.setConversationId(cursor.getString(1));
			t.setName(cursor.getString(2));
			// The stored comma list is split back into the recipient id array that join produced
			// on insert.
			t.setRecipientIds(split(cursor.getString(3)));
			t.setType(cursor.getInt(4));
			t.setSendTime(cursor.getString(5));
			t.setManagerId(cursor.getLong(6));
			t.setNameType(cursor.getInt(7));
			t.setIsNetGroup(cursor.getInt(8));
			t.setMsgToken(cursor.getInt(9));
			list.add(t);
		}
		cursor.close();
		return list;
	}

	private static TranObject first(List<TranObject> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** 会话，不存在时为 null */
	public TranObject getTranObject(int uid) {
		return first(queryTranObjects("_id = ?", uid));
	}

	/** 讨论组（非固定群、非单聊）会话，不存在时为 null */
	public TranObject getTempGroup(String conversationId) {
		return first(queryTranObjects("conversationId = ? and isNetGroup = 0", conversationId));
	}

	/** 全部讨论组会话 */
	public List<TranObject> getTempGroups() {
		// ESCAPE makes "_" a literal rather than LIKE's single-character wildcard, so conversation
		// ids containing an underscore, which single chats use, are excluded.
		return queryTranObjects("isNetGroup = 0 and conversationId not like '%\\_%' escape '\\'");
	}

	private void insertTranObject(TranObject obj) {
		ContentValues values = new ContentValues();
		values.put("conversationId", obj.getConversationId());
		values.put("name", obj.getName());
		values.put("members", join(obj.getRecipientIds()));
		values.put("type", obj.getType());
		// A missing send time is stored as "" rather than null.
		values.put("date", obj.getSendTime() != null ? obj.getSendTime() : "");
		values.put("managerId", obj.getManagerId());
		values.put("nameType", obj.getNameType());
		values.put("isNetGroup", obj.getIsNetGroup());
		values.put("msgToken", obj.getMsgToken());
		values.put("currentContactId", MainApplication.contactId);
		// The generated row id becomes the conversation uid, which the message table name and
		// Msg_RecentUser.uid both use.
		obj.setId((int) db.insert("Msg_Chat", null, values));
	}

	/** 新建会话时在会话列表中加一条空记录 */
	private void insertEmptyRecent(TranObject obj) {
		Recent recent = new Recent();
		recent.setUid(obj.getId());
		recent.setName(obj.getName());
		recent.setMembers(join(obj.getRecipientIds()));
		recent.setDate(obj.getSendTime());
		recent.setContent("");
		recent.setType(obj.getType());
		recent.setNameType(obj.getNameType());
		// isCome 1 makes insertRecent neither add unread messages nor mark a draft, so the new
		// entry starts with read 0.
		recent.setIsCome(1);
		insertRecent(recent, 0, false);
	}

	/** 新建讨论组会话（收到讨论组变更时），返回带会话 uid 的对象 */
	public TranObject insertTempGroup(TranObject obj) {
		// Unlike createChat and insertNetGroupChat, no conversation-list entry is added here.
		insertTranObject(obj);
		return obj;
	}

	/**
	 * 打开固定群会话：已有则填入会话 uid 并返回 false，否则新建会话与会话列表记录并返回 true
	 */
	public boolean insertNetGroupChat(TranObject obj) {
		TranObject exists = first(queryTranObjects("conversationId = ? and isNetGroup = 1", obj.getConversationId()));
		if (exists != null) {
			obj.setId(exists.getId());
			return false;
		}
		insertTranObject(obj);
		insertEmptyRecent(obj);
		return true;
	}

	/** 单聊会话是否已存在；存在时把会话 uid、会话号、名称、名称类型填入 obj */
	public boolean existsSingleChat(TranObject obj, String conversationId) {
		TranObject exists = first(queryTranObjects("conversationId = ? and isNetGroup = 0", conversationId));
		if (exists == null) {
			return false;
		}
		obj.setId(exists.getId());
		obj.setConversationId(exists.getConversationId());
		obj.setName(exists.getName());
		obj.setNameType(exists.getNameType());
		return true;
	}

	/**
	 * 新建单聊或讨论组会话及其会话列表记录。conversationId 为空时生成讨论组会话号，名称为空时按成员生成，
	 * 讨论组未给出管理员时管理员为自己
	 */
	public void createChat(TranObject obj, long selfId, String conversationId, boolean single) {
		// A generated id is selfId followed by the millisecond clock, for example selfId 7 and
		// clock 1234 give "71234"; having no underscore, it is treated as a group by isNetGroup
		// and getTempGroups.
		obj.setConversationId(conversationId != null ? conversationId : String.valueOf(selfId) + System.currentTimeMillis());
		if (obj.getName() == null) {
			// The name is resolved before the insert, so Msg_Chat and the recent entry get the
			// same name.
			obj.setName(buildChatName(obj.getRecipientIds(), single, selfId));
		}
		if (!single && obj.getManagerId() == 0) {
			obj.setManagerId(selfId);
		}
		insertTranObject(obj);
		insertEmptyRecent(obj);
	}

	/** 成员由服务器维护的群：固定群和讨论组（单聊的会话号含 "_"） */
	public boolean isNetGroup(int uid) {
		TranObject t = getTranObject(uid);
		// Fixed groups are flagged, and a conversation id without "_" marks a discussion group, so
		// only single chats give false.
		return t != null && (t.getIsNetGroup() == 1 || !t.getConversationId().contains("_"));
	}

	/** 自己是否仍在该讨论组中 */
	public boolean isInTempGroup(int uid) {
		TranObject t = getTranObject(uid);
		if (t != null) {
			for (String id : t.getRecipientIds()) {
				if (id.equals("3_" + MainApplication.contactId)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 退出讨论组：把自己从成员中去掉，并从会话列表移除 */
	public void setExited(int uid, boolean exited) {
		TranObject t = getTranObject(uid);
		// Only the exit direction is handled; passing false changes nothing.
		if (!exited || t == null) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		for (String id : t.getRecipientIds()) {
			if (!id.equals("3_" + MainApplication.contactId)) {
				ids.add(id);
			}
		}
		// Messages and the Msg_Chat row stay; only this user's membership and the list entry are
		// removed.
		updateRecipients(t.getConversationId(), ids.toArray(new String[0]), null);
		db.delete("Msg_RecentUser", "currentContactId = ? and uid = ?", args(uid));
	}

	public String getConversationId(int uid) {
		return string("select conversationId from Msg_Chat where currentContactId = ? and _id = ?", args(uid));
	}

	/** 会话号对应的会话 uid，不存在时为 0 */
	public int getUidByConversationId(String conversationId) {
		// count reads the _id of the first matching row, so a missing conversation gives 0.
		return count("select _id from Msg_Chat where currentContactId = ? and conversationId = ?", args(conversationId));
	}

	/** groupType 为 1 时查固定群，否则查单聊或讨论组；不存在时为 0 */
	public int getConversationUid(String conversationId, int groupType) {
		// Any groupType other than 1 is mapped to 0 before binding.
		return count("select _id from Msg_Chat where currentContactId = ? and conversationId = ? and isNetGroup = ?",
				args(conversationId, groupType == 1 ? 1 : 0));
	}

	/** 讨论组升级为固定群：换成群 id 并标记为固定群 */
	public void replaceConversationId(String oldId, String newId) {
		ContentValues values = new ContentValues();
		values.put("conversationId", newId);
		values.put("isNetGroup", 1);
		// The uid is unchanged, so the conversation keeps its message table and history after the
		// id switch.
		db.update("Msg_Chat", values, "currentContactId = ? and conversationId = ?", args(oldId));
	}

	/** 会话成员中联系人的 id */
	public List<Long> getMemberIds(String conversationId) {
		List<Long> ids = new ArrayList<Long>();
		String members = string("select members from Msg_Chat where currentContactId = ? and conversationId = ?",
				args(conversationId));
		for (String id : split(members)) {
			// Department entries are skipped; every other entry, whatever its prefix, is parsed
			// with idOf.
			if (!id.startsWith("1_")) {
				ids.add(idOf(id));
			}
		}
		return ids;
	}

	/** 修改会话成员，name 不为空时同时修改会话名称 */
	public void updateRecipients(String conversationId, String[] ids, String name) {
		ContentValues values = new ContentValues();
		values.put("members", join(ids));
		if (name != null) {
			values.put("name", name);
		}
		db.update("Msg_Chat", values, "currentContactId = ? and conversationId = ?", args(conversationId));
	}

	/** 按服务端的讨论组信息更新会话成员与名称 */
	public void updateTempGroup(TempGroupInfoFull info) {
		// Only an existing discussion group is updated; unknown group ids are ignored.
		TranObject t = getTempGroup(info.getGroupId());
		if (t == null) {
			return;
		}
		String name = info.getGroupName();
		if (name == null || name.length() == 0) {
			// An empty server name falls back to one built from the members, leaving out the
			// current user.
			name = buildChatName(info.getRecipientIds(), false, MainApplication.contactId);
		}
		updateRecipients(info.getGroupId(), info.getRecipientIds(), name);
		// Both Msg_Chat and the list entry get the same members and name so the two views stay in
		// step.
		updateRecentMembers(t.getId(), info.getRecipientIds(), name);
	}

	public void updateChatName(int uid, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.update("Msg_Chat", values, "currentContactId = ? and _id = ?", args(uid));
	}

	/** 修改会话名称及名称类型（1 按成员生成，2 自定义） */
	public void updateHistoryName(int uid, String name, int nameType) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("nameType", nameType);
		db.update("Msg_Chat", values, "currentContactId = ? and _id = ?", args(uid));
	}

	public void updateTempGroupName(String conversationId, String name) {
		// Delete then insert keeps one name row per conversation and user.
		db.delete("T_TEMP_GROUP_NAME", "currentContactId = ? and conversationId = ?", args(conversationId));
		ContentValues values = new ContentValues();
		values.put("conversationId", conversationId);
		values.put("tempGroupName", name);
		values.put("currentContactId", MainApplication.contactId);
		db.insert("T_TEMP_GROUP_NAME", null, values);
	}

	/** 当前用户的全部会话 uid */
	public List<Integer> getSessionList() {
		Cursor cursor = db.rawQuery("select _id from Msg_Chat where currentContactId = ?", args());
		List<Integer> list = new ArrayList<Integer>();
		while (cursor.moveToNext()) {
			list.add(cursor.getInt(0));
		}
		cursor.close();
		return list;
	}

	/**
	 * 会话中有文件正在传输时为 1，有失败或暂停的文件时为 2，否则为 0（自己发送的看上传状态，收到的看下载状态）
	 */
	public int getFileState(int uid) {
		// Each file is judged by its direction: upload state when the current user sent it,
		// download state otherwise.
		Cursor cursor = db.rawQuery("select case when senderId = ? then uploadState else downState end from T_FileSendInfo"
				+ " where currentContactId = ? and chat_id = ?", new String[] { user(), user(), String.valueOf(uid) });
		int state = 0;
		while (cursor.moveToNext()) {
			int s = cursor.getInt(0);
			if (s == 1) {
				state = 1;
				// Transferring outranks failure, so the scan stops at the first 1; states [2, 0,
				// 1] give 1 and [0, 2] give 2.
				break;
			} else if (s == 2) {
				state = 2;
			}
		}
		cursor.close();
		return state;
	}

	/**
	 * 删除会话：从会话列表移除；deleteMessages 为 true 时同时删除会话、消息表、草稿与文件记录
	 */
	public void deleteConversation(int uid, boolean deleteMessages) {
		// One argument pair [user, uid] fits all four deletes because each where clause has the
		// shape "currentContactId = ? and X = ?".
		String[] where = args(uid);
		db.delete("Msg_RecentUser", "currentContactId = ? and uid = ?", where);
		if (deleteMessages) {
			db.delete("Msg_Chat", "currentContactId = ? and _id = ?", where);
			db.delete("msg_draft", "currentContactId = ? and uid = ?", where);
			db.delete("T_FileSendInfo", "currentContactId = ? and chat_id = ?", where);
			// The message table is dropped last, after its conversation, draft and file rows.
			dropTable(uid);
		}
	}

	// ---------------------------------------------------------------- 成员与名称（读组织通讯录）

	/**
	 * 展开成员：部门 "1_部门id" 换成其下（含下级部门）全部联系人 "3_联系人id"，加入自己，去重并排序
	 */
	public String[] expandRecipientIds(String[] ids, long selfId) {
		// The TreeSet removes duplicates and sorts as text, so "3_10" comes before "3_9".
		Set<String> result = new TreeSet<String>();
		for (String id : ids) {
			if (id == null) {
				continue;
			}
			if (id.startsWith("1_")) {
				List<Long> deptIds = new ArrayList<Long>();
				// collectDeptIds includes the department itself followed by all its
				// sub-departments.
				deptDao.collectDeptIds(idOf(id), deptIds, new ArrayList<Long>());
				for (Long deptId : deptIds) {
					// One query per department, collecting every contact whose dept_id matches.
					Cursor cursor = db.rawQuery("select _id from T_GroupContacts where currentContactId = ? and dept_id = ?",
							args(deptId));
					while (cursor.moveToNext()) {
						result.add("3_" + cursor.getLong(0));
					}
					cursor.close();
				}
			} else {
				result.add(id);
			}
		}
		// The caller's own id is always added; getGroupContacts passes 0 and then filters "3_0"
		// back out.
		result.add("3_" + selfId);
		return result.toArray(new String[0]);
	}

	/** 成员对应的已选联系人（联系人与部门），已不在通讯录中的成员不返回 */
	public ArrayList<SelectedContact> getSelectedContacts(String[] recipientIds) {
		ArrayList<SelectedContact> list = new ArrayList<SelectedContact>();
		for (String id : recipientIds) {
			// Departments are kept only if their name still resolves, and contacts only if the
			// lookup finds them.
			if (id.startsWith("1_")) {
				String deptName = deptDao.getDeptName(idOf(id));
				if (deptName != null) {
					SelectedContact dept = new SelectedContact();
					dept.selected_dept_id = idOf(id);
					dept.selected_dept_name = deptName;
					list.add(dept);
				}
				continue;
			}
			GrpContact c = contactDao.getContactById(idOf(id));
			if (c != null) {
				SelectedContact s = new SelectedContact();
				s.selected_contact_id = c.get_id();
				s.selected_contact_name = c.getName();
				s.selected_phone = c.getPhone();
				s.selected_position = c.getPosition();
				s.dept_id = c.getDept_id();
				s.selected_dept_name = c.getDeptName();
				s.openLev = c.getOpenLev();
				s.openAccount = c.getOpenAccount();
				s.pinyin = c.fullNamePy;
				s.name_pinyin_first = c.firstNamePy;
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * 短信接收人：联系人 "3_id"、部门 "1_id"（含下级部门的联系人）、号码 "-1_号码"，每个联系人一项
	 */
	public List<GrpContact> getGroupContacts(String[] keys) {
		Set<String> ids = new LinkedHashSet<String>();
		List<GrpContact> list = new ArrayList<GrpContact>();
		for (String key : keys) {
			// A bare phone number becomes a placeholder contact with id -1, whose name and phone
			// are both the number.
			if (key.startsWith("-1_")) {
				GrpContact c = new GrpContact();
				c.set_id(-1);
				c.setName(key.substring(3));
				c.setPhone(key.substring(3));
				list.add(c);
			} else {
				// Each key is expanded separately and deduplicated across keys in first-seen
				// order; all phone-number entries precede the resolved contacts in the result.
				for (String id : expandRecipientIds(new String[] { key }, 0)) {
					if (!id.equals("3_0")) {
						ids.add(id);
					}
				}
			}
		}
		for (String id : ids) {
			GrpContact c = contactDao.getContactById(idOf(id));
			if (c != null) {
				list.add(c);
			}
		}
		return list;
	}

	/** 成员姓名、姓名拼音首字母、姓名全拼，各自以逗号连接，三者以冒号分隔 */
	public String getMemberNames(String[] members) {
		StringBuilder names = new StringBuilder();
		StringBuilder firstPy = new StringBuilder();
		StringBuilder fullPy = new StringBuilder();
		// Departments are skipped, and members missing from T_GroupContacts add nothing to any of
		// the three lists.
		for (String id : members) {
			if (id.startsWith("1_")) {
				continue;
			}
			Cursor cursor = db.rawQuery("select name, firstNamePy, fullNamePy from T_GroupContacts where currentContactId = ?"
					+ " and _id = ? limit 1", args(idOf(id)));
			if (cursor.moveToFirst()) {
				// A single separator keeps the three lists aligned; for example two members give
				// "A,B:a,b:ab,cd".
				String sep = names.length() > 0 ? "," : "";
				names.append(sep).append(cursor.getString(0));
				firstPy.append(sep).append(cursor.getString(1));
				fullPy.append(sep).append(cursor.getString(2));
			}
			cursor.close();
		}
		return names + ":" + firstPy + ":" + fullPy;
	}

	/** 会话名称：单聊为对方姓名，讨论组为除自己外的成员姓名（以“、”连接） */
	public String buildChatName(String[] ids, boolean single, long selfId) {
		// Returns "" when nothing resolves; in single mode the first name that resolves is
		// returned at once.
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			String name;
			if (id.startsWith("1_")) {
				name = deptDao.getDeptName(idOf(id));
			} else if (idOf(id) == selfId) {
				continue;
			} else {
				name = contactDao.getName(idOf(id));
			}
			if (name != null) {
				if (single) {
					return name;
				}
				sb.append(sb.length() > 0 ? "、" : "").append(name);
			}
		}
		return sb.toString();
	}

	public String queryPhone(String contactId) {
		// contactId must be numeric text or parseLong throws.
		return contactDao.getPhoneById(Long.parseLong(contactId));
	}

	/** 联系人头像的同步状态（sync_photo），查不到时为 0 */
	public int getPhotoState(String contactId) {
		if (contactId == null) {
			return 0;
		}
		// Uses count to read the sync_photo value of the first matching contact.
		return count("select sync_photo from T_GroupContacts where currentContactId = ? and _id = ? limit 1", args(contactId));
	}

	// ---------------------------------------------------------------- 会话列表 Msg_RecentUser

	private List<Recent> queryRecents(String where, Object... whereArgs) {
		return queryRecents(MainApplication.contactId, where, whereArgs);
	}

	private List<Recent> queryRecents(long contactId, String where, Object... whereArgs) {
		String[] selectionArgs = args(whereArgs);
		// The user slot set by args is overwritten, so getRecentList can read the list of an
		// account other than the current one.
		selectionArgs[0] = String.valueOf(contactId);
		Cursor cursor = db.rawQuery("select " + RECENT_COLUMNS + " from Msg_RecentUser where currentContactId = ? and " + where,
				selectionArgs);
		List<Recent> list = new ArrayList<Recent>();
		while (cursor.moveToNext()) {
			Recent r = new Recent();
			r.setUid(cursor.getInt(0));
			r.setName(cursor.getString(1));
			r.setMembers(cursor.getString(2));
			r.setDate(cursor.getString(3));
			r.setContent(cursor.getString(4));
			r.setType(cursor.getInt(5));
			r.setNameType(cursor.getInt(6));
			r.setRead(cursor.getInt(7));
			r.setTopTime(cursor.getString(8));
			r.setImpFlag(cursor.getInt(9));
			r.setDisturbing(cursor.getInt(10));
			List<Long> idList = new ArrayList<Long>();
			for (String id : split(r.getMembers())) {
				// Departments and negative-prefixed entries such as "-1_..." are left out of the
				// contact id list.
				if (!id.startsWith("1_") && !id.startsWith("-")) {
					idList.add(idOf(id));
				}
			}
			r.setIdList(idList);
			// Single only when members is exactly one entry of the form "3_" plus digits.
			r.setSingle(r.getMembers() != null && r.getMembers().matches("3_\\d+"));
			list.add(r);
		}
		cursor.close();
		return list;
	}

	/**
	 * 用户 contactId 的会话列表：置顶的在前（后置顶的更靠前），其余按最后消息时间由新到旧
	 */
	public List<Recent> getRecentList(long contactId) {
		// Unpinned rows, with null, "" or "0", sort as 0 behind any pin, and a larger topTime
		// comes first; 12-character dates get "20" prefixed so they compare as text against
		// 14-character ones.
		return queryRecents(contactId, "1 = 1 order by case when topTime is null or topTime = '' or topTime = '0' then 0"
				+ " else cast(topTime as integer) end desc, case when length(date) = 12 then '20' || date else date end desc");
	}

	public Recent queryRecent(int uid) {
		List<Recent> list = queryRecents("uid = ?", uid);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 新增或更新会话列表记录并返回保存后的记录。isCome 为 0（收到的消息）时未读数加 unreadAdd，
	 * 为 -1 时记为草稿（read = -1），其余保留原未读数；resetUnread 为 true 时未读数直接置为 unreadAdd
	 */
	public Recent insertRecent(Recent recent, int unreadAdd, boolean resetUnread) {
		Recent old = queryRecent(recent.getUid());
		// A draft marker (-1) counts as 0 before adding. For example, old 3 with isCome 0 and add
		// 1 gives 4, old -1 gives 1, isCome 1 keeps 3, and resetUnread gives unreadAdd.
		int read = old == null || old.getRead() < 0 ? 0 : old.getRead();
		if (resetUnread) {
			read = unreadAdd;
		} else if (recent.getIsCome() == 0) {
			read += unreadAdd;
		} else if (recent.getIsCome() == -1) {
			read = -1;
		}
		ContentValues values = new ContentValues();
		// Null name or members are left out so an update keeps the stored values.
		if (recent.getName() != null) {
			values.put("name", recent.getName());
		}
		if (recent.getMembers() != null) {
			values.put("members", recent.getMembers());
		}
		values.put("date", recent.getDate() != null ? recent.getDate() : "");
		values.put("content", recent.getContent());
		values.put("type", recent.getType());
		values.put("impFlag", recent.getImpFlag());
		values.put("read", read);
		if (old == null) {
			// uid, nameType and owner are written only on insert, so later calls never change
			// nameType.
			values.put("uid", recent.getUid());
			values.put("nameType", recent.getNameType());
			values.put("currentContactId", MainApplication.contactId);
			db.insert("Msg_RecentUser", null, values);
		} else {
			db.update("Msg_RecentUser", values, "currentContactId = ? and uid = ?", args(recent.getUid()));
		}
		// Reads back the row so callers also get columns not written here, such as topTime and
		// disturbing.
		return queryRecent(recent.getUid());
	}

	/** 从会话列表中隐藏（移除）该会话，会话与消息保留 */
	public void setRecentHidden(int uid, boolean hidden) {
		if (hidden) {
			db.delete("Msg_RecentUser", "currentContactId = ? and uid = ?", args(uid));
		}
	}

	private void updateRecent(int uid, String column, Object value) {
		ContentValues values = new ContentValues();
		// Non-null values are written as text; null clears the column.
		values.put(column, value == null ? null : String.valueOf(value));
		db.update("Msg_RecentUser", values, "currentContactId = ? and uid = ?", args(uid));
	}

	/** 修改会话列表中的成员，name 不为空时同时修改名称 */
	public void updateRecentMembers(int uid, String[] ids, String name) {
		updateRecent(uid, "members", join(ids));
		if (name != null) {
			updateRecent(uid, "name", name);
		}
	}

	public void updateName(int uid, String name) {
		updateRecent(uid, "name", name);
	}

	public void updateRecentName(int uid, String name, int nameType) {
		updateRecent(uid, "name", name);
		updateRecent(uid, "nameType", nameType);
	}

	/** 所有未读数之和 */
	public int getUnreadCount() {
		// Only positive counts are summed, so drafts marked -1 do not lower the total.
		return count("select sum(read) from Msg_RecentUser where currentContactId = ? and read > 0", args());
	}

	/** 会话的未读数（草稿与不存在时为 0） */
	public int getUnreadCount(int uid) {
		// Math.max turns a draft's -1 into 0, and count already gives 0 for a missing row.
		return Math.max(0, count("select read from Msg_RecentUser where currentContactId = ? and uid = ?", args(uid)));
	}

	public void setUnreadCount(int uid, int count) {
		updateRecent(uid, "read", count);
	}

	/** 置顶时间，"0" 为取消置顶 */
	public void updateTopTime(int uid, String topTime) {
		updateRecent(uid, "topTime", topTime);
	}

	public List<Integer> getTopUids() {
		List<Integer> uids = new ArrayList<Integer>();
		// Same pinned test as getRecentList's ordering; no order is applied to the returned uids.
		for (Recent r : queryRecents("topTime is not null and topTime <> '' and topTime <> '0'")) {
			uids.add(r.getUid());
		}
		return uids;
	}

	/** 免打扰：1 开启，0 关闭 */
	public void setDisturbing(int uid, int flag) {
		updateRecent(uid, "disturbing", flag);
	}

	/** 会话列表中显示的最后一条消息内容 */
	public void updateLastContent(int uid, String content) {
		updateRecent(uid, "content", content);
	}

	// ---------------------------------------------------------------- 草稿 msg_draft

	public String queryDraft(int uid) {
		return string("select content from msg_draft where currentContactId = ? and uid = ?", args(uid));
	}

	public void clearDraft(int uid) {
		db.delete("msg_draft", "currentContactId = ? and uid = ?", args(uid));
	}

	/** 保存草稿（覆盖原有草稿） */
	public void updateDraft(int uid, String content) {
		// Delete then insert keeps at most one draft per conversation and user; the two steps
		// share no transaction.
		clearDraft(uid);
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("content", content);
		values.put("currentContactId", MainApplication.contactId);
		db.insert("msg_draft", null, values);
	}

	// ---------------------------------------------------------------- 待回的已读回执 T_MSGSTATUSREFER

	/** 记下对方要求的已读回执，等自己阅读该消息后再发送 */
	public void saveReadReq(MsgReadedReq req) {
		ContentValues values = new ContentValues();
		values.put("msgId", req.getMsgId());
		values.put("conversationId", req.getConversationId());
		values.put("sendId", req.getSendId());
		values.put("groupType", req.getGrouptype());
		values.put("currentContactId", MainApplication.contactId);
		// Inserts without checking for an existing request for the same msgId; findReadReq returns
		// the first match.
		db.insert("T_MSGSTATUSREFER", null, values);
	}

	/** 该消息待回的已读回执，没有时为 null */
	public MsgReadedReq findReadReq(String msgId) {
		Cursor cursor = db.rawQuery("select msgId, conversationId, sendId, groupType from T_MSGSTATUSREFER"
				+ " where currentContactId = ? and msgId = ?", args(msgId));
		MsgReadedReq req = null;
		if (cursor.moveToFirst()) {
			req = new MsgReadedReq();
			req.setMsgId(cursor.getString(0));
			req.setConversationId(cursor.getString(1));
			req.setSendId(cursor.getString(2));
			req.setGrouptype(cursor.getInt(3));
		}
		cursor.close();
		return req;
	}

	/** 已读回执已发出，不再等待 */
	public void markRead(String msgId) {
		// Removes every pending receipt for that msgId under the current user.
		db.delete("T_MSGSTATUSREFER", "currentContactId = ? and msgId = ?", args(msgId));
	}
}
