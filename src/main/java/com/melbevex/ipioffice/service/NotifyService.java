/*
 * Runs as a foreground Android service that listens for pushed server commands and dispatches them
 * by command number in onResponse to one handler each. Most handlers send a JSON receipt back over
 * the shared WebSocketManager connection, then update the local stores. Those stores are
 * conversations and chats in MsgDao, fixed groups in NetGroupDao, system messages, and file
 * transfers. Each change is announced to the UI through broadcast intents, and some raise a sound,
 * notification or lock-screen popup. Message handlers share the application's msgMap, keyed by
 * message id, to skip messages that already arrived through another command. onCreate must run
 * initCore before initHelpers because the helpers are built from the application object.
 */
package com.melbevex.ipioffice.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LockScreenActivity;
import com.melbevex.ipioffice.activity.VideoCallActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.NetGroupDao;
import com.melbevex.ipioffice.dao.SystemMsgDao;
import com.melbevex.ipioffice.fileThread.BlockLengthStore;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.FileSendInfo;
import com.melbevex.ipioffice.model.MsgReadStatusReq;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.NoticeResp;
import com.melbevex.ipioffice.model.Recent;
import com.melbevex.ipioffice.model.SystemMsg;
import com.melbevex.ipioffice.model.TranObject;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.AppSessionManager;
import com.melbevex.ipioffice.util.AckManager;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.RecipientUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.FileTypeUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.filetransmission.FileOptedTransReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionRsp;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoReq;
import com.melbevex.txl.protocol.message.group.GroupChatMsg;
import com.melbevex.txl.protocol.message.group.GroupChatMsgReq;
import com.melbevex.txl.protocol.message.group.GroupChatMsgRsp;
import com.melbevex.txl.protocol.message.group.GroupInfoFull;
import com.melbevex.txl.protocol.message.group.GroupInfoFullServerReq;
import com.melbevex.txl.protocol.message.group.GroupInvite;
import com.melbevex.txl.protocol.message.group.GroupInviteReq;
import com.melbevex.txl.protocol.message.group.GroupInviteRsp;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsg;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.group.GroupSyncPushReq;
import com.melbevex.txl.protocol.message.group.GroupSyncPushRsp;
import com.melbevex.txl.protocol.message.group.MsgBackOffline;
import com.melbevex.txl.protocol.message.group.TempGroupChange;
import com.melbevex.txl.protocol.message.group.TempGroupChangeInfoRsp;
import com.melbevex.txl.protocol.message.group.TempGroupChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeRsp;
import com.melbevex.txl.protocol.message.group.TempGroupInfoChange;
import com.melbevex.txl.protocol.message.group.TempGroupInfoChangeReq;
import com.melbevex.txl.protocol.message.im.ConversationTopPo;
import com.melbevex.txl.protocol.message.im.ConversationTopServerReq;
import com.melbevex.txl.protocol.message.im.ConversationTopSyncReq;
import com.melbevex.txl.protocol.message.im.MsgBackOfflineReq;
import com.melbevex.txl.protocol.message.im.MsgBackOfflineResp;
import com.melbevex.txl.protocol.message.im.MsgBackServerReq;
import com.melbevex.txl.protocol.message.im.MsgNoticeReq;
import com.melbevex.txl.protocol.message.im.MsgNoticeRes;
import com.melbevex.txl.protocol.message.im.MsgReadedOfflineReq;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;
import com.melbevex.txl.protocol.message.im.NoticePushInfo;
import com.melbevex.txl.protocol.message.im.NoticePushInfoReq;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.ServerOfflineImRsp;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineIm;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineImReq;
import com.melbevex.txl.protocol.message.im.ServerSendBroadReq;
import com.melbevex.txl.protocol.message.im.ServerSendImReq;
import com.melbevex.txl.protocol.message.im.ServerSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.ServerWebRTCCMDReq;
import com.melbevex.txl.protocol.message.im.TempGroupInfoFull;
import com.melbevex.txl.protocol.message.im.TempGroupInfoFullRsp;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * socket消息推送服务类
 *
 */

public class NotifyService extends Service implements ResponseListener {

	/**
	 * Conversation and chat store used by almost every handler; created in initHelpers, so it is
	 * null until onCreate has run.
	 */
	private MsgDao recentDao;

	/**
	 * Resolves sender ids to display names for revocation texts, tip rows and chat names.
	 */
	private ContactDao contactNameResolver;

	/**
	 * Fixed-group store for membership checks, group names and member ids.
	 */
	private NetGroupDao groupDao;

	/**
	 * Shared socket singleton: every receipt goes out through sendText, and this service is added
	 * as its listener in initCore and removed in onDestroy.
	 */
	private WebSocketManager netConnection;
	/**
	 * Transfer records checked before a received file becomes a message, and updated on pause,
	 * cancel or remote operation.
	 */
	private FileTransferDao fileTransferDao;

	private final String tag = NotifyService.class.getName();

	/**
	 * Application object set in initCore; holds the open chat uid, reminder settings, the msgMap
	 * used for de-duplication, notice seqs and the offline-notification flag.
	 */
	private MainApplication app;

	/**
	 * Built in initHelpers from recentDao and app; turns incoming messages into maps with "recent"
	 * and "chat" or "chatList" entries and posts background notifications.
	 */
	private ChatTargetUtil msgAssembler;

	/**
	 * Parses a GBK JSON payload into SmallVideoReq and fills transfer metadata. Type 7 also writes
	 * the Base64-decoded preview into the file directory, and type 12 writes the decoded picture
	 * into the picture directory. Other types, such as 10, keep only metadata. Any failure is
	 * logged and the FileSendInfo built so far is returned, never null, because callers set
	 * videoDuration on it right away.
	 */
	private FileSendInfo buildFileSendInfo(byte[] content, int msgType) {
		FileSendInfo file = new FileSendInfo();
		Gson gson = new Gson();
		try {
			SmallVideoReq req = gson.fromJson(new String(content, "GBK"), SmallVideoReq.class);
			if (msgType == 7) {
				String name = FileTypeUtil.getBaseName(req.getFileName());
				String videoDir = StorageUtil.getFileDir(getApplicationContext());
				// FileTypeUtil picks the stored preview name inside videoDir; only that name is
				// kept, not the full path.
				String videoPrevName = FileTypeUtil.generateFileName(videoDir, name, 1, name);
				byte[] res = Base64.decode(req.getContant(), Base64.DEFAULT);
				String path = videoDir + File.separator + videoPrevName;
				// 保存小视频文件到本地
				CacheDirUtil.getInstance().saveFile(res, path);
				file.previewName = videoPrevName;
			} else if (msgType == 12) {
				String imgDir = StorageUtil.getPicDir(getApplicationContext());
				// The picture is named by the current millisecond, so two pictures saved in the
				// same millisecond would share a path.
				String path = imgDir + File.separator + System.currentTimeMillis() + ".jpg";
				byte[] res = Base64.decode(req.getContant(), Base64.DEFAULT);
				// 保存图片到本地
				CacheDirUtil.getInstance().saveFile(res, path);
				file.filePath = path;
				file.previewName = req.getFileName();
			}
			// Block length is stored under the key sourceId + "BlockLength", the same key
			// handleFileTransmission uses for plain file notices, so downloads of either kind find
			// it.
			BlockLengthStore.put(getApplicationContext(), req.getSourceid() + "BlockLength", req.getBlockLength());
			file.fileLength = req.getFileLength();
			file.fileName = req.getFileName();
			// Same defaults as a plain received file in handleFileTransmission: start at position
			// 0, optType 1, and both upload and download states 0.
			file.position = 0;
			file.sourceId = req.getSourceid();
			file.optType = 1;
			file.serverInfo = req.getServerInfo();
			file.sendTime = req.getSendTime();
			file.uploadState = 0;
			file.downState = 0;

		} catch (JsonSyntaxException e) {
			LogUtil.e(NotifyService.class.getName(), "小视频信息字节数据转化为字符串指定编码错误");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(NotifyService.class.getName(), "小视频信息字节数据转化为字符串指定编码错误");
		} catch (Exception e) {
			LogUtil.e(NotifyService.class.getName(), "小视频信息字节数据转化为字符串指定编码错误");
		}

		return file;
	}

	/**
	 * Deletes the local conversation of a fixed group (group type 1) and broadcasts close=true
	 * with the group id so an open chat for that group can shut itself.
	 */
	private void removeGroupChat(long groupId) {
		recentDao.deleteConversation(recentDao.getConversationUid(String.valueOf(groupId), 1), true);
		Intent removeIntent = new Intent("com.melbevex.ipioffice.action_refresh_conversation_and_chat");
		removeIntent.putExtra("close", true);
		removeIntent.putExtra("groupId", groupId);
		sendBroadcast(removeIntent);
	}

	/**
	 * Writes a temp group's TranObject as a recent entry with count 1; recipient ids are stored
	 * comma-joined, for example ["3_7","3_9"] becomes "3_7,3_9".
	 */
	private void saveRecent(TranObject msg) {
		Recent recent = new Recent();
		recent.setUid(msg.getId());
		recent.setName(msg.getName());
		recent.setMembers(joinWithComma(msg.getRecipientIds()));
		recent.setDate(msg.getSendTime());
		recent.setContent(msg.getContent());
		recentDao.insertRecent(recent, 1, false);
	}

	// 处理从服务器获取的新消息
	private void handleIncomingMessage(final TranObject msg, FileSendInfo fileSendInfo, boolean isMyMsg) {

		// 文件已在传输记录中，发送广播继续下载
		if (fileSendInfo != null && fileTransferDao.hasFile(fileSendInfo.sourceId)) {
			// A file already in the transfer table does not become a second message; the broadcast
			// asks the downloader to resume it by sourceId, and the method ends without any list
			// refresh.
			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_continue_download");
			intent.putExtra("sourceId", fileSendInfo.sourceId);
			sendBroadcast(intent);
			return;
		}

		// The assembler returns the conversation summary under "recent" and the single chat row
		// under "chat"; both are put into broadcasts below.
		HashMap<String, Object> messageMap = msgAssembler.buildMessage(msg, fileSendInfo, isMyMsg);
		Recent recent = (Recent) messageMap.get("recent");
		Chat chat = (Chat) messageMap.get("chat");

		// Read after buildMessage; only a zero count or an @ mention lets the notification and
		// popup code below run.
		int beforeUnreadCount = recentDao
				.getUnreadCount(recent.getUid());

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.setPackage(getPackageName());
		intent.putExtra("recent", recent);
		// The open chat counts only while the screen is unlocked. In the foreground the unread
		// count resets to 0 and the ring is cleared; in the background the ring stays on. The chat
		// screen receives the new row in both cases.
		if (recent.getUid() == app
				.getChatUid() && !isScreenLocked()) {
			if (!AppHelper.isAppInBackground(this)) { // 处于前台
				// 标记已读
				recentDao.setUnreadCount(recent.getUid(), 0);
				recent.setRing(false);
			} else {
				recent.setRing(true);
			}

			// 更新聊天界面
			Intent chatIntent = new Intent();
			chatIntent
					.setAction("com.melbevex.ipioffice.action_flush_msg_chat_list");
			chatIntent.putExtra("chat", chat);
			sendBroadcast(chatIntent);
		} else {
			recent.setRing(true);
		}

		// An @ mention matches "@" plus the current user name, or "@所有成员". For a user named "Li",
		// a text containing "@Li" sets atMsg.
		boolean atMsg = false;
		atMsg = chat.getContent().contains("@" + app.getUserName())
				|| chat.getContent().contains("@所有成员");

		boolean isNeedRing;// 是否需要震动和通知
		// If either reminder-sound setting is non-zero, only @ messages ring. With remindSound 1
		// and msgSound 0, a plain message gives false and an @ message gives true. With both 0,
		// every message rings.
		if (app.getMsgRemind().getRemindSound() != 0
				|| app.getMsgRemind().getMsgSound() != 0) {
			if (!atMsg) {
				isNeedRing = false;
			} else {
				isNeedRing = true;
			}
		} else {
			isNeedRing = true;
		}

		// isMyMsg means the sender id equals this user's contact id; such messages refresh the
		// list with type 1 and never notify.
		if (!isMyMsg) {
			if (beforeUnreadCount == 0 || atMsg) { //未读消息为0  或者  @了我
				// In the background the assembler posts the notification and receives isNeedRing.
				// In the foreground only the sound and vibration of sendNotification play, and
				// only when both the ring flag and isNeedRing are true.
				if (AppHelper.isAppInBackground(this)) {
					msgAssembler.notifyMessage(app, recent, isNeedRing);
				} else if (recent.isRing() && isNeedRing) {
					sendNotification();
				}
				boolean tanpingIsOpen = false;

				// Popup is on only when both popup settings are 0; an @ message pops up on a
				// locked screen even when popup is off.
				if (app.getMsgRemind().getMsgTanping() == 0
						&& app.getMsgRemind().getRemindTanping() == 0) {
					tanpingIsOpen = true;
				}

				//需要弹屏的条件 ：  锁屏状态    且   (弹屏开启   或者   @我的消息)
				if (isScreenLocked() && (tanpingIsOpen || atMsg)) {
					Intent intentLock = new Intent(this, LockScreenActivity.class);
					intentLock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentLock);
				}
			}
			// type 0 marks an incoming message for the list receiver; type 1 below marks the
			// user's own.
			intent.putExtra("type", 0);
			sendBroadcast(intent);

			Intent msgCountIntent = new Intent();
			msgCountIntent.setAction("com.melbevex.ipioffice.action_flush_msg_count");
			sendBroadcast(msgCountIntent);

		} else {
			intent.putExtra("type", 1);
			sendBroadcast(intent);
		}
	}

	/**
	 * Handles a batch of message revocations that arrived while offline. Each revoked row's
	 * content becomes "<name>撤回了一条消息", and the conversation's last content is updated when the
	 * revoked message was its last one. The single 33099 receipt carries every seq in the batch
	 * and is sent only after all rows are updated.
	 */
	private void handleOfflineRevoke(Object object) {
		LogUtil.e("===", "===============服务端转发消息撤回(离线)的处理===============");
		MsgBackOfflineReq req = (MsgBackOfflineReq) object;
		LogUtil.debug(tag, "req:" + req);

		MsgBackOfflineResp resp = new MsgBackOfflineResp();
		resp.setCmd(33099);
		resp.setResult(1);
		resp.setSeq(req.getSeq());
		//拿到撤回消息列表
		List<MsgBackOffline> msgBackList = req.getMsgBackList();
		// One slot per revoked item in list order, filled whether or not the message is found
		// locally.
		int[] seqs = new int[msgBackList.size()];
		boolean isLastMsg = false;
		for (int i = 0; i < msgBackList.size(); i++) {
			MsgBackOffline msg = msgBackList.get(i);
			seqs[i] = msg.getSeq();

			String msgId = msg.getMsgId();
			String conversationId = msg.getConversationId();

			long senderId = msg.getSenderId();
			//根据发送方ID找到联系人名称
			String nickName = contactNameResolver.getName(senderId);
			//拼接撤回消息文案
			String content = nickName + "撤回了一条消息";
			//根据会话ID拿到会话数据
			int uidBack = recentDao.getUidByConversationId(conversationId);
			//更新消息
			recentDao.updateMessageContent(uidBack, content, msgId);
			//撤回的是最后一条消息时，更新最后一条消息记录
			if (recentDao.getLastMsg(uidBack).getMsgId().equals(msgId)) {
				recentDao.updateLastContent(uidBack, content);
				isLastMsg = true;
			}
		}

		resp.setSeqs(seqs);
		netConnection.sendText(new Gson().toJson(resp));

		if (isLastMsg) {
			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
			sendBroadcast(intent);
		}
		LogUtil.e("===", "===============服务端转发消息撤回(离线)处理完成===============");
	}

	/**
	 * 管理员移出讨论组 消息提示
	 */
	private void handleRemovedFromGroup(String groupName, String sendTime) {
		// Records the removal as a system message (type 3, busType 999) and also pushes it into
		// the system conversation as an unread chat row.
		SystemMsg sysMsg = new SystemMsg();
		sysMsg.msgType = 3;
		sysMsg.msgContent = "您被移出了讨论组:" + groupName;
		// A 14-character yyyyMMddHHmmss time loses its first two digits, leaving the 12-character
		// yyMMddHHmmss form used elsewhere; other lengths are kept as is.
		if (sendTime.length() == 14) {
			sendTime = sendTime.substring(2, sendTime.length());
		}
		sysMsg.msgTime = sendTime;
		sysMsg.busType = 999;
		new SystemMsgDao(getBaseContext()).insert(sysMsg);

		List<Chat> chatList = new ArrayList<Chat>();
		Chat chat = new Chat();
		// isCome is set to 0 just before, so the check always passes and status becomes 1.
		chat.setIsCome(0);
		if (chat.getIsCome() == 0) {
			chat.setStatus(1);
		}
		chat.setDate(sendTime);
		chat.setName("系统消息");
		chat.setIsRead(0);
		chat.setContent("您被管理员移出了讨论组:" + groupName);
		chat.setType(0);
		chatList.add(chat);
		if (chatList.size() > 0) {
			// Conversation id "-1" is the system-message conversation; it is passed as not the
			// user's own message so the usual ring and popup rules apply.
			handleNewMessages("-1", null, chatList, "系统消息", false);
		}
	}

	// 通知离线新消息（不包括固定群）
	private void notifyNewMessages(String targetId,
								   String[] recipientIds, List<Chat> chatList) {
		// Used only by handleOfflineIm for one offline batch of a one-to-one or temp-group
		// conversation. The assembler returns the conversation summary and the built chat rows. No
		// sound, notification or popup is started here; handleOfflineIm does that itself.
		HashMap<String, Object> messageMap = msgAssembler.buildOfflineMessages(targetId, recipientIds, chatList);

		Recent recent = (Recent) messageMap.get("recent");
		List<Chat> builtChats = (List<Chat>) messageMap.get("chatList");

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.setPackage(getPackageName());
		intent.putExtra("recent", recent);
		// Only the open chat that is also in the foreground gets its unread count reset and type
		// 0; when backgrounded, the chat screen still receives the rows but the count stays.
		if (recent.getUid() == app
				.getChatUid()) {
			if (!app.isInBackground()) {
				recentDao.setUnreadCount(recent.getUid(), 0);
				intent.putExtra("type", 0);
				recent.setRead(0);
			}

			// 更新聊天界面
			Intent chatIntent = new Intent();
			chatIntent
					.setAction("com.melbevex.ipioffice.action_flush_offline_msg_list");
			chatIntent.putExtra("chatList",
					(Serializable) builtChats);
			sendBroadcast(chatIntent);

		} else {
			// Any other conversation gets a badge refresh instead of a chat-screen update; the
			// list refresh below goes out in every case.
			Intent msgCountIntent = new Intent();
			msgCountIntent.setAction("com.melbevex.ipioffice.action_flush_msg_count");
			sendBroadcast(msgCountIntent);
		}
		sendBroadcast(intent);
	}

	// 处理群组及系统的新消息列表
	private void handleNewMessages(String conversationId,
								   String[] recipientIds, List<Chat> chatList, String targetName,
								   boolean isMyMsg) {
		// Group and system counterpart of handleIncomingMessage: the same open-chat, ring, @ and
		// popup rules, applied to a list of rows built by buildGroupMessages.
		HashMap<String, Object> messageMap = msgAssembler
				.buildGroupMessages(conversationId, recipientIds, chatList, targetName);
		Recent recent = (Recent) messageMap.get("recent");
		List<Chat> builtChats = (List<Chat>) messageMap.get("chatList");

		int beforeUnreadCount = recentDao
				.getUnreadCount(recent.getUid());

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.setPackage(getPackageName());
		intent.putExtra("recent", recent);
		// Open chat and unlocked screen: in the foreground the rows are marked read and silent;
		// otherwise they ring. Both cases push the rows to the chat screen.
		if (recent.getUid() == app
				.getChatUid() && !isScreenLocked()) {
			if (!AppHelper.isAppInBackground(this)) { // 处于前台
				// 标记已读
				recentDao.setUnreadCount(recent.getUid(), 0);
				recent.setRead(0);
				recent.setRing(false);
			} else {
				recent.setRing(true);
			}

			// 更新聊天界面
			Intent chatIntent = new Intent();
			chatIntent.setAction("com.melbevex.ipioffice.action_flush_offline_msg_list");
			chatIntent.putExtra("chatList",
					(Serializable) builtChats);
			sendBroadcast(chatIntent);
		} else {
			// For the user's own messages in another conversation, neither the ring flag nor the
			// badge refresh is set.
			if (!isMyMsg) {
				recent.setRing(true);

				Intent msgCountIntent = new Intent();
				msgCountIntent.setAction("com.melbevex.ipioffice.action_flush_msg_count");
				sendBroadcast(msgCountIntent);
			}

		}

		boolean atMsg = false;
		// The whole batch counts as @ if any one row mentions the user or everyone; the scan stops
		// at the first match.
		for (Chat chat : builtChats) {
			if (chat.getContent().contains("@" + app.getUserName())
					|| chat.getContent().contains("@所有成员")) {
				atMsg = true;
				break;
			}
		}

		boolean isNeedRing;// 是否需要震动和通知
		if (app.getMsgRemind().getRemindSound() != 0
				|| app.getMsgRemind().getMsgSound() != 0) {
			if (!atMsg) {
				isNeedRing = false;
			} else {
				isNeedRing = true;
			}
		} else {
			isNeedRing = true;
		}

		// Own messages only refresh the list; all notification logic sits in the else branch.
		if (isMyMsg) {
			intent.putExtra("type", 1);
			sendBroadcast(intent);
		} else {
			if (beforeUnreadCount == 0 || atMsg) {
				if (AppHelper.isAppInBackground(this)) {
					msgAssembler.notifyMessage(app, recent, isNeedRing);
				} else if (recent.isRing() && isNeedRing) {
					sendNotification();
				}
				boolean tanpingIsOpen = false;

				if (app.getMsgRemind().getMsgTanping() == 0
						&& app.getMsgRemind().getRemindTanping() == 0) {
					tanpingIsOpen = true;
				}

				if (isScreenLocked() && (tanpingIsOpen || atMsg)) {
					Intent intentLock = new Intent(NotifyService.this, LockScreenActivity.class);
					intentLock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentLock);
				}
			}
			intent.putExtra("type", 0);
			sendBroadcast(intent);
		}
	}

	/**
	 * Collects the seq of each membership change in list order for the receipt; an empty list
	 * gives an empty array.
	 */
	private int[] getChangeSeqs(TempGroupChangeReq req) {
		List<TempGroupChange> changeList = req.getList();
		int[] seqs = new int[changeList.size()];
		for (int i = 0; i < changeList.size(); i++) {
			seqs[i] = changeList.get(i).getSeq();
		}
		return seqs;
	}

	/**
	 * Same seq collection for name-change items.
	 */
	private int[] getChangeSeqs(TempGroupInfoChangeReq req) {
		List<TempGroupInfoChange> changeList = req.getList();
		int[] seqs = new int[changeList.size()];
		for (int i = 0; i < changeList.size(); i++) {
			seqs[i] = changeList.get(i).getSeq();
		}
		return seqs;
	}

	/**
	 * Must run before initHelpers, which reads app. Adding the listener is what makes onResponse
	 * start receiving server pushes.
	 */
	private void initCore() {
		app = (MainApplication) getApplication();
		fileTransferDao = new FileTransferDao(this);
		netConnection =
				WebSocketManager.getInstance();
		netConnection.addListener(this);
	}

	/**
	 * 处理服务端撤回消息转发的消息
	 */
	private void handleRevokeMessage(Object object) {
		// Handles a single live revocation. Unlike the offline batch, the 33098 receipt is sent
		// before any local change. The chat screen then receives the msgId and replacement text,
		// and the list is refreshed only when the revoked message was the conversation's last.
		MsgBackServerReq req = (MsgBackServerReq) object;
		LogUtil.e(tag, "req:" + req);

		Response response = new Response();
		response.setCmd(33098);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));

		String msgId = req.getMsgId();
		String conversationId = req.getConversationId();
		long senderId = req.getSenderId();
		String nickName = contactNameResolver.getName(senderId);
		String content = nickName + "撤回了一条消息";
		int uidBack = recentDao.getUidByConversationId(conversationId);

		recentDao.updateMessageContent(uidBack, content, msgId);
		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_revocation");
		intent.putExtra("msgId", msgId);
		intent.putExtra("content", content);
		sendBroadcast(intent);
		if (recentDao.getLastMsg(uidBack).getMsgId().equals(msgId)) {
			recentDao.updateLastContent(uidBack, content);
			Intent updateListIntent = new Intent();
			updateListIntent.setAction("com.melbevex.ipioffice.action_update_msg_list");
			sendBroadcast(updateListIntent);
		}
	}

	/**
	 * 初始化
	 */
	private void initHelpers() {
		// Builds the DAOs and assembler, then hands recentDao and app to the MessageCache and
		// AppSessionManager singletons; initGroups runs last, after setApp.
		recentDao = new MsgDao(this);
		contactNameResolver = new ContactDao(this);
		groupDao = new NetGroupDao(this);
		msgAssembler = new ChatTargetUtil(recentDao, this, app);
		//初始化消息列表
		MessageCache.getInstance().setMsgDao(recentDao);
		//初始化用户信息
		MessageCache.getInstance().setApplication(app);
		//初始化全局会话管理者
		AppSessionManager.getInstance().setApp(app);
		//初始化群信息
		AppSessionManager.getInstance().initGroups();
	}

	/**
	 * Applies the server's full fixed-group list after a 33095 receipt. A null or empty list
	 * changes nothing locally. Otherwise, local groups missing from the list lose their
	 * conversations, temp conversations now matching a group switch to the group id, and the group
	 * table is replaced wholesale.
	 */
	private void handleGroupInfoFull(Object object) {
		GroupInfoFullServerReq req = (GroupInfoFullServerReq) object;
		LogUtil.debug(tag, "req:" + req);

		Response response = new Response();
		response.setCmd(33095);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));

		// 处理群消息
		List<GroupInfoFull> groupList = req.getGroupList();
		if (groupList != null && groupList.size() > 0) {
			// 保存在本地群列表
			List<NetGroup> netGroups = new ArrayList<NetGroup>();
			// This local groupDao shadows the field for the rest of the block; both DAOs use the
			// application context.
			Context theContext = app.getApplicationContext();
			NetGroupDao groupDao = new NetGroupDao(theContext);
			MsgDao dao = new MsgDao(theContext);

			// 处理已经解散的群，将该群的聊天记录都删除
			List<NetGroup> localGroups = groupDao.getGroups();

			// A local group whose id is not in the server list counts as dissolved. Its type-1
			// conversation is deleted when one exists, and the remove broadcast is sent even when
			// uid is 0.
			for (int i = 0; i < localGroups.size(); i++) {
				boolean isDelete = true;
				for (GroupInfoFull info : groupList) {
					if (localGroups.get(i).groupId == info.getGroupId()) {
						isDelete = false;
						break;
					} else {
						continue;
					}
				}

				if (isDelete) {
					int uid = dao.getConversationUid(String.valueOf(
							localGroups.get(i).groupId), 1);
					if (uid != 0) {
						// 删除本地消息
						dao.deleteConversation(uid, true);
					}
					// 通知移除该会话
					Intent intentDelete = new Intent("com.melbevex.ipioffice.action_remove_msg_list");
					intentDelete.putExtra("uid", uid);
					theContext.sendBroadcast(intentDelete);
				}
			}

			// 更新最近会话中的名称和ID
			List<TranObject> msgList = dao.getTempGroups();
			for (GroupInfoFull group : groupList) {
				boolean replace = false;
				for (TranObject msg : msgList) {
					if (msg.getConversationId().equals(group.getTempGroupId())) {
						replace = true;
						break;
					}
				}

				if (replace) {
					dao.replaceConversationId(group.getTempGroupId(), String.valueOf(group.getGroupId()));
				}

				NetGroup netGroup = new NetGroup();
				netGroup.groupId = group.getGroupId();
				netGroup.groupName = group.getGroupName();
				netGroup.managerId = group.getManagerId();
				netGroup.createTime = group.getCreateTime();
				netGroup.count = group.getCount();
				netGroup.members = group.getMemberList();
				netGroups.add(netGroup);
			}

			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
			sendBroadcast(intent);

			// 将全量的群添加到数据库中
			groupDao.replaceAllGroups(netGroups);

			LogUtil.debug(tag, "全量添加" + netGroups.size() + "个组");
		}
	}

	/**
	 * Reconciles local temp-group conversations with the server list after a 33096 receipt. Local
	 * ones absent from the list are deleted with a remove broadcast. Every server entry is then
	 * written through updateTempGroup, and one list refresh follows.
	 */
	private void handleTempGroupInfo(Object object) {
		TempGroupInfoFullRsp req = (TempGroupInfoFullRsp) object;
		LogUtil.debug(tag, "req:" + req);

		Response response = new Response();
		response.setCmd(33096);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));

		List<TempGroupInfoFull> groupList = req.getGroupList();

		List<TranObject> tempGroupList = recentDao.getTempGroups();

		// 处理不存在的群，将该群的聊天记录都删除
		for (TranObject tempGroup : tempGroupList) {
			boolean isDelete = true;
			// The inner loop has no break, so it always scans the whole server list; any match
			// keeps the conversation.
			for (TempGroupInfoFull tempGroupInfo : groupList) {
				if (tempGroup.getConversationId().equals(tempGroupInfo.getGroupId())) {
					isDelete = false;
				}
			}

			if (isDelete) {
				recentDao.deleteConversation(tempGroup.getId(), true);

				Intent intentDelete = new Intent("com.melbevex.ipioffice.action_remove_msg_list");
				intentDelete.putExtra("uid", tempGroup.getId());
				sendBroadcast(intentDelete);
			}
		}

		// 更新本地临时群数据
		for (int i = 0; i < groupList.size(); i++) {
			recentDao.updateTempGroup(groupList.get(i));
		}

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
		sendBroadcast(intent);
	}

	/**
	 * 判断屏幕是否在锁屏状态
	 */
	private boolean isScreenLocked() {
		// Locked means the keyguard restricts input; a null KeyguardManager counts as unlocked.
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (km != null && km.inKeyguardRestrictedInputMode()) {
			return true;
		}
		return false;
	}

	/**
	 * 处理修改会话的置顶
	 */
	private void handleConversationTopSync(Object object) {
		// 修改成功后，应刷新主界面展示
		ConversationTopSyncReq req = (ConversationTopSyncReq) object;
		// Full pinned-state sync. Uids for the listed conversations are resolved first, then every
		// currently pinned uid is set to "0", and only then are the listed ones pinned with the
		// current time. Clearing before pinning makes the listed set the exact result.
		LogUtil.debug(tag, "req:" + req);

		Response response = new Response();
		response.setCmd(33094);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));

		List<ConversationTopPo> conversationTopList = req
				.getConversationTopList();
		// 列出所有需要置顶的会话的uid
		List<Integer> topUidList = new ArrayList<Integer>();
		for (int i = 0; i < conversationTopList.size(); i++) {
			String conversationId = conversationTopList.get(i)
					.getConversationId();
			int topUid = recentDao
					.getUidByConversationId(conversationId);
			topUidList.add(topUid);
		}
		// 取消所有的会话置顶
		List<Integer> uidsTop = recentDao.getTopUids();
		for (int i = 0; i < uidsTop.size(); i++) {
			recentDao.updateTopTime(uidsTop.get(i), "0");
		}
		// 置顶所有需要置顶的会话
		for (int i = 0; i < topUidList.size(); i++) {
			// The time is read per item, so later items get the same or a later pin time.
			long time = System.currentTimeMillis();
			recentDao.updateTopTime(topUidList.get(i),
					String.valueOf(time));
		}


		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
		sendBroadcast(intent);
	}

	/**
	 * 处理修改的会话的置顶状态
	 */
	private void handleConversationTop(Object object) {
		// 修改成功后，应刷新主界面展示
		ConversationTopServerReq req = (ConversationTopServerReq) object;
		// Single pin change: topType 0 unpins by writing "0", and 1 pins with the current millis.
		// Any other value changes nothing but still sends the 33093 receipt and the list refresh.
		LogUtil.debug(tag, "req:" + req);

		Response response = new Response();
		response.setCmd(33093);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));

		String conversationId = req.getConversationId();
		int topUid = recentDao
				.getUidByConversationId(conversationId);
		int topType = req.getTopType();
		if (topType == 0) {
			recentDao.updateTopTime(topUid, "0");
		} else if (topType == 1) {
			long time = System.currentTimeMillis();
			recentDao.updateTopTime(topUid,
					String.valueOf(time));
		}
		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
		sendBroadcast(intent);
	}

	/**
	 * Turns a temp group into a fixed group. The temp conversation's members become the group
	 * members and their count. The creation time is now, formatted yyyyMMddHHmmss. The
	 * conversation id is then replaced by the group id. Unlike most handlers, the 33089 receipt is
	 * sent last, after the three broadcasts.
	 */
	private void handleGroupCreated(Object object) {
		// 存储固定群的基本信息
		MsgNoticeReq req = (MsgNoticeReq) object;
		LogUtil.debug(tag, "req:" + req);

		long groupId = req.getGroupId();
		String conversationId = req.getTempGroupId();
		String tempGroupName = req.getTempGroupName();

		// Members are read under the temp conversation id, before replaceConversationId changes it
		// below.
		List<Long> members = recentDao
				.getMemberIds(conversationId);
		NetGroup netGroup = new NetGroup();
		netGroup.count = members.size();
		netGroup.managerId = req.getManagerId();
		netGroup.createTime = StringUtil.formatTime(
				System.currentTimeMillis(), "yyyyMMddHHmmss");
		netGroup.groupName = tempGroupName;
		netGroup.groupId = groupId;

		// 将该群添加到数据库中
		groupDao.insertGroup(netGroup);

		for (int i = 0; i < members.size(); i++) {
			groupDao.insertMember(groupId, members.get(i));
		}
		recentDao.replaceConversationId(conversationId, String.valueOf(groupId));

		Intent groupIntent = new Intent();
		groupIntent.setAction("com.melbevex.ipioffice.action_flush_my_group");
		sendBroadcast(groupIntent);

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
		sendBroadcast(intent);

		Intent netGroupIntent = new Intent();
		netGroupIntent.setAction("com.melbevex.ipioffice.action_update_to_net_group");
		sendBroadcast(netGroupIntent);

		// 发送创建回执
		MsgNoticeRes response = new MsgNoticeRes();
		response.setCmd(33089);
		response.setResult(1);
		response.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(response));
	}

	/**
	 * Stores a server broadcast as a system message with noticeId -1 and busType 999, acknowledged
	 * with 34044. It is shown in the system conversation (uid -1) and may notify or pop up.
	 */
	private void handleBroadcastMsg(Object object) {
		ServerSendBroadReq req = (ServerSendBroadReq) object;
		LogUtil.debug(tag, "req:" + req);
		// 生成一条系统消息，并发送广播通知
		SystemMsg msg = new SystemMsg();
		msg.noticeId = -1L;
		msg.msgTime = req.getSendTime();
		msg.msgContent = req.getContent();
		msg.busType = 999;
		msg.issuer = new ContactDao(this)
				.getName(req.getSenderId().longValue());

		Response response = new Response();
		response.setCmd(34044);
		response.setSeq(req.getSeq());
		response.setResult(1);
		netConnection.sendText(new Gson().toJson(response));

		SystemMsgDao systemMsgDao = new SystemMsgDao(this);
		systemMsgDao.insert(msg);
		Recent recent = new Recent();
		recent.setUid(-1);
		recent.setName("系统消息");
		recent.setContent(msg.msgContent);
		// Rings only when both msgSound and remindSound are 0; @ mentions play no part here,
		// unlike chat messages.
		boolean isRemind = app.getMsgRemind().getMsgSound() == 0;
		boolean isNeedRing;// 是否需要震动和通知
		if (isRemind && app.getMsgRemind().getRemindSound() == 0) {
			isNeedRing = true;
		} else {
			isNeedRing = false;
		}
		recent.setDate(msg.msgTime);
		recent.setIsCome(0);
		Recent newRecent = recentDao.insertRecent(recent, 1, false); // 消息推送 保存系统消息

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
		intent.setPackage(getPackageName());
		intent.putExtra("recent", newRecent);
		// With the app in the foreground and the system conversation open, the count resets and
		// the system list reloads; otherwise the badge refreshes and the entry rings.
		if (!app.isInBackground() && app.getChatUid() == newRecent.getUid()) {
			recentDao.setUnreadCount(newRecent.getUid(), 0);
			intent.putExtra("type", 0);
			newRecent.setRead(0);
			newRecent.setRing(false);

			Intent systemListIntent = new Intent();
			systemListIntent.setAction("com.melbevex.ipioffice.action_flush_system_msg_list");
			sendBroadcast(systemListIntent);

		} else {
			newRecent.setRing(true);

			Intent msgCountIntent = new Intent();
			msgCountIntent.setAction("com.melbevex.ipioffice.action_flush_msg_count");
			sendBroadcast(msgCountIntent);
		}

		sendBroadcast(intent);
		if (AppHelper.isAppInBackground(this)) {
			msgAssembler.notifyMessage(app, newRecent, isNeedRing);
		} else if (newRecent.isRing() && isNeedRing) {
			sendNotification();
		}

		boolean tanpingIsOpen = false;

		if (app.getMsgRemind().getMsgTanping() == 0
				&& app.getMsgRemind().getRemindTanping() == 0) {
			tanpingIsOpen = true;
		}

		// Popup needs a locked screen and both popup settings at 0.
		if (isScreenLocked() && tanpingIsOpen) {
			Intent intentLock = new Intent(NotifyService.this, LockScreenActivity.class);
			intentLock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentLock);
		}
	}

	/**
	 * Another party acted on a shared file. After the 33058 receipt the local record's optType
	 * becomes 4 whatever the request carried, while the broadcast passes the server's optType on
	 * to the UI.
	 */
	private void handleFileOpted(Object object) {
		FileOptedTransReq req = (FileOptedTransReq) object;

		Response resp = new Response(33058);
		resp.setSeq(req.getSeq());
		resp.setResult(1);
		netConnection.sendText(new Gson().toJson(resp));

		int optType = req.getOpttype();
		long sourceId = req.getSourceid();
		fileTransferDao.updateOptType(
				(short) 4, sourceId);

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_opt_file_by_other");
		intent.putExtra("optType", optType);
		intent.putExtra("sourceId", sourceId);
		sendBroadcast(intent);
	}

	/**
	 * Routes a video-call signal by its JSON "type": "start" opens VideoCallActivity as an
	 * incoming call or answers busy, "bye" and "busy" are broadcast, and any other type is queued
	 * in pendingSignals and broadcast raw. Content that is not JSON, or has no "type", raises
	 * JSONException and nothing is done.
	 */
	private void handleVideoSignal(Object object) {
		ServerWebRTCCMDReq req = (ServerWebRTCCMDReq) object;
		String content = req.getContent();
		try {
			JSONObject js = new JSONObject(content);
			String type = js.getString("type");
			Intent intent = new Intent();
			switch (type) {
				case "start":
					if (VideoCallActivity.isInCall) {
						intent.setAction("com.melbevex.ipioffice.action_video_busy_resp");
						intent.putExtra("senderId", (int) req.getSenderId());
						// When a call is already running, the busy reply broadcast is posted on a
						// Handler one second later rather than sent at once.
						new Handler().postDelayed(new Runnable() { // 1秒后发送忙线回应广播
							@Override
							public void run() {
								sendBroadcast(intent);
							}
						}, 1000);
					} else {
						intent.setClass(this, VideoCallActivity.class);
						intent.putExtra("isCallOut", false);
						String isVideo = js.getString("isVideo");
						// Only the exact string "YES" starts video; any other value means an audio
						// call.
						if (isVideo.equals("YES")) {
							intent.putExtra("isVideo", true);
						} else {
							intent.putExtra("isVideo", false);
						}
						intent.putExtra("receivedId", (int) req.getSenderId());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					break;
				case "bye":
					intent.putExtra("senderId", (int) req.getSenderId());
					intent.setAction("com.melbevex.ipioffice.action_video_hang_up");
					sendBroadcast(intent);
					break;
				case "busy":
					intent.setAction("com.melbevex.ipioffice.action_video_busy");
					sendBroadcast(intent);
					break;
				default:
					VideoCallActivity.pendingSignals.add(js);
					intent.putExtra("content", req.getContent());
					intent.setAction("com.melbevex.ipioffice.action_video_call_msg");
					sendBroadcast(intent);
					break;
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Applies temp-group renames after a 33062 receipt listing every seq. Each rename updates the
	 * recent entry, the history and the temp-group record, with name type 2 meaning custom. For a
	 * known conversation it also stores a tip row "<name>修改讨论组名称为:<new>".
	 */
	private void handleGroupNameChange(Object object) {
		TempGroupInfoChangeReq req = (TempGroupInfoChangeReq) object;
		TempGroupChangeInfoRsp resp = new TempGroupChangeInfoRsp(33062);
		resp.setSeqs(getChangeSeqs(req));
		resp.setResult(1);
		netConnection.sendText(new Gson().toJson(resp));

		List<TempGroupInfoChange> changeList = req.getList();


		ArrayList<Chat> chatList = new ArrayList<Chat>();
		for (TempGroupInfoChange info : changeList) {
			String tempGroupId = info.getConversationId();

			// 查出对应的会话
			TranObject msg = recentDao
					.getTempGroup(tempGroupId);

			// unreadMsg holds the conversation uid, 0 when no local temp group matches; the
			// updates below still run with uid 0 in that case.
			int senderId = info.getSenderId();
			int unreadMsg = 0;
			if (msg != null) {
				unreadMsg = msg.getId();
				// 1为默认名称  2为自定义名称
				msg.setNameType(2);
			}
			recentDao.updateRecentName(unreadMsg, info.getImGroupName(), 2);

			String content = info.getImGroupName();

			// 更新历史聊天记录中的名称
			recentDao.updateHistoryName(unreadMsg, content, 2);
			recentDao.updateTempGroupName(tempGroupId, info.getImGroupName());

			if (msg != null) {
				String nickName = contactNameResolver.getName(senderId);
				Chat chat = new Chat();
				chat.setIsRead(1);
				// Tip rows use type -2, are already read, and are marked as incoming.
				chat.setType(-2);
				chat.setContent(nickName + "修改讨论组名称为:"
						+ info.getImGroupName());
				chat.setId(msg.getId());
				chat.setCid(0);
				chat.setName(nickName);
				chat.setSeq(1);
				chat.setTbId(msg.getId());
				chat.setDate(info.getSendTime());
				chat.setIsCome(1);
				chatList.add(chat);
				recentDao.insertChat(msg.getId(), chat, null);
			}

			// chatList accumulates across the loop, so the open chat receives every tip built so
			// far in this batch.
			if (unreadMsg == app.getChatUid()) {
				Intent intentNotice = new Intent("com.melbevex.ipioffice.action_update_temp_group");
				intentNotice.putExtra("chatList", (Serializable) chatList);
				sendBroadcast(intentNotice);
			}
		}

		Intent intent = new Intent();
		intent.setAction("com.melbevex.ipioffice.action_update_msg_list");
		sendBroadcast(intent);

		Intent intentMember = new Intent();
		intentMember.setAction("com.melbevex.ipioffice.action_update_member_list");
		sendBroadcast(intentMember);
	}

	/**
	 * Processes a batch of read receipts that arrived while offline, acknowledging each item
	 * separately with 33084 and its own seq. Items for unknown conversations (uid 0) are
	 * acknowledged and otherwise ignored. The per-item logic matches handleReaded.
	 */
	private void handleReadedOffline(Object object) {
		MsgReadedOfflineReq readedList = (MsgReadedOfflineReq) object;
		List<MsgReadedReq> msgReadedReqs = readedList.getMsgReadedList();
		for (MsgReadedReq req : msgReadedReqs) {
			Response resp = new Response();
			resp.setCmd(33084);
			resp.setResult(1);
			resp.setSeq(req.getSeq());
			netConnection.sendText(new Gson().toJson(resp));

			int uid = recentDao.getConversationUid(req.getConversationId(), req.getGrouptype());
			if (uid != 0) {
				// Type 0 asks whether this side has read the message. If the local read state is
				// 1, the request object is reused as a type-1 reply. It gets cmd 315, a new seq
				// and the local receive time, is addressed to the original sender only, and has
				// this user as sender. Otherwise the request is saved through saveReadReq.
				if (req.getType() == 0) {   //已读回执的请求
					int isReaded = recentDao.getReadState(req.getMsgId(),
							uid); //判断接收人是否阅读
					if (isReaded == 1) {
						String reciveTime = recentDao.getReceiveTime(req.getMsgId(), uid);
						String[] temp = {req.getSendId()};
						req.setCmd(315);
						req.setToken(0);
						req.setSeq(SeqGenerator.getInstance().nextSeq());
						req.setIsReaded(isReaded);
						req.setReciveTime(reciveTime);
						req.setType(1);
						req.setRecipientIds(temp);
						req.setSendId(String.valueOf(MainApplication.contactId));
						netConnection.sendText(new Gson().toJson(req));

						MsgReadStatusReq request = new MsgReadStatusReq();
						request.setCount(1);
						request.setReq(req);
						// The reply is registered with AckManager under its new seq with count 1.
						AckManager.getInstance().put(req.getSeq(), request);
					} else {
						recentDao.saveReadReq(req);
					}
				} else { //已读回执的响应
					// A type-1 reply with isReaded 1 appends "senderId_receiveTime" to the
					// message's read list. If the list holds "101_t1" and sender 102 replies with
					// time t2, it becomes "101_t1,102_t2".
					if (req.getIsReaded() == 1) {
						String temp = req.getSendId() + "_" + req.getReciveTime();
						String msgTemp = recentDao.getReadContactIds(uid,
								req.getMsgId());
						if (!StringUtil.isEmpty(msgTemp)) {
							temp = msgTemp + "," + temp;
						}
						recentDao.updateReadInfo(req.getMsgId(), uid,
								temp);
						Intent intent = new Intent();
						intent.setAction("com.melbevex.ipioffice.action_flush_adapter");
						sendBroadcast(intent);
					}
				}
			}
		}
	}

	/**
	 * Single read receipt, acknowledged with 33083. The request already carries cmd 315 because it
	 * arrived through that case, so the type-0 reply reuses it without setting cmd. Otherwise it
	 * follows the same branches as the offline batch.
	 */
	private void handleReaded(Object object) {
		MsgReadedReq req = (MsgReadedReq) object;
		Response resp = new Response();
		resp.setCmd(33083);
		resp.setResult(1);
		resp.setSeq(req.getSeq());
		netConnection.sendText(new Gson().toJson(resp));

		int uid = recentDao.getConversationUid(req.getConversationId(), req.getGrouptype());
		if (uid != 0) {
			if (req.getType() == 0) {   //已读回执的请求
				int isReaded = recentDao.getReadState(req.getMsgId(),
						uid); //判断接收人是否阅读
				if (isReaded == 1) {
					String reciveTime = recentDao.getReceiveTime(req.getMsgId(), uid);
					String[] temp = {req.getSendId()};
					req.setSeq(SeqGenerator.getInstance().nextSeq());
					req.setToken(0);
					req.setIsReaded(isReaded);
					req.setReciveTime(reciveTime);
					req.setType(1);
					req.setRecipientIds(temp);
					req.setSendId(String.valueOf(MainApplication.contactId));
					netConnection.sendText(new Gson().toJson(req));

					MsgReadStatusReq request = new MsgReadStatusReq();
					request.setCount(1);
					request.setReq(req);
					AckManager.getInstance().put(req.getSeq(), request);
				} else {
					recentDao.saveReadReq(req);
				}
			} else { //已读回执的响应
				if (req.getIsReaded() == 1) {
					String temp = req.getSendId() + "_" + req.getReciveTime();
					String msgTemp = recentDao.getReadContactIds(uid, req.getMsgId());
					if (!StringUtil.isEmpty(msgTemp)) {
						temp = msgTemp + "," + temp;
					}
					recentDao.updateReadInfo(req.getMsgId(), uid, temp);
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_flush_adapter");
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Handles file-transfer notices by opttype. 0 creates a "[文件]" message, 1 sets up block
	 * positions and asks the sender side to send, 2 is a pause, and 3 is a cancel. Every opttype,
	 * including unknown ones, ends with a 33059 receipt carrying seq and sourceId.
	 */
	private void handleFileTransmission(Object object) {
		FileTransmissionReq req = (FileTransmissionReq) object;

		Intent intent = new Intent();
		switch (req.getOpttype()) {
			case 0: // 收到文件，为该文件创建一条消息
				TranObject msg = new TranObject();
				msg.setConversationId(req.getConversationId());
				msg.setRecipientIds(req
						.getRecipientIds());
				msg.setSenderId(req.getSenderId());
				msg.setContent("[文件]");
				msg.setSeq(req.getSeq());
				msg.setSendTime(req.getSendTime());
				// Type -1 marks the file message row; handleIncomingMessage may instead resume an
				// already known transfer with this sourceId.
				msg.setType(-1);
				msg.setIsCome(0);
				msg.setMsgToken(0);
				msg.setMsgId(req.getMsgId());

				FileSendInfo fileSendInfo = new FileSendInfo();
				fileSendInfo.senderId = req.getSenderId();
				String[] recipients = req.getRecipientIds();
				// Recipients are "3_"-prefixed ids. The last one that is not this user becomes
				// recipientId: for ["3_7","3_9"] and contact id 7 it is 9. A non-numeric id makes
				// Integer.valueOf throw.
				for (String recipient : recipients) {
					recipient = recipient.replace(
							"3_", "");
					if (MainApplication.contactId != Integer.valueOf(
							recipient)) {
						fileSendInfo.recipientId = Integer.valueOf(recipient);
					}
				}
				fileSendInfo.fileLength = req.getFileLength();
				fileSendInfo.fileName = req.getFileName();
				fileSendInfo.position = 0;
				fileSendInfo.sourceId = req.getSourceid();
				fileSendInfo.optType = 1;
				fileSendInfo.serverInfo = req.getServerInfo();
				fileSendInfo.sendTime = req.getSendTime();
				fileSendInfo.uploadState = 0;
				fileSendInfo.downState = 0;

				BlockLengthStore.put(getApplicationContext(), req.getSourceid() + "BlockLength", req.getBlockLength());

				LogUtil.debug(tag, "收到文件发送的消息，文件名：" + fileSendInfo.fileName);
				LogUtil.debug(tag, "收到文件发送的消息，文件：" + fileSendInfo);

				handleIncomingMessage(msg, fileSendInfo, false);
				break;
			case 1: // 通知开始传输文件，记录各文件块的下载位置
				// Block count is the ceiling of fileLength / blockLength: 10000 bytes in 4096-byte
				// blocks gives 2 full blocks plus 1, so 3. A zero block length throws inside the
				// try and blockSum stays 1.
				int blockLength = (int) req.getBlockLength();
				int blockSum = 1;
				try {
					blockSum = req.getFileLength() % blockLength == 0 ? (int) (req.getFileLength() / blockLength) : (int) (req.getFileLength() / blockLength) + 1;
				} catch (Exception e) {
				}
				// Each block's stored position is reset under the key sourceId followed by the
				// block index.
				for (int i = 0; i < blockSum; i++) {
					BlockLengthStore.reset(getApplicationContext(), "" + req.getSourceid() + i);
				}

				List<FileTransPointer> blockIds = req.getFileTransPointers();
				for (int i = 0; i < blockIds.size(); i++) {
					FileTransPointer ptr = blockIds.get(i);
					// The stored value is the offset inside the block: with blockLength 4096,
					// block 2 and pointer 9000, it is 9000 - 8192 = 808.
					BlockLengthStore.put(getApplicationContext(), "" + req.getSourceid() + ptr.getBlockId(), (int) (ptr.getDownLoadPointer() - ptr.getBlockId() * req.getBlockLength()));
				}

				FileSendInfo file = new FileSendInfo();
				file.sourceId = req.getSourceid();
				file.serverInfo = req.getServerInfo();
				file.fileLength = req.getFileLength();
				file.fileName = req.getFileName();
				file.senderId = req.getSenderId();
				file.sendTime = req.getSendTime();
				// optType 0 tells the receiver of this broadcast to send; the received-file case
				// above uses 1.
				file.optType = 0;
				String[] target = req.getRecipientIds();
				for (String s : target) {
					s = s.replace("3_", "");
					if (MainApplication.contactId != Integer
							.valueOf(s)) {
						file.recipientId = Integer.valueOf(s);
					}
				}

				intent.setAction("com.melbevex.ipioffice.action_notify_send_file");
				intent.putExtra("fileSendInfo", file);
				sendBroadcast(intent);

				break;
			case 2: // 得到通知，当前用户的文件传输已经暂停
				FileSendInfo fInfo = new FileSendInfo();
				fInfo.sourceId = req.getSourceid();
				fInfo.optType = (short) req.getOpttype();

				intent.setAction("com.melbevex.ipioffice.action_notify_send_file");
				intent.putExtra("fileSendInfo", fInfo);
				sendBroadcast(intent);

				// Pause and cancel both write transfer status 2; only the broadcast optType tells
				// them apart.
				fileTransferDao.updateTransStatus(2, req
						.getSourceid());

				break;
			case 3: // 得到通知，当前用户的文件传输被取消
				FileSendInfo cancelInfo = new FileSendInfo();
				cancelInfo.sourceId = req.getSourceid();
				cancelInfo.optType = (short) req.getOpttype();

				intent.setAction("com.melbevex.ipioffice.action_notify_send_file");
				intent.putExtra("fileSendInfo", cancelInfo);
				sendBroadcast(intent);

				fileTransferDao.updateTransStatus(2, req
						.getSourceid());

				break;
			default:
				break;
		}

		FileTransmissionRsp rsp = new FileTransmissionRsp(
				33059, req.getSeq());
		rsp.setResult(1);
		rsp.setSourceid(req.getSourceid());
		netConnection.sendText(new Gson().toJson(rsp));
	}

	/**
	 * Syncs one fixed group. If its member list contains this user, the group is saved and the
	 * count refreshed. Otherwise, or with no members, the group and its conversation are removed.
	 * The conversation uid is read before these changes. The 33047 receipt comes last, and any
	 * exception inside the try ends the method with no receipt.
	 */
	private void handleGroupSync(Object object) {
		try {
			GroupSyncPushReq req = (GroupSyncPushReq) object;
			long groupId = req.getGroupId();
			int[] members = req.getMembers();
			// 成员包含我则保存该群，不包含我则删除该群
			int uid = recentDao.getConversationUid(
					String.valueOf(groupId), 1);
			if (members != null && members.length > 0) {
				List<Integer> integers = new ArrayList<Integer>();
				for (int member : members) {
					integers.add(member);
				}
				// List.contains compares with equals, so the id is cast to int to box as an
				// Integer matching the list elements.
				if (integers.contains((int) MainApplication.contactId)) {
					NetGroup netGroup = new NetGroup();
					netGroup.groupId = groupId;
					netGroup.groupName = req.getGroupName();
					netGroup.managerId = req.getManagerId();
					netGroup.createTime = req.getCreateTime();
					netGroup.count = integers.size();
					netGroup.members = integers;
					// 更新数据库
					groupDao.saveGroup(netGroup);

					// 刷新群的数量
					Intent groupIntent = new Intent();
					groupIntent.setAction("com.melbevex.ipioffice.action_refresh_netgroup_count");
					sendBroadcast(groupIntent);
				} else {

					// 将该固定群从的数据库中删除
					groupDao.deleteGroup(groupId);

					removeGroupChat(groupId);

				}
			} else {
				// 将该固定群从的数据库中删除
				groupDao.deleteGroup(groupId);

				// 清除该聊天窗口，并删除信息
				removeGroupChat(groupId);
			}

			// Runs whenever a conversation existed beforehand, including right after removal,
			// renaming the recent entry and its chat rows.
			if (uid != 0) {
				String groupName = req.getGroupName();
				recentDao.updateName(uid, groupName);                 //修改消息的名称
				recentDao.updateChatName(uid, groupName);

				Intent intent = new Intent();
				intent.setAction("com.melbevex.ipioffice.action_refresh_conversation_and_chat");
				intent.putExtra("name", groupName);
				sendBroadcast(intent);
			}

			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_flush_my_group");
			sendBroadcast(intent);

			// 回传回执
			GroupSyncPushRsp rsp = new GroupSyncPushRsp(
					33047);
			rsp.setGroupId(groupId);
			rsp.setSeq(req.getSeq());
			rsp.setResult(1);
			netConnection.sendText(new Gson().toJson(rsp));
		} catch (Exception e) {
		}
	}

	/**
	 * Turns each group invite into a system message "<manager>邀请你加入群：<group>" (type 0, busType
	 * 999) and a matching unread chat row in the system conversation. Every invited group id is
	 * collected for the 33045 receipt, which is sent even for an empty list.
	 */
	private void handleGroupInvite(Object object) {
		GroupInviteReq req = (GroupInviteReq) object;

		int seq = req.getSeq();
		List<GroupInvite> inviteList = req.getList();
		long[] groupIds = new long[inviteList.size()];
		List<SystemMsg> systemMsgList = new ArrayList<SystemMsg>();
		List<Chat> chatList = new ArrayList<Chat>(inviteList.size());
		for (int i = 0; i < inviteList.size(); i++) {
			GroupInvite invite = inviteList.get(i);
			groupIds[i] = invite.getGroupId();

			// 生成系统消息
			SystemMsg msg = new SystemMsg();
			msg.msgType = 0;
			msg.msgContent = app.getGrpContactDao().getName(invite.getManagerId())
					+ "邀请你加入群：" + invite.getGroupName();
			msg.groupId = invite.getGroupId();
			msg.msgTime = invite.getSendTime();
			msg.busType = 999;
			// Only the system message time is trimmed from 14 to 12 characters; the chat row keeps
			// the raw time.
			if (msg.msgTime.length() == 14) {
				msg.msgTime = msg.msgTime.substring(2, msg.msgTime.length());
			}
			systemMsgList.add(msg);

			// 同步生成聊天窗
			Chat chat = new Chat();
			chat.setIsCome(0);
			if (chat.getIsCome() == 0) {
				chat.setStatus(1);
			}
			chat.setDate(invite.getSendTime());
			chat.setName("系统消息");
			chat.setIsRead(0);
			chat.setContent(msg.msgContent);
			chat.setType(0);
			chatList.add(chat);
		}

		if (chatList.size() > 0) {
			handleNewMessages(String.valueOf(-1), null, chatList, "系统消息", false);

			new SystemMsgDao(getBaseContext()).insertAll(systemMsgList);

		}

		GroupInviteRsp resp = new GroupInviteRsp(
				33045);
		resp.setResult(1);
		resp.setSeq(seq);
		resp.setGroupIds(groupIds);
		netConnection.sendText(new Gson().toJson(resp));
	}

	/**
	 * Old-protocol group messages (cmd 281); group id -1 carries system messages. For a group this
	 * user is not a member of, every seq is acknowledged with 33049 and nothing is stored.
	 * Otherwise each item becomes a chat row by type, and the batch goes to handleNewMessages
	 * before the receipt is sent.
	 */
	private void handleGroupChatMsg(Object object) {
		GroupChatMsgReq req = (GroupChatMsgReq) object;

		long groupId = req.getGroupId();
		List<GroupChatMsg> imList = req.getImList();
		int[] seqs = new int[imList.size()];

		int size = imList.size();
		// 处理不是群内消息
		if (groupId != -1L
				&& !groupDao.hasMember(groupId,
				MainApplication.contactId)) {
			for (int i = 0; i < size; i++) {
				seqs[i] = imList.get(i).getSeq();
			}

			// 回传回执
			GroupChatMsgRsp resp = new GroupChatMsgRsp(
					33049);
			resp.setGroupId(groupId);
			resp.setResult(1);
			resp.setSeqs(seqs);
			netConnection.sendText(new Gson().toJson(resp));

			return;
		}

		List<SystemMsg> systemMsgList = null;
		if (groupId == -1L) {
			systemMsgList = new ArrayList<SystemMsg>();
		}

		List<Chat> chatList = new ArrayList<Chat>(imList.size());
		boolean isMyMsg = false;
		for (int i = 0; i < size; i++) {
			GroupChatMsg msg = imList.get(i);
			LogUtil.debug("NotifyService", "收到固定群消息(旧协议),msg = " + msg);
			// The seq is recorded before any skip, so skipped items are still acknowledged.
			seqs[i] = msg.getSeq();
			if (groupId == -1L) {
				SystemMsg sysMsg = new SystemMsg();
				sysMsg.msgType = 1;
				String content = "";
				try {
					content = new String(msg.getContent(), "GBK");
				} catch (UnsupportedEncodingException e) {
					LogUtil.e(NotifyService.class.getName(),
							"固定群消息中，文字消息字节数据转化为字符串指定编码错误");
				}
				sysMsg.msgContent = content;
				sysMsg.msgTime = msg.getSendTime();
				sysMsg.busType = 999;
				if (sysMsg.msgTime.length() == 14) {
					sysMsg.msgTime = sysMsg.msgTime.substring(2,
							sysMsg.msgTime.length());
				}
				systemMsgList.add(sysMsg);

				// 同步生成聊天窗
				Chat chat = new Chat();
				chat.setIsCome(0);
				if (chat.getIsCome() == 0) {
					chat.setStatus(1);
				}
				chat.setDate(msg.getSendTime());
				chat.setName("系统消息");
				chat.setIsRead(0);
				chat.setContent(content);
				chat.setType(0);
				chatList.add(chat);
			} else {
				// isMyMsg is overwritten per item; handleNewMessages receives the value from the
				// last group item processed.
				if (msg.getSenderId() == MainApplication.contactId) {
					isMyMsg = true;
				} else {
					isMyMsg = false;
				}

				byte type = msg.getType();
				Chat chat = new Chat();
				chat.setCid(msg.getSenderId());
				chat.setSeq(msg.getSeq());
				if (isMyMsg) {
					chat.setIsCome(1);
				} else {
					chat.setIsCome(0);
				}
				if (chat.getIsCome() == 0) {
					chat.setStatus(1);
				}
				chat.setDate(msg.getSendTime());
				// Sender id -1 gets an empty name instead of a lookup.
				chat.setName(msg.getSenderId() == -1 ? "" : contactNameResolver.getName(msg.getSenderId())); // 获取发送消息人的名字
				chat.setIsRead(0);
				switch (type) {
					case 0: // 文字消息
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群消息中，文字消息字节数据转化为字符串指定编码错误");
						}
						chat.setType(0);
						break;
					case 1:
						String soundDir = CacheDirUtil
								.getInstance().getDir(
										this,
										String.valueOf(req.getGroupId()),
										"sound");

						String sound = soundDir + "/"
								+ System.currentTimeMillis() + ".pcm";

						CacheDirUtil.getInstance()
								.saveFile(
										msg.getContent(),
										sound);
						// Voice content is the whole-second length followed by the file path: 5
						// seconds and "/d/1.pcm" give "5/d/1.pcm".
						chat.setContent((int) msg.getSecond() + sound);
						chat.setType(1);
						break;
					case 2:
						String imgType = msg.getImgType();
						// The image type becomes part of a file name, so any value with a path
						// separator or dot-segment drops the item; its seq was already recorded.
						if (!isPlainName(imgType)) {
							continue;
						}
						String imgDir = CacheDirUtil.getInstance().getDir(this,
								String.valueOf(req.getGroupId()),
								"picture");
						String imgPath = imgDir + "/"
								+ System.currentTimeMillis() + "."
								+ imgType;
						CacheDirUtil.getInstance()
								.saveFile(
										msg.getContent(),
										imgPath);
						chat.setContent(imgPath);
						chat.setType(2);
						break;
					case 3:
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群消息中，位置信息字节数据转化为字符串指定编码错误");
						}
						chat.setType(3);
						break;
					case 4:
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群变更消息中，字节数据转化为字符串指定编码错误");
						}
						chat.setType(4);
						break;
					case 7: { // 小视频消息
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						file.videoDuration = msg.getSecond();
						chat.setContent("[视频]");
						chat.setFile(file);
						chat.setType(7);
					}
					break;
					case 10: {
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						chat.setContent("[文件]");
						chat.setFile(file);
						chat.setType(10);
					}
					break;
					case 12: {
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						chat.setContent("[图片]");
						chat.setFile(file);
						chat.setType(12);
					}
					break;
					default:
						break;
				}
				chatList.add(chat);
			}
		}

		if (chatList.size() > 0) {
			if (groupId != -1L) {
				// Recipients are the group members other than this user, prefixed "4_": members
				// [7,8,9] with contact id 8 give ["4_7","4_9"]. A group of one member leaves
				// recipientIds null.
				ArrayList<Long> memberList = groupDao.getMemberIds(groupId);
				String[] recipientIds = null;
				if (memberList.size() > 1) {
					memberList.remove(memberList.indexOf(MainApplication.contactId));
					int memberCount = memberList.size();
					recipientIds = new String[memberList.size()];
					for (int i = 0; i < memberCount; i++) {
						if(MainApplication.contactId != memberList.get(i)){
							recipientIds[i] = "4_" + memberList.get(i);
						}
					}
				}
				handleNewMessages(String.valueOf(groupId), recipientIds, chatList,
						groupDao.getGroupName(groupId), isMyMsg);
			} else {
				handleNewMessages(String.valueOf(-1), null, chatList, "系统消息", false);
				new SystemMsgDao(getBaseContext())
						.insertAll(systemMsgList);
				LogUtil.debug("notifyService", "群系统消息sysMsgList = " + systemMsgList);
			}
		}

		GroupChatMsgRsp resp = new GroupChatMsgRsp(
				33049);
		resp.setGroupId(groupId);
		resp.setResult(1);
		resp.setSeqs(seqs);
		netConnection.sendText(new Gson().toJson(resp));

		// The sound plays only when both sound settings are 0 and the app-wide flag is still
		// false; setting the flag keeps later batches silent while it stays true. This runs even
		// when no rows were built.
		boolean isRemind = false;
		isRemind = app.getMsgRemind().getRemindSound() == 0 &&
				app.getMsgRemind().getMsgSound() == 0;

		// 群消息 发起通知
		if (isRemind) {
			if (!app.msgOfflineNotification) {
				sendNotification();
				app.msgOfflineNotification = true;
			}
		}
	}

	/**
	 * New-protocol group messages (cmd 314), acknowledged with 33082. It differs from the old
	 * handler in a few ways: items whose msgId is already in msgMap are skipped, each row carries
	 * msgMode and msgId, and type 11 is text. Unknown types are skipped, and each kept item's
	 * msgId is recorded in msgMap with its send time.
	 */
	private void handleGroupReqChatMsg(Object object) {
		GroupReqChatMsgReq req = (GroupReqChatMsgReq) object;
		LogUtil.debug("===", "收到固定群消息：" + req);

		long groupId = req.getGroupId();
		List<GroupReqChatMsg> imList = req.getImList();
		int[] seqs = new int[imList.size()];

		int size = imList.size();
		// 处理不是群内消息
		if (groupId != -1L
				&& !groupDao.hasMember(groupId,
				MainApplication.contactId)) {
			for (int i = 0; i < size; i++) {
				seqs[i] = imList.get(i).getSeq();
			}

			// 回传回执
			GroupChatMsgRsp resp = new GroupChatMsgRsp(
					33082);
			resp.setGroupId(groupId);
			resp.setResult(1);
			resp.setSeqs(seqs);
			netConnection.sendText(new Gson().toJson(resp));

			return;
		}

		List<SystemMsg> systemMsgList = null;
		if (groupId == -1L) {
			systemMsgList = new ArrayList<SystemMsg>();
		}

		List<Chat> chatList = new ArrayList<Chat>(imList.size());
		boolean isMyMsg = false;
		for (int i = 0; i < size; i++) {
			GroupReqChatMsg msg = imList.get(i);
			LogUtil.debug("NotifyService", "收到固定群消息(快闪模式版本后新协议),msg = " + msg);
			seqs[i] = msg.getSeq();
			// 已处理过的消息不再重复处理
			if (StringUtil.isNotEmpty(msg.getMsgId())) {
				if (app.getMsgMap().containsKey(msg.getMsgId())) {
					continue;
				}
			}
			if (groupId == -1L) {
				SystemMsg sysMsg = new SystemMsg();
				sysMsg.msgType = 1;
				String content = "";
				try {
					content = new String(msg.getContent(), "GBK");
				} catch (UnsupportedEncodingException e) {
					LogUtil.e(NotifyService.class.getName(),
							"固定群消息中，文字消息字节数据转化为字符串指定编码错误");
				}
				sysMsg.msgContent = content;
				sysMsg.msgTime = msg.getSendTime();
				sysMsg.busType = 999;
				if (sysMsg.msgTime.length() == 14) {
					sysMsg.msgTime = sysMsg.msgTime.substring(2,
							sysMsg.msgTime.length());
				}
				systemMsgList.add(sysMsg);

				// 同步生成聊天窗
				Chat chat = new Chat();
				chat.setIsCome(0);
				if (chat.getIsCome() == 0) {
					chat.setStatus(1);
				}
				chat.setDate(msg.getSendTime());
				chat.setName("系统消息");
				chat.setIsRead(0);
				chat.setContent(content);
				chat.setType(0);
				chatList.add(chat);
			} else {
				if (msg.getSenderId() == MainApplication.contactId) {
					isMyMsg = true;
				} else {
					isMyMsg = false;
				}

				byte type = msg.getType();
				Chat chat = new Chat();
				chat.setCid(msg.getSenderId());
				chat.setSeq(msg.getSeq());
				if (isMyMsg) {
					chat.setIsCome(1);
				} else {
					chat.setIsCome(0);
				}
				// Status is 1 for every row here, own messages included, unlike the old handler.
				chat.setStatus(1);
				chat.setDate(msg.getSendTime());
				// 获取发送消息人的名字
				chat.setName(msg.getSenderId() == -1 ? "" : contactNameResolver.getName(msg.getSenderId()));
				chat.setIsRead(0);
				chat.setMsgMode(msg.getModel());
				chat.setMsgId(msg.getMsgId());
				switch (type) {
					case 0: // 文字消息
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群消息中，文字消息字节数据转化为字符串指定编码错误");
						}
						chat.setType(0);
						break;
					case 1:
						String soundDir = CacheDirUtil
								.getInstance().getDir(
										this,
										String.valueOf(req.getGroupId()),
										"sound");

						String sound = soundDir + "/"
								+ System.currentTimeMillis() + ".pcm";

						CacheDirUtil.getInstance()
								.saveFile(
										msg.getContent(),
										sound);
						chat.setContent((int) msg.getSecond() + sound);
						chat.setType(1);
						break;
					case 2:
						String imgType = msg.getImgType();
						if (!isPlainName(imgType)) {
							continue;
						}
						String imgDir = CacheDirUtil.getInstance().getDir(this,
								String.valueOf(req.getGroupId()),
								"picture");
						String imgPath = imgDir + "/"
								+ System.currentTimeMillis() + "."
								+ imgType;
						CacheDirUtil.getInstance()
								.saveFile(
										msg.getContent(),
										imgPath);
						chat.setContent(imgPath);
						chat.setType(2);
						break;
					case 3:
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群消息中，位置信息字节数据转化为字符串指定编码错误");
						}
						chat.setType(3);
						break;
					case 4:
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群变更消息中，字节数据转化为字符串指定编码错误");
						}
						chat.setType(4);
						break;
					case 7: { // 小视频消息
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						file.videoDuration = msg.getSecond();
						chat.setContent("[视频]");
						chat.setFile(file);
						chat.setType(7);
					}
					break;
					case 10: {
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						chat.setContent("[文件]");
						chat.setFile(file);
						chat.setType(10);
					}
					break;
					case 11:
						try {
							chat.setContent(new String(msg.getContent(), "GBK"));
						} catch (UnsupportedEncodingException e) {
							LogUtil.e(NotifyService.class.getName(),
									"固定群消息中，文字消息字节数据转化为字符串指定编码错误");
						}
						chat.setType(11);
						break;
					case 12: {
						FileSendInfo file = buildFileSendInfo(msg.getContent(),
								type);
						chat.setContent("[图片]");
						chat.setFile(file);
						chat.setType(12);
					}
					break;
					default:
						// Unknown types continue the loop, so they neither add a row nor get
						// recorded in msgMap.
						continue;
				}
				chatList.add(chat);
			}

			long timeL = 0;
			String sendTime = msg.getSendTime();
			// A 12-character time parses as yyMMddHHmmss and 14 characters as yyyyMMddHHmmss; any
			// other length stores 0.
			if (sendTime.length() == 12) {
				timeL = StringUtil.parseTime(sendTime, "yyMMddHHmmss");

			} else if (sendTime.length() == 14) {
				timeL = StringUtil.parseTime(sendTime, "yyyyMMddHHmmss");
			}
			app.getMsgMap().put(msg.getMsgId(), timeL);
		}

		if (chatList.size() > 0) {
			if (groupId != -1L) {
				ArrayList<Long> memberList = groupDao.getMemberIds(groupId);
				String[] recipientIds = null;
				if (memberList.size() > 1) {
					memberList.remove(memberList.indexOf(MainApplication.contactId));
					int memberCount = memberList.size();
					recipientIds = new String[memberList.size()];
					for (int i = 0; i < memberCount; i++) {
						if(MainApplication.contactId != memberList.get(i)){
							recipientIds[i] = "4_" + memberList.get(i);
						}
					}
				}
				handleNewMessages(String.valueOf(groupId), recipientIds, chatList,
						groupDao.getGroupName(groupId), isMyMsg);
			} else {
				handleNewMessages(String.valueOf(-1), null, chatList, "系统消息", false);
				new SystemMsgDao(getBaseContext())
						.insertAll(systemMsgList);
			}
		}

		GroupChatMsgRsp resp = new GroupChatMsgRsp(
				33082);
		resp.setGroupId(groupId);
		resp.setResult(1);
		resp.setSeqs(seqs);
		netConnection.sendText(new Gson().toJson(resp));

		boolean isRemind = false;
		isRemind = app.getMsgRemind().getRemindSound() == 0 &&
				app.getMsgRemind().getMsgSound() == 0;

		// 群消息 发起通知
		if (isRemind) {
			if (!app.msgOfflineNotification) {
				sendNotification();
				app.msgOfflineNotification = true;
			}
		}
	}

	/**
	 * Applies temp-group membership changes after a 33043 receipt. Types 2 and 3 remove or see out
	 * the target ids: if this user is a target, the conversation is deleted, and otherwise members
	 * are updated with a tip row. Types 1 and 5 add members with an invite or QR-code tip and save
	 * the recent entry. Other types only ensure the temp group exists.
	 */
	private void handleTempGroupChange(Object object) {
		TempGroupChangeReq req = (TempGroupChangeReq) object;

		TempGroupChangeRsp resp = new TempGroupChangeRsp(
				33043);
		resp.setSeqs(getChangeSeqs(req));
		resp.setResult(1);
		netConnection.sendText(new Gson().toJson(resp));

		ContactDao contactDao = new ContactDao(this);
		List<TempGroupChange> changeList = req.getList();
		for (TempGroupChange change : changeList) {
			String[] tempGroups = RecipientUtil.normalizeIds(change.getRecipientIds());
			int[] targetId = change.getTargetId();
			int type = change.getType();
			// 1 为默认名称 2为自定义名称
			int imgroupNameType = change.getImGroupNameType();
			String conversationId = change
					.getConversationId();
			String targetName = contactDao.getName(change.getSenderId());
			String tempGroupName = "";
			// Name type 2 is a custom name taken from the change; any other value builds the name
			// from the members' names, excluding this user.
			if (imgroupNameType != 2) {
				// 非自定义名称时，除去自己，用成员名拼接临时组名称
				tempGroupName = recentDao.buildChatName(tempGroups,
						false, MainApplication.contactId);
			} else {
				tempGroupName = change.getImGroupName();
			}

			// An unknown conversation is inserted first. A known one is only updated in memory
			// here, and saveRecent persists it in the join branch.
			TranObject tranObject = recentDao.getTempGroup(conversationId);
			if (tranObject == null) {
				tranObject = new TranObject();
				tranObject.setConversationId(conversationId);
				tranObject.setNameType(imgroupNameType);
				tranObject.setName(tempGroupName);
				tranObject.setRecipientIds(tempGroups);
				tranObject.setSendTime(change.getSendTime());
				tranObject = recentDao.insertTempGroup(tranObject);
			} else {
				tranObject.setName(tempGroupName); // 更新对方的名称
				tranObject.setRecipientIds(tempGroups);
				tranObject.setSendTime(change.getSendTime());
			}

			// unreadMsg holds the conversation uid, 0 if no temp group object is available.
			int unreadMsg = 0;
			if (tranObject != null) {
				unreadMsg = tranObject.getId();
			}
			if (type != 1
					&& type != 5) {
				boolean isContain = false;
				if (type == 2) {
					for (int target : targetId) {
						if (MainApplication.contactId == target) {
							isContain = true;
							break;
						} else {
							continue;
						}
					}

					// Type 2 with this user among the targets: a system message records the
					// removal, the conversation is deleted, and an open chat for it is told to
					// exit.
					if (isContain) {
						handleRemovedFromGroup(tempGroupName, change.getSendTime());
						recentDao.deleteConversation(unreadMsg, true);

						if (unreadMsg == app
								.getChatUid()) {
							Intent exitIntent = new Intent("com.melbevex.ipioffice.action_exit_temp_group");
							sendBroadcast(exitIntent);
						}

						Intent removeIntent = new Intent(
								"com.melbevex.ipioffice.action_remove_msg_list");
						removeIntent.putExtra("uid",
								unreadMsg);
						sendBroadcast(removeIntent);


						Intent intent = new Intent("com.melbevex.ipioffice.action_delete_all_member");
						sendBroadcast(intent);

						Intent intentHeader = new Intent("com.melbevex.ipioffice.action_removed_self");
						sendBroadcast(intentHeader);
					} else {
						// Another member was removed: members and recipients are updated, and a
						// type-6 tip "<names> 被管理员移出了讨论组" is stored.
						recentDao.updateRecentMembers(unreadMsg,
								tempGroups, tempGroupName);
						recentDao
								.updateRecipients(conversationId, tempGroups,
										tempGroupName);

						ArrayList<Chat> chatList = new ArrayList<Chat>();
						if (tranObject != null) {
							String name = contactDao.getNames(targetId);
							Chat chat = new Chat();
							chat.setIsRead(1);
							chat.setType(6);
							chat.setContent(name + " 被管理员移出了讨论组");
							chat.setId(tranObject.getId());
							chat.setCid(0);
							chat.setName(name);
							chat.setSeq(1);
							chat.setTbId(tranObject.getId());
							chat.setDate(change.getSendTime());
							chat.setIsCome(1);
							chatList.add(chat);
							// 保存变更提示消息
							recentDao
									.insertChats(tranObject.getId(), chatList);
						}

						Intent intent = new Intent("com.melbevex.ipioffice.action_update_msg_list");
						sendBroadcast(intent);

						if (unreadMsg == app
								.getChatUid()) {
							Intent intentNotice = new Intent("com.melbevex.ipioffice.action_update_temp_group");
							intentNotice.putExtra("chatList", (Serializable) chatList);
							sendBroadcast(intentNotice);
						}

						Intent memberListIntent = new Intent("com.melbevex.ipioffice.action_update_member_list");
						sendBroadcast(memberListIntent);

					}
				} else if (type == 3) {
					for (int target : targetId) {
						if (MainApplication.contactId == target) {
							isContain = true;
							break;
						} else {
							continue;
						}
					}

					// Type 3 with this user among the targets: the same deletion as type 2 but
					// without a system message.
					if (isContain) {
						recentDao.deleteConversation(unreadMsg, true);
						if (unreadMsg == app
								.getChatUid()) {
							Intent exitIntent = new Intent("com.melbevex.ipioffice.action_exit_temp_group");
							sendBroadcast(exitIntent);
						}

						Intent removeIntent = new Intent(
								"com.melbevex.ipioffice.action_remove_msg_list");
						removeIntent.putExtra("uid",
								unreadMsg);
						sendBroadcast(removeIntent);
						Intent intent = new Intent("com.melbevex.ipioffice.action_delete_all_member");
						sendBroadcast(intent);

						Intent intentHeader = new Intent("com.melbevex.ipioffice.action_removed_self");
						sendBroadcast(intentHeader);

					} else {
						// Another member left: members are updated and a type-6 "退出了讨论组" tip is
						// stored.
						recentDao.updateRecentMembers(unreadMsg,
								tempGroups, tempGroupName);
						recentDao
								.updateRecipients(conversationId, tempGroups,
										tempGroupName);


						ArrayList<Chat> chatList = new ArrayList<Chat>();
						if (tranObject != null) {
							String name = contactDao.getNames(targetId);
							Chat chat = new Chat();
							chat.setIsRead(1);
							chat.setType(6);
							chat.setContent(name + " 退出了讨论组");
							chat.setId(tranObject.getId());
							chat.setCid(0);
							chat.setName(name);
							chat.setSeq(1);
							chat.setTbId(tranObject.getId());
							chat.setDate(change.getSendTime());
							chat.setIsCome(1);
							chatList.add(chat);
							// 保存变更提示消息
							recentDao
									.insertChats(tranObject.getId(), chatList);
						}

						Intent intent = new Intent("com.melbevex.ipioffice.action_update_msg_list");
						sendBroadcast(intent);

						if (unreadMsg == app
								.getChatUid()) {
							Intent intentNotice = new Intent("com.melbevex.ipioffice.action_update_temp_group");
							intentNotice.putExtra("chatList", (Serializable) chatList);
							sendBroadcast(intentNotice);
						}

						Intent memberListIntent = new Intent("com.melbevex.ipioffice.action_update_member_list");
						sendBroadcast(memberListIntent);

					}
				}
			} else {
				// Join branch for types 1 and 5; recipients are replaced by the change's full
				// list.
				recentDao.updateRecipients(conversationId, tempGroups, tempGroupName);

				ArrayList<Chat> chatList = new ArrayList<Chat>();
				if (tranObject != null) {
					String name = contactDao.getNames(targetId);
					Chat chat = new Chat();
					chat.setIsRead(1);
					chat.setType(6);
					if (type != 5) {
						boolean isMe = false;
						for (int target : targetId) {
							if (target == MainApplication.contactId) {
								isMe = true;
								break;
							}
						}

						// When this user is invited, their own name inside the joined names is
						// replaced by "您".
						if (isMe) {
							name = name.replace(app.getUserName(), "您");
						}
						chat.setContent(targetName + "邀请" + name
								+ "加入讨论组");
					} else {
						// For a QR-code join the tip depends on whether this user scanned:
						// "你通过扫描二维码加入群聊", or "<names> 通过扫描二维码加入群聊" otherwise.
						if (change.getSenderId() == MainApplication.contactId) {
							chat.setContent("你通过扫描二维码加入群聊");
						} else {
							chat.setContent(name + " 通过扫描二维码加入群聊");
						}
					}
					// 更新重组会话记录
					tranObject.setContent(chat.getContent());
					chat.setId(tranObject.getId());
					chat.setCid(0);
					chat.setName(name);
					chat.setSeq(1);
					chat.setTbId(tranObject.getId());
					chat.setDate(change.getSendTime());
					chat.setIsCome(1);
					chatList.add(chat);

					recentDao
							.insertChats(tranObject.getId(), chatList);

				}

				// Only the scanning user's own device gets the QR-join success broadcast.
				if (type == 5) {
					if (change.getSenderId() == MainApplication.contactId) {
						Intent intentQeAdd = new Intent("com.melbevex.ipioffice.action_qecode_add_success");
						sendBroadcast(intentQeAdd);
					}
				}

				// Writes the updated temp group as a recent entry whose content is the tip just
				// built.
				saveRecent(tranObject);

				Intent intent = new Intent("com.melbevex.ipioffice.action_update_msg_list");
				sendBroadcast(intent);

				if (unreadMsg == app
						.getChatUid()) {
					Intent intentNotice = new Intent("com.melbevex.ipioffice.action_update_temp_group");
					intentNotice.putExtra("chatList", (Serializable) chatList);
					sendBroadcast(intentNotice);
				}

				Intent memberListIntent = new Intent("com.melbevex.ipioffice.action_update_member_list");
				sendBroadcast(memberListIntent);

			}
		}
	}

	/**
	 * Live media message (cmd 312). The 33080 receipt is sent before the de-duplication check, so
	 * repeats are acknowledged but ignored. Voice and pictures are saved into per-conversation
	 * folders, and location-like types 3, 8 and 9 are GBK text. Types 7, 10 and 12 carry file
	 * metadata, and any other type is dropped after the receipt.
	 */
	private void handleMediaMsg(Object object) {
		ServerSendReqMediaImReq req = (ServerSendReqMediaImReq) object;
		Response resp = new Response();
		resp.setCmd(33080);
		resp.setSeq(req.getSeq());
		resp.setResult(1);
		netConnection.sendText(new Gson().toJson(resp));

		if (app.getMsgMap().containsKey(req.getMsgId())) {
			return;
		}

		boolean isMyMsg = false;
		byte type = req.getType();
		String path = null;
		// Voice and picture use the conversation id as a folder name, so it must be a plain name
		// before any folder is created.
		if ((type == 1 || type == 2) && !isPlainName(req.getConversationId())) {
			return;
		}
		if (type == 1) { // 语音消息，将声音存储为文件并记录声音长度
			String soundDir = CacheDirUtil.getInstance().getDir(this,
					req.getConversationId(), "sound");
			String sound = soundDir + "/"
					+ System.currentTimeMillis() + ".pcm";
			path = sound;
			CacheDirUtil.getInstance().saveFile(req.getContent(),
					sound);
		} else if (type == 2) { // 图片消息，按照图片类型命名存储为图片文件
			String imgType = req.getImgType();
			if (!isPlainName(imgType)) {
				return;
			}
			String imgDir = CacheDirUtil.getInstance().getDir(this,
					req.getConversationId(), "picture");
			String imgPath = imgDir + "/"
					+ System.currentTimeMillis() + "." + imgType;
			path = imgPath;
			CacheDirUtil.getInstance().saveFile(req.getContent(),
					imgPath);
		}

		FileSendInfo fileSendInfo = null;
		TranObject msg = new TranObject();
		msg.setConversationId(req.getConversationId());
		msg.setRecipientIds(req.getRecipientIds());
		msg.setSenderId(req.getSenderId());
		if (type == 1) { // 语音消息
			// Voice content is seconds followed by path, the same form as in the group handlers.
			msg.setContent((int) req.getSecond() + path);
		} else if (type == 2) { // 图片消息
			msg.setContent(path);
		} else if (type == 3 || type == 8 || type == 9) { // 位置消息
			try {
				msg.setContent(new String(req.getContent(), "GBK"));
			} catch (UnsupportedEncodingException e) {
				LogUtil.e(NotifyService.class.getName(),
						"位置信息字节数据转化为字符串指定编码错误");
			}
		} else if (type == 7) { // 小视频消息
			fileSendInfo = buildFileSendInfo(req.getContent(), type);
			fileSendInfo.videoDuration = req.getSecond();
			msg.setContent("[视频]");
		} else if (type == 12) { // 图片消息
			fileSendInfo = buildFileSendInfo(req.getContent(), type);
			msg.setContent("[图片]");
		} else if (type == 10) { // 文件消息
			fileSendInfo = buildFileSendInfo(req.getContent(), type);
			msg.setContent("[文件]");
		} else {
			return;
		}
		if (req.getSenderId() == MainApplication.contactId) {
			isMyMsg = true;
		} else {
			isMyMsg = false;
		}
		msg.setSeq(req.getSeq());
		String nowTime = StringUtil.formatNow(
				"yyyyMMddHHmmss");
		// The stored send time is the local time of arrival; msgMap below uses the server's send
		// time instead.
		msg.setSendTime(nowTime);
		msg.setType(type);
		if (isMyMsg) {
			msg.setIsCome(1);
		} else {
			msg.setIsCome(0);
		}
		msg.setMsgToken(0);
		msg.setManagerId(req.getManagerId());
		msg.setMsgMode(req.getModel());
		msg.setMsgId(req.getMsgId());
		msg.setNameType(1);
		msg.setIsNetGroup(0);
		handleIncomingMessage(msg, fileSendInfo, isMyMsg);
		long timeL = 0;
		String sendTime = req.getSendTime();
		if (sendTime.length() == 12) {
			timeL = StringUtil.parseTime(sendTime, "yyMMddHHmmss");
		} else if (sendTime.length() == 14) {
			timeL = StringUtil.parseTime(sendTime, "yyyyMMddHHmmss");
		}
		app.getMsgMap().put(req.getMsgId(), timeL);
	}

	/**
	 * Live text message (cmd 265): receipt 33033 first, then a de-duplication check on msgMap,
	 * then a type-0 message with the server's send time goes through handleIncomingMessage.
	 */
	private void handleImMsg(Object object) {
		ServerSendImReq req = (ServerSendImReq) object;

		Response resp = new Response();
		resp.setCmd(33033);
		resp.setSeq(req.getSeq());
		resp.setResult(1);
		netConnection.sendText(new Gson().toJson(resp));

		if (app.getMsgMap().containsKey(req.getMsgId())) {
			return;
		}

		boolean isMyMsg = false;
		if (req.getSenderId().longValue() == MainApplication.contactId) {
			isMyMsg = true;
		} else {
			isMyMsg = false;
		}

		TranObject msg = new TranObject();
		msg.setConversationId(req.getConversationId());
		msg.setRecipientIds(req.getRecipientIds());
		msg.setSenderId(req.getSenderId());
		msg.setContent(req.getContent());
		msg.setSeq(req.getSeq());
		msg.setSendTime(req.getSendTime());
		msg.setType(0);
		if (isMyMsg) {
			msg.setIsCome(1);
		} else {
			msg.setIsCome(0);
		}
		msg.setMsgToken(0);
		msg.setManagerId(req.getManagerId());
		msg.setMsgMode(req.getModel());
		msg.setMsgId(req.getMsgId());
		msg.setNameType(1);
		msg.setIsNetGroup(0);
		handleIncomingMessage(msg, null, isMyMsg);
		long timeL = 0;
		String sendTime = req.getSendTime();
		if (sendTime.length() == 12) {
			timeL = StringUtil.parseTime(sendTime, "yyMMddHHmmss");
		} else if (sendTime.length() == 14) {
			timeL = StringUtil.parseTime(sendTime, "yyyyMMddHHmmss");
		}
		app.getMsgMap().put(req.getMsgId(), timeL);
	}

	// 处理离线消息
	private void handleOfflineIm(Object object) {
		LogUtil.e("===", "=================收到离线消息(不包括固定群的消息)==================");
		ServerReqOfflineImReq req = (ServerReqOfflineImReq) object;

		ServerOfflineImRsp resp = new ServerOfflineImRsp();
		resp.setCmd(33081);
		resp.setResult(1);
		resp.setConversationId(req.getConversationId());
		List<ServerReqOfflineIm> offlineImList = req.getOfflineImList();
		int[] seqs = new int[offlineImList.size()];
		List<Chat> chatList = new ArrayList<Chat>(offlineImList.size());
		LogUtil.e("===", "req.getConversationId():" + req.getConversationId());
		for (int i = 0; i < offlineImList.size(); i++) {
			ServerReqOfflineIm offlineIm = offlineImList.get(i);
			seqs[i] = offlineIm.getSeq();
			// A msgId already in msgMap was delivered live or in an earlier batch and is skipped.
			if (app.getMsgMap().containsKey(offlineIm.getMsgId())) {
				continue;
			}
			byte type = offlineIm.getType();
			Chat chat = new Chat();
			chat.setCid(offlineIm.getSenderId());
			chat.setSeq(offlineIm.getSeq());
			if (offlineIm.getSenderId() == MainApplication.contactId) {
				chat.setIsCome(1);
			} else {
				chat.setIsCome(0);
			}
			chat.setStatus(1);
			chat.setDate(offlineIm.getSendTime());
			// 获取发送消息人的名字
			chat.setName(contactNameResolver.getName(offlineIm
									.getSenderId()));
			chat.setIsRead(0);
			chat.setMsgMode(offlineIm.getModel());
			chat.setMsgId(offlineIm.getMsgId());
			LogUtil.e("===", "offlineIm.getMsgId():" + offlineIm.getMsgId());
			switch (type) {
				case 0: // 文字消息
					try {
						chat.setContent(new String(offlineIm.getContent(),
								"GBK"));
					} catch (UnsupportedEncodingException e) {
						LogUtil.e(NotifyService.class.getName(),
								"离线文字消息字节数据转化为字符串指定编码错误");
					}
					chat.setType(0);
					break;
				case 1:
					// Voice and picture items need the conversation id as a plain folder name, and
					// pictures need a plain image type too; failing items are skipped but still
					// acknowledged.
					if (!isPlainName(req.getConversationId())) {
						continue;
					}
					String soundDir = CacheDirUtil
							.getInstance()
							.getDir(
									this,
									req.getConversationId(),
									"sound");

					String sound = soundDir + "/"
							+ System.currentTimeMillis() + ".pcm";

					CacheDirUtil.getInstance()
							.saveFile(
									offlineIm.getContent(),
									sound);
					chat.setContent((int) offlineIm.getSecond() + sound);
					chat.setType(1);
					break;
				case 2:
					String imgType = offlineIm.getImgType();
					if (!isPlainName(imgType) || !isPlainName(req.getConversationId())) {
						continue;
					}
					String imgDir = CacheDirUtil.getInstance().getDir(this,
							req.getConversationId(),
							"picture");
					String imgPath = imgDir + "/"
							+ System.currentTimeMillis() + "." + imgType;
					CacheDirUtil.getInstance()
							.saveFile(offlineIm.getContent(), imgPath);
					chat.setContent(imgPath);
					chat.setType(2);
					break;
				case 3:
				case 8:
				case 9:
					try {
						chat.setContent(new String(offlineIm.getContent(), "GBK"));
					} catch (UnsupportedEncodingException e) {
						LogUtil.e(NotifyService.class.getName(),
								"位置信息字节数据转化为字符串指定编码错误");
					}
					// Types 3, 8 and 9 keep their own type number on the row.
					chat.setType(type);
					break;
				case 7: { // 小视频消息
					FileSendInfo file = buildFileSendInfo(offlineIm.getContent(),
							type);
					file.videoDuration = offlineIm.getSecond();
					chat.setContent("[视频]");
					chat.setFile(file);
					chat.setType(7);
				}
				break;
				case 10: {
					FileSendInfo file = buildFileSendInfo(offlineIm.getContent(),
							type);
					chat.setContent("[文件]");
					chat.setFile(file);
					chat.setType(10);
				}
				break;
				case 11:
					try {
						chat.setContent(new String(offlineIm.getContent(),
								"GBK"));
					} catch (UnsupportedEncodingException e) {
						LogUtil.e(NotifyService.class.getName(),
								"离线文字消息字节数据转化为字符串指定编码错误");
					}
					chat.setType(11);
					break;
				case 12: {
					FileSendInfo file = buildFileSendInfo(offlineIm.getContent(),
							type);
					chat.setContent("[图片]");
					chat.setFile(file);
					chat.setType(12);
				}
				break;
				default:
					continue;
			}
			chatList.add(chat);

			long timeL = 0;
			String sendTime = offlineIm.getSendTime();
			if (sendTime.length() == 12) {
				timeL = StringUtil.parseTime(sendTime, "yyMMddHHmmss");

			} else if (sendTime.length() == 14) {
				timeL = StringUtil.parseTime(sendTime, "yyyyMMddHHmmss");
			}
			app.getMsgMap().put(offlineIm.getMsgId(), timeL);

		}

		if (chatList.size() > 0) {
			// Recipient ids come from the first item of the batch, even if that item was skipped.
			notifyNewMessages(req.getConversationId(),
					offlineImList.get(0).getRecipientIds(), chatList);
		}

		resp.setSeqs(seqs);
		netConnection.sendText(new Gson().toJson(resp));

		boolean isRemind = false;
		isRemind = app.getMsgRemind().getRemindSound() == 0 &&
				app.getMsgRemind().getMsgSound() == 0;

		// 离线消息 发起通知
		if (isRemind) {
			if (!app.msgOfflineNotification) {
				sendNotification();
				app.msgOfflineNotification = true;
			}
		}
		LogUtil.e("===", "=================收到离线消息(不包括固定群的消息)处理完成==================");
	}

	/**
	 * Server notices (cmd 1276). Seqs already in the application's notice-seq list are skipped,
	 * and new ones are added to that list directly. All seqs are acknowledged with 34044. New
	 * notices are stored as system messages, and the last new one decides which special
	 * conversation is updated and which sound and popup settings apply.
	 */
	private void handleNoticePush(Object object) {
		LogUtil.debug(tag, "处理服务器下发的公告内容");
		NoticePushInfoReq infoReq = (NoticePushInfoReq) object;
		LogUtil.debug(tag, "推送的内容" + infoReq);

		List<NoticePushInfo> noticeList = infoReq.getList();

		List<Integer> serviceList = new ArrayList<Integer>();// 本次新收到的公告序号
		List<Integer> seqList = app.getNoticeSeq();
		List<SystemMsg> sysList = new ArrayList<SystemMsg>();
		NoticeResp notice = new NoticeResp();
		int[] seqs = new int[noticeList.size()];
		for (int i = 0; i < noticeList.size(); i++) {
			boolean isExist = seqList.contains(noticeList.get(i)
					.getSeq());
			seqs[i] = noticeList.get(i).getSeq();
			if (!isExist) {

				seqList.add(noticeList.get(i)
						.getSeq());
				serviceList.add(noticeList.get(i)
						.getSeq());
				SystemMsg sysMsg = new SystemMsg();
				sysMsg.noticeId = noticeList.get(i).getId();
				sysMsg.msgTime = noticeList.get(i).getIssuedTime();
				if (sysMsg.msgTime.length() == 14) {
					sysMsg.msgTime = sysMsg.msgTime.substring(2,
							sysMsg.msgTime.length());
				}
				sysMsg.msgContent = noticeList.get(i).getContent();
				sysMsg.title = noticeList.get(i).getTitle();
				sysMsg.issuer = noticeList.get(i).getIssuer();
				sysMsg.url = noticeList.get(i).getUrl();
				sysMsg.imageUrl = noticeList.get(i).getImageUrl();
				sysMsg.busType = noticeList.get(i).getBusType();
				sysMsg.source = noticeList.get(i).getSource();
				sysMsg.openType = noticeList.get(i).getOpenType();
				sysMsg.impFlag = noticeList.get(i).getImpFlag();
				sysMsg.receiverTime = System.currentTimeMillis();
				// busType selects a notification-bar id: 1→-2, 3→-3, 5→-4, 7→-5, 8→-6, 9→-7,
				// 10→-8, 11→-9, 13→-10. Any other busType leaves the field unset.
				if (sysMsg.busType == 1) {
					sysMsg.notificationBarId = -2;
				} else if (sysMsg.busType == 3) {
					sysMsg.notificationBarId = -3;
				} else if (sysMsg.busType == 5) {
					sysMsg.notificationBarId = -4;
				} else if (sysMsg.busType == 7) {
					sysMsg.notificationBarId = -5;
				} else if (sysMsg.busType == 8) {
					sysMsg.notificationBarId = -6;
				} else if (sysMsg.busType == 9) {
					sysMsg.notificationBarId = -7;
				} else if (sysMsg.busType == 10) {
					sysMsg.notificationBarId = -8;
				} else if (sysMsg.busType == 11) {
					sysMsg.notificationBarId = -9;
				} else if (sysMsg.busType == 13) {
					sysMsg.notificationBarId = -10;
				}
				sysList.add(sysMsg);
			}
		}

		// 封装回执
		notice.setCmd(34044);
		notice.setSeqs(seqs);
		notice.setResult(1);
		netConnection.sendText(new Gson().toJson(notice));

		if (serviceList.size() != 0) {
			new SystemMsgDao(this).insertAll(sysList); // 保存系统消息

			// 开始通知

			SystemMsg sysMsg = sysList.get(sysList.size() - 1);
			boolean isSoundOpen = false;
			boolean isTanpingOpen = false;

			Recent recent = new Recent();
			recent.setImpFlag(sysMsg.impFlag);

			// The last new notice chooses the conversation. For example, notices of busType 1 then
			// 5 put "新邮件" at uid -4 with count 2, and the email settings apply.
			if (sysMsg.busType == 1) {
				recent.setName("公告通知");
				recent.setUid(-2);
				recent.setContent(sysMsg.title);
				isSoundOpen = app.getMsgRemind().getNoticeSound() == 0;
				isTanpingOpen = app.getMsgRemind().getNoticeTanping() == 0;
			} else if (sysMsg.busType == 3 || sysMsg.busType == 2) {
				recent.setName("待办事项");
				recent.setUid(-3);
				recent.setContent(sysMsg.msgContent);
				isSoundOpen = app.getMsgRemind().getGtasksSound() == 0;
				isTanpingOpen = app.getMsgRemind().getGtasksTanping() == 0;
			} else if (sysMsg.busType == 5) {
				recent.setName("新邮件");
				recent.setUid(-4);
				recent.setContent(sysMsg.msgContent);
				isSoundOpen = app.getMsgRemind().getEmailSound() == 0;

				isTanpingOpen = app.getMsgRemind().getEmailTanping() == 0;
			} else if (sysMsg.busType == 7) {
				recent.setName("工作圈动态");
				recent.setUid(-5);
				recent.setContent(sysMsg.msgContent);
				isSoundOpen = app.getMsgRemind().getGzlistSound() == 0;
				isTanpingOpen = app.getMsgRemind().getGzlistTanping() == 0;
			} else if (sysMsg.busType == 8) {
				recent.setName("企业新闻");
				recent.setUid(-6);
				recent.setContent(sysMsg.title);
				isSoundOpen = app.getMsgRemind().getNoticeSound() == 0;
				isTanpingOpen = app.getMsgRemind().getNoticeTanping() == 0;
			} else if (sysMsg.busType == 9) {
				recent.setName("日程");
				recent.setUid(-7);
				recent.setContent(sysMsg.title);
				isSoundOpen = app.getMsgRemind().getScheduleSound() == 0;
				isTanpingOpen = app.getMsgRemind().getScheduleTanping() == 0;
			} else if (sysMsg.busType == 10) {
				recent.setName("活动");
				recent.setUid(-8);
				recent.setContent(sysMsg.title);
				isSoundOpen = app.getMsgRemind().getActivitySound() == 0;
				isTanpingOpen = app.getMsgRemind().getActivityTanping() == 0;
			} else if (sysMsg.busType == 11) {
				recent.setName("投票");
				recent.setUid(-9);
				recent.setContent(sysMsg.title);
				isSoundOpen = app.getMsgRemind().getVoteSound() == 0;
				isTanpingOpen = app.getMsgRemind().getVoteTanping() == 0;
			} else if (sysMsg.busType == 13) {
				// busType 13 and unlisted types go to the system conversation with sound and popup
				// off, so they never ring or pop up.
				recent.setUid(-1);
				recent.setName("系统消息");
				recent.setContent(sysMsg.title);
			} else { // 系统消息
				recent.setUid(-1);
				recent.setName("系统消息");
				recent.setContent(sysMsg.msgContent);
			}
			boolean isNeedRing;// 是否需要震动和通知
			if (isSoundOpen && app.getMsgRemind().getRemindSound() == 0) {
				isNeedRing = true;
			} else {
				isNeedRing = false;
			}
			recent.setDate(sysMsg.msgTime);
			recent.setIsCome(0);
			// The unread increment is the number of new notices in this push, not 1.
			Recent newRecent = recentDao.insertRecent(recent, sysList.size(),
					false);

			Intent intent = new Intent();
			intent.setAction("com.melbevex.ipioffice.action_flush_msg_list");
			intent.setPackage(getPackageName());
			intent.putExtra("recent", newRecent);
			if (!app.isInBackground() && app.getChatUid() == newRecent.getUid()) {
				recentDao.setUnreadCount(newRecent.getUid(), 0);
				intent.putExtra("type", 0);
				newRecent.setRead(0);
				newRecent.setRing(false);

				Intent flushIntent = new Intent();
				// Only uids -1 to -5 have a dedicated list refresh; for the others the action
				// stays null and nothing is sent.
				switch (newRecent.getUid()) {
					case -5:
						flushIntent.setAction("com.melbevex.ipioffice.action_flush_gzlist_dynamic_list");
						break;
					case -4:
						flushIntent.setAction("com.melbevex.ipioffice.action_flush_email_msg_list");
						break;
					case -3:
						flushIntent.setAction("com.melbevex.ipioffice.action_flush_waitdone_msg_list");
						break;
					case -2:
						flushIntent.setAction("com.melbevex.ipioffice.action_flush_notice_msg_list");
						break;
					case -1:
						flushIntent.setAction("com.melbevex.ipioffice.action_flush_system_msg_list");
						break;
					default:
						break;
				}
				if (flushIntent.getAction() != null) {
					sendBroadcast(flushIntent);
				}

			} else {
				newRecent.setRing(true);

				Intent msgCountIntent = new Intent();
				msgCountIntent.setAction("com.melbevex.ipioffice.action_flush_msg_count");
				sendBroadcast(msgCountIntent);
			}

			sendBroadcast(intent);
			if (AppHelper.isAppInBackground(this)) {
				// In the background the whole list of new notices goes to the assembler for
				// notification.
				msgAssembler.notifyNotices(app, sysList, isNeedRing);
			} else if (newRecent.isRing() && isNeedRing) {
				sendNotification();
			}

			boolean tanpingIsOpen = false;

			if (isTanpingOpen && app.getMsgRemind().getRemindTanping() == 0) {
				tanpingIsOpen = true;
			}else {
				tanpingIsOpen = false;
			}

			if (isScreenLocked() && tanpingIsOpen) {
				Intent intentLock = new Intent(NotifyService.this, LockScreenActivity.class);
				intentLock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentLock);
			}
		}
	}


	/**
	 * 判断名称是否为单级文件名（不含路径分隔符及上级目录）
	 */
	private static boolean isPlainName(String name) {
		// Checks a name before it becomes part of a file path. It rejects ".", ".." and anything
		// containing '/' or the platform separator: "jpg" passes, "../x" fails. A null name counts
		// as plain.
		if (name == null) {
			return true;
		}
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service cannot be bound; it is only started.
		return null;
	}

	@Override
	public void onCreate() {
		initCore();
		initHelpers();
	}

	@Override
	public void onDestroy() {
		// Unregistering stops the socket from calling a destroyed service.
		netConnection.removeListener(this);

		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs in the foreground under notification id 1 with the text "消息服务运行中".
		// START_REDELIVER_INTENT has the system restart the service and redeliver the last intent
		// if it is killed.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.logo)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setContentText("消息服务运行中").getNotification();
		startForeground(1, notification);
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Joins with commas and no trailing comma; null or empty input gives "".
	 */
	public String joinWithComma(String[] data) {
		if (data == null || data.length == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (String str : data) {
			builder.append(str).append(",");
		}

		// The loop always adds one comma too many, and deleteCharAt removes it.
		return builder.deleteCharAt(builder.length() - 1).toString();
	}

	/**
	 * 以系统默认铃声和震动发起提醒
	 */
	public void sendNotification() {
		// Plays the default notification sound with default vibration under the fixed id 999, so
		// each call replaces the previous one; it does nothing if the manager is null.
		NotificationManager manager = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.logo;
		notification.sound = RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_NOTIFICATION);//消息通知系统默认铃声
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (manager != null) {
			manager.notify(999, notification);
		}
	}

	@Override
	public void onResponse(int cmd, Object obj) {
		// Each case casts obj to the request class its handler expects, so a mismatched cmd and
		// object throws ClassCastException. Commands not listed are ignored.
		switch (cmd) {
			case 265:
				handleImMsg(obj);
				break;
			case 312:
				handleMediaMsg(obj);
				break;
			case 313:
				handleOfflineIm(obj);
				break;
			case 314:
				handleGroupReqChatMsg(obj);
				break;
			case 315:
				handleReaded(obj);
				break;
			case 316:
				handleReadedOffline(obj);
				break;
			case 275:
				handleTempGroupChange(obj);
				break;
			case 268:
				handleBroadcastMsg(obj);
				break;
			case 291:
				handleFileTransmission(obj);
				break;
			case 277:
				handleGroupInvite(obj);
				break;
			case 279:
				handleGroupSync(obj);
				break;
			case 326:
				handleConversationTopSync(obj);
				break;
			case 325:
				handleConversationTop(obj);
				break;
			case 328:
				handleTempGroupInfo(obj);
				break;
			case 321:
				handleGroupCreated(obj);
				break;
			case 327:
				handleGroupInfoFull(obj);
				break;
			case 281: // 群组消息(群友发送群内消息的通知推送，旧协议)
				handleGroupChatMsg(obj);
				break;
			case 1276: // 公告推送
				handleNoticePush(obj);
				break;
			case 290: // 文件已被操作事件
				handleFileOpted(obj);
				break;
			case 301:
				handleVideoSignal(obj);
				break;
			case 294:
				handleGroupNameChange(obj);
				break;
			case 331:
				handleOfflineRevoke(obj);
				break;
			case 330:
				handleRevokeMessage(obj);
				break;
			default:
				break;
		}
	}

}
