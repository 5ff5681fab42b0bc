/*
 * Keeps unconfirmed read receipts by sequence number and resends them over the WebSocket every 30
 * seconds. put adds or replaces one, acknowledge removes it, and the timer thread runs resend. All
 * three share the map under the instance lock.
 */
package com.melbevex.ipioffice.util;

import com.google.gson.Gson;
import com.melbevex.ipioffice.model.MsgReadStatusReq;
import com.melbevex.ipioffice.net.WebSocketManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 已读回执的确认：服务端确认前每 30 秒重发一次，重发次数用完（count 为 0）后放弃
 */
public class AckManager {

	private static final long RESEND_INTERVAL = 30 * 1000;

	private static final AckManager instance = new AckManager();

	private final Map<Integer, MsgReadStatusReq> pending = new HashMap<Integer, MsgReadStatusReq>();

	private AckManager() {
		// The timer is a daemon, so it does not keep the process alive; its first run comes 30 s
		// after the singleton is created.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				resend();
			}
		}, RESEND_INTERVAL, RESEND_INTERVAL);
	}

	public static AckManager getInstance() {
		return instance;
	}

	/**
	 * Putting the same seq again replaces the earlier request.
	 */
	public synchronized void put(int seq, MsgReadStatusReq req) {
		pending.put(seq, req);
	}

	public synchronized void acknowledge(int seq) {
		pending.remove(seq);
	}

	private synchronized void resend() {
		Iterator<MsgReadStatusReq> it = pending.values().iterator();
		while (it.hasNext()) {
			MsgReadStatusReq req = it.next();
			// count is the number of resends left. With count 2, it is resent at 30 s and 60 s,
			// and dropped at 90 s.
			if (req.getCount() <= 0) {
				it.remove();
			} else {
				req.setCount(req.getCount() - 1);
				// Only the inner request from getReq is serialised and sent, not the wrapper that
				// holds the count.
				WebSocketManager.getInstance().sendText(new Gson().toJson(req.getReq()));
			}
		}
	}
}
