/*
 * A BaseMessage holding a conversation id, topType and conSort. These are the request fields of
 * ConversationTopReq plus the sort position that ConversationTopPo also keeps; no encoding happens
 * here.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 另一台客户端会话置顶请求
 * 
 */
public class ConversationTopServerReq extends BaseMessage {
	private String conversationId;
	private int topType;
	private int conSort;
	
	public int getConSort() {
		return conSort;
	}
	public String getConversationId() {
		return conversationId;
	}
	public int getTopType() {
		return topType;
	}
	public void setConSort(int conSort) {
		this.conSort = conSort;
	}
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}
	public void setTopType(int topType) {
		this.topType = topType;
	}

	
}
