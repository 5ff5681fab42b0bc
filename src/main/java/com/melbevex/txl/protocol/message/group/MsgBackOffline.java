/*
 * One offline recall entry, identified by seq, msgId, conversationId and a long senderId. It has
 * getters only, so its values come from deserialization.
 */
package com.melbevex.txl.protocol.message.group;

import java.io.Serializable;

/**
 * 离线撤回的一条消息
 */
public class MsgBackOffline implements Serializable {
	private static final long serialVersionUID = 1L;
	private int seq;
	private String msgId;
	private String conversationId;
	private long senderId;

	public int getSeq() {
		return seq;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public long getSenderId() {
		return senderId;
	}
}
