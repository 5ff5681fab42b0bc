/*
 * A BaseMessage answering a conversation pinning request with the conversation id, an integer
 * result code and the conSort position, all as plain fields with getters and setters.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 相应客户端会话置顶的请求
 * 
 * 
 */
public class ConversationTopResp extends BaseMessage {
	private String conversationId;
	private int result;
	private int conSort;

	public int getConSort() {
		return conSort;
	}

	public String getConversationId() {
		return conversationId;
	}

	public int getResult() {
		return result;
	}

	public void setConSort(int conSort) {
		this.conSort = conSort;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setResult(int result) {
		this.result = result;
	}

	
}
