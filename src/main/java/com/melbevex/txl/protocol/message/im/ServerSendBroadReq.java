/*
 * Read-only broadcast as delivered: content, sendTime text and a boxed Long senderId, which stays
 * null until assigned.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 服务器转发广播
 */
public class ServerSendBroadReq extends BaseMessage {
	private String content;
	private String sendTime;
	private Long senderId;

	public String getContent() {
		return content;
	}

	public String getSendTime() {
		return sendTime;
	}

	public Long getSenderId() {
		return senderId;
	}
}
