/*
 * Read-only notice of a recalled message, located by conversationId and msgId, with the long
 * senderId alongside.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 服务器转发撤回消息
 */
public class MsgBackServerReq extends BaseMessage {
	private String conversationId;
	private String msgId;
	private long senderId;

	public String getConversationId() {
		return conversationId;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getSenderId() {
		return senderId;
	}
}
