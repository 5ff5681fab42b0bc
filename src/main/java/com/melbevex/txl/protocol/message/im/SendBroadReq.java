/*
 * Set-only broadcast request: content text, recipientIds, senderId, token and type are filled in
 * by the caller, and nothing in this class reads them back.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 发送广播
 */
public class SendBroadReq extends BaseMessage {
	private String content;
	private String[] recipientIds;
	private long senderId;
	private int token;
	private int type;

	public void setContent(String content) {
		this.content = content;
	}

	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public void setToken(int token) {
		this.token = token;
	}

	public void setType(int type) {
		this.type = type;
	}
}
