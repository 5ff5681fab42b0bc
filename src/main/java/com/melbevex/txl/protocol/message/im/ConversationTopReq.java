/*
 * A BaseMessage carrying a conversation id and an integer topType, with only getters and setters
 * and no encoding of its own.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 会话置顶请求
 */
public class ConversationTopReq extends BaseMessage {
	private String conversationId;
	private int topType;
	
	public String getConversationId() {
		return conversationId;
	}

	public int getTopType() {
		return topType;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setTopType(int topType) {
		this.topType = topType;
	}
	
}
