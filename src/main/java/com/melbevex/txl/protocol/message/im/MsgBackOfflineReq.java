/*
 * Wraps a list of MsgBackOffline entries; the getter returns the held list itself, so callers
 * share that instance.
 */
package com.melbevex.txl.protocol.message.im;

import com.melbevex.txl.protocol.message.group.MsgBackOffline;

import java.util.List;

/**
 * 离线撤回消息
 */
public class MsgBackOfflineReq extends BaseMessage {
	private List<MsgBackOffline> msgBackList;

	public List<MsgBackOffline> getMsgBackList() {
		return msgBackList;
	}
}
