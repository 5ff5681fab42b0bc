/*
 * Tracks sent messages by sequence number until the server answers, and marks a Chat as failed
 * when nothing removes it within 60 seconds. put stores the message and schedules a one-shot
 * timeout on a daemon Timer thread. Calling remove before the delay ends turns that later timeout
 * into a no-op. Map access and the timeout both lock the single shared instance. Without setMsgDao
 * or setApplication, a timed-out chat still changes status in memory but is not saved or
 * broadcast.
 */
package com.melbevex.ipioffice.util;

import android.content.Intent;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.model.BaseMessage;
import com.melbevex.ipioffice.model.Chat;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 已发出、等待服务端应答的消息（按 seq）。60 秒仍无应答的消息记为发送失败。
 */
public class MessageCache {

	private static final long TIMEOUT = 60 * 1000;

	private static final MessageCache instance = new MessageCache();

	private final Map<Integer, BaseMessage> messages = new HashMap<Integer, BaseMessage>();
	private final Timer timer = new Timer(true);
	private MsgDao msgDao;
	private MainApplication app;

	public static MessageCache getInstance() {
		return instance;
	}

	public void setMsgDao(MsgDao msgDao) {
		this.msgDao = msgDao;
	}

	public void setApplication(MainApplication app) {
		this.app = app;
	}

	public synchronized void put(final int seq, final Chat chat) {
		messages.put(seq, chat);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeout(seq, chat);
			}
		}, TIMEOUT);
	}

	public synchronized BaseMessage getMessage(int seq) {
		return messages.get(seq);
	}

	public synchronized void remove(int seq) {
		messages.remove(seq);
	}

	public synchronized void clear() {
		messages.clear();
	}

	private synchronized void timeout(int seq, Chat chat) {
		// Identity check: if the seq was removed, or put again with another object, this stale
		// timer must leave the newer entry alone.
		if (messages.get(seq) != chat) {
			return;
		}
		messages.remove(seq);
		// Only a chat still at status 0 becomes -1; the broadcast goes out only when that chat's
		// tbId equals the app's current chat uid.
		if (chat.getStatus() == 0) {
			chat.setStatus(-1);
			if (msgDao != null) {
				msgDao.updateChat(chat);
			}
			if (app != null && app.getChatUid() == chat.getTbId()) {
				app.sendBroadcast(new Intent("com.melbevex.ipioffice.action_flush_status"));
			}
		}
	}
}
