/*
 * A server-to-client instant-message request on BaseMessage. It holds the same message fields as
 * ClientSendImReq without the token, plus an offline flag, a send time string and the sender id,
 * with only getters and setters.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 服务器发送IM
 * 
 * 
 */
public class ServerSendImReq extends BaseMessage {
	private String content;
	private String conversationId;
	private int managerId;
	private int model;
	private String msgId;
	/**
	 * Stays false until setOffLine is called; it is read through isOffLine.
	 */
	private boolean offLine;
	private String[] recipientIds;
	private String sendTime;
	/**
	 * Defaults to 0 unless set.
	 */
	private int sendType=0;
	/**
	 * A boxed Long, so it stays null until set, and unboxing it while null throws
	 * NullPointerException.
	 */
	private Long senderId;

	public ServerSendImReq() {

	}

	public ServerSendImReq(int cmd) {
		super(cmd);
	}

	public String getContent() {
		return content;
	}

	public String getConversationId() {
		return conversationId;
	}

	public int getManagerId() {
		return managerId;
	}

	public int getModel() {
		return model;
	}

	public String getMsgId() {
		return msgId;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}

	public String getSendTime() {
		return sendTime;
	}

	public int getSendType() {
		return sendType;
	}

	public Long getSenderId() {
		return senderId;
	}

	public boolean isOffLine() {
		return offLine;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setManagerId(int managerId) {
		this.managerId = managerId;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setOffLine(boolean offLine) {
		this.offLine = offLine;
	}

	/**
	 * Stores the caller's array directly, not a copy.
	 */
	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

}
