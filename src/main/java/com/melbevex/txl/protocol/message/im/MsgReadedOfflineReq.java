/*
 * Read-only batch of MsgReadedReq receipts, returned as the same list instance held.
 */
package com.melbevex.txl.protocol.message.im;

import java.util.List;

/**
 * 离线已读回执
 */
public class MsgReadedOfflineReq extends BaseMessage {
	private List<MsgReadedReq> msgReadedList;

	public List<MsgReadedReq> getMsgReadedList() {
		return msgReadedList;
	}
}
