/*
 * Stores single, group, offline and system messages under a local conversation uid and refreshes
 * that conversation's recent row, returning a map with "recent" plus "chat" or "chatList".
 * conversationUid maps the conversation id to a uid, creating a missing conversation, and
 * saveRecent writes the last message and defers the stored unread increment to the main thread.
 * The static noticeIds map, locked on itself, keeps each notice bar's notification ids for
 * cancelNotification.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melbevex.ipioffice.activity.MsgChatActivity;
import com.melbevex.ipioffice.activity.WebWorkStreamActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.model.TranObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息入库：把收发的消息存为会话的聊天记录并更新会话列表（返回 "recent"、"chat" 或 "chatList"），
 * 以及当前聊天对象、消息通知的发出和取消。
 */
public class ChatTargetUtil {

	/** 聊天消息通知的 id（MainActivity、聊天页按此 id 取消） */
	private static final int MSG_NOTIFY_ID = 999;

	/** 系统消息会话的 uid */
	private static final int SYSTEM_UID = -1;

	/** 各通知栏会话（uid 为 -2、-3…）已发出的通知 id */
	private static final Map<Integer, List<Integer>> noticeIds = new HashMap<Integer, List<Integer>>();

	private final MsgDao msgDao;
	private final MainApplication app;
	/**
	 * Posts the deferred unread-count updates from saveRecent to the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ChatTargetUtil(MsgDao msgDao, Context context, MainApplication app) {
		this.msgDao = msgDao;
		this.app = app;
	}

	/**
	 * 记下当前打开的会话（-2 为通知公告），该会话的新消息不再计为未读
	 */
	public static void setChatTarget(MainApplication app, int uid) {
		app.setChatUid(uid);
	}

	/**
	 * 取消会话 uid 的通知
	 */
	public static void cancelNotification(MainApplication app, int uid) {
		// The shared chat notification is cancelled only if it was last posted for this uid.
		if (app.getNotifyUid() == uid) {
			NotificationHelper.getInstance().cancel(app, MSG_NOTIFY_ID);
		}
		synchronized (noticeIds) {
			// remove both reads and clears the list, so a second call for the same uid cancels
			// nothing more.
			List<Integer> ids = noticeIds.remove(uid);
			if (ids != null) {
				for (int id : ids) {
					NotificationHelper.getInstance().cancel(app, id);
				}
			}
		}
	}

	/**
	 * 一条单聊或讨论组消息（收到的、自己在其他设备发的 isMyMsg、或本机刚发出的）入库。
	 * 会话不存在时按 conversationId 新建。
	 */
	public HashMap<String, Object> buildMessage(TranObject msg, FileSendInfo file, boolean isMyMsg) {
		// A nonzero id in msg is used directly; otherwise the uid is resolved from the
		// conversation id, and the name, net-group flag and manager id matter only when a
		// conversation is created.
		int uid = msg.getId() != 0 ? msg.getId()
				: conversationUid(msg.getConversationId(), msg.getRecipientIds(), msg.getName(), msg.getIsNetGroup() == 1, msg.getManagerId());
		Chat chat = new Chat();
		chat.setCid(msg.getSenderId());
		chat.setName(app.getGrpContactDao().getName(msg.getSenderId()));
		chat.setContent(msg.getContent());
		chat.setDate(msg.getSendTime());
		chat.setIsCome(msg.getIsCome());
		chat.setMsgId(msg.getMsgId());
		chat.setMsgMode(msg.getMsgMode());
		chat.setSeq(msg.getSeq());
		chat.setType(msg.getType());
		// When isMyMsg is set, status is stored as 1 whatever msg carries.
		chat.setStatus(isMyMsg ? 1 : msg.getStatus());
		chat.setTbId(uid);
		if (file != null) {
			chat.setFile(file);
		}
		msgDao.insertChat(uid, chat, file);
		List<Chat> chats = new ArrayList<Chat>();
		chats.add(chat);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The name in msg wins; if it is empty, the stored conversation's name is used, or an
		// empty string.
		map.put("recent", saveRecent(uid, conversationName(uid, msg.getName()), msg.getRecipientIds(), chats));
		map.put("chat", chat);
		return map;
	}

	/**
	 * 离线的单聊或讨论组消息入库
	 */
	public HashMap<String, Object> buildOfflineMessages(String conversationId, String[] recipientIds, List<Chat> chats) {
		// No name and no net-group flag, so a conversation missing here is created through
		// createChat.
		int uid = conversationUid(conversationId, recipientIds, null, false, 0);
		return saveChats(uid, conversationName(uid, null), recipientIds, chats);
	}

	/**
	 * 固定群消息或系统消息（conversationId 为 "-1"）入库
	 */
	public HashMap<String, Object> buildGroupMessages(String conversationId, String[] recipientIds, List<Chat> chats,
			String name) {
		// The net-group flag gives a missing conversation the given name and nameType 2;
		// conversation id "-1" short-circuits to the system uid.
		return saveChats(conversationUid(conversationId, recipientIds, name, true, 0), name, recipientIds, chats);
	}

	/**
	 * 成员 id 以逗号连接
	 */
	public String buildMembers(String[] ids) {
		// Example: {"12","34","56"} gives "12,34,56"; an empty array gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	/**
	 * 成员（含自己）多于两人为群聊
	 */
	public boolean isGroup(String[] ids) {
		// Example: three ids (the user plus two) is a group; two ids or null is not.
		return ids != null && ids.length > 2;
	}

	/**
	 * 会话新消息通知，点击打开该会话
	 */
	public void notifyMessage(MainApplication app, Recent recent, boolean ring) {
		// Recorded before notifying so cancelNotification can match this uid to the shared id.
		app.setNotifyUid(recent.getUid());
		Intent intent = new Intent(app, MsgChatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("uid", recent.getUid());
		intent.putExtra("read", recent.getRead());
		intent.putExtra("isStick", recent.isStick());
		intent.putExtra("isDisturbing", recent.isDisturbing());
		String text = EmojiLoader.parseEmoji(app, recent.getContent());
		// Example: read 3 and content "hi" shows "[3条]hi"; a single unread shows the text alone.
		if (recent.getRead() > 1) {
			text = "[" + recent.getRead() + "条]" + text;
		}
		NotificationHelper.getInstance().notify(app, MSG_NOTIFY_ID, recent.getName(), text, intent, ring);
	}

	/**
	 * 每条通知公告一个通知（id 为公告 id），点击打开公告页面
	 */
	public void notifyNotices(MainApplication app, List<SystemMsg> notices, boolean ring) {
		for (int i = 0; i < notices.size(); i++) {
			SystemMsg notice = notices.get(i);
			Intent intent = new Intent(app, WebWorkStreamActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("type", notice.busType);
			intent.putExtra("pushUrl", notice.url);
			intent.putExtra("isFromNotification", true);
			intent.putExtra("uid", notice.notificationBarId);
			// The long notice id is narrowed to int, and the same value is stored below for
			// cancelling.
			int id = (int) notice.noticeId;
			NotificationHelper.getInstance().notify(app, id, notice.title, notice.msgContent, intent,
					ring && i == notices.size() - 1);
			app.getNoticeIdList().add(notice.noticeId);
			synchronized (noticeIds) {
				List<Integer> ids = noticeIds.get(notice.notificationBarId);
				if (ids == null) {
					ids = new ArrayList<Integer>();
					noticeIds.put(notice.notificationBarId, ids);
				}
				ids.add(id);
			}
		}
	}

	/**
	 * 会话的 uid；会话不存在时新建（固定群按群名，其余按成员生成名称）
	 */
	private int conversationUid(String conversationId, String[] recipientIds, String name, boolean netGroup, long managerId) {
		if (String.valueOf(SYSTEM_UID).equals(conversationId)) {
			return SYSTEM_UID;
		}
		int uid = msgDao.getUidByConversationId(conversationId);
		// Only a positive uid counts as existing; zero or less leads to creating the conversation.
		if (uid > 0) {
			return uid;
		}
		TranObject obj = new TranObject();
		obj.setConversationId(conversationId);
		obj.setRecipientIds(recipientIds);
		obj.setSendTime(StringUtil.formatNow("yyyyMMddHHmmss"));
		obj.setManagerId(managerId);
		if (netGroup) {
			obj.setName(name);
			obj.setNameType(2);
			obj.setIsNetGroup(1);
			msgDao.insertNetGroupChat(obj);
		} else {
			// The last argument is true unless isGroup holds, i.e. for null or at most two ids.
			msgDao.createChat(obj, MainApplication.contactId, conversationId, !isGroup(recipientIds));
		}
		return obj.getId();
	}

	private String conversationName(int uid, String name) {
		if (StringUtil.isNotEmpty(name)) {
			return name;
		}
		TranObject conversation = msgDao.getTranObject(uid);
		return conversation == null ? "" : conversation.getName();
	}

	private HashMap<String, Object> saveChats(int uid, String name, String[] recipientIds, List<Chat> chats) {
		for (Chat chat : chats) {
			chat.setTbId(uid);
		}
		msgDao.insertChats(uid, chats);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("recent", saveRecent(uid, name, recipientIds, chats));
		map.put("chatList", chats);
		return map;
	}

	/**
	 * 以最后一条消息更新会话列表。收到的消息计入未读：调用方入库后先读此前的未读数（决定是否提醒），
	 * 所以本批在这次处理之后才记入数据库，返回的会话已含本批；前台打开的会话不计。
	 */
	private Recent saveRecent(final int uid, String name, String[] recipientIds, List<Chat> chats) {
		// chats must be non-empty; the last element supplies the date, summary and type of the
		// row.
		Chat last = chats.get(chats.size() - 1);
		int unread = 0;
		for (Chat chat : chats) {
			if (chat.getIsCome() == 0) {
				unread++;
			}
		}
		Recent recent = new Recent();
		recent.setUid(uid);
		recent.setName(name);
		recent.setMembers(recipientIds == null ? "" : buildMembers(recipientIds));
		recent.setDate(last.getDate());
		recent.setContent(summary(last));
		recent.setType(last.getType());
		recent.setIsCome(last.getIsCome());
		Recent saved = msgDao.insertRecent(recent, 0, false);
		final int added = unread;
		// Unread is added only when the last message also has isCome 0; e.g. a batch ending with
		// an isCome 1 message adds none.
		if (added > 0 && last.getIsCome() == 0) {
			// Only the returned object gets the increment now, so callers see the new count before
			// the database does.
			saved.setRead(saved.getRead() + added);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Skipped when this conversation is open and the app is in the foreground;
					// e.g. 3 unread for a background conversation raise the stored count by 3.
					if (uid != app.getChatUid() || app.isInBackground()) {
						msgDao.setUnreadCount(uid, msgDao.getUnreadCount(uid) + added);
					}
				}
			});
		}
		return saved;
	}

	/**
	 * 会话列表中显示的消息摘要
	 */
	private String summary(Chat chat) {
		// Voice, picture and location messages show a bracketed label; other types show their
		// content.
		switch (chat.getType()) {
		case Chat.MSG_TYPE_SOUND:
			return "[语音]";
		case Chat.MSG_TYPE_PICTURE:
			return "[图片]";
		case Chat.MSG_TYPE_LOCATION:
			return "[位置]";
		default:
			return chat.getContent();
		}
	}
}
