/*
 * A client-to-server instant-message request built on BaseMessage, holding plain fields with
 * getters and setters and no encoding logic of its own.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 客户端发送IM
 * 
 */
public class ClientSendImReq extends BaseMessage {
	private String content;
	private String conversationId;
	private int managerId;
	private int model;
	private String msgId;
	private String[] recipientIds;
	/**
	 * Defaults to 0 when no setter is called.
	 */
	private int sendType=0;
	private int token;

	public ClientSendImReq() {

	}

	/**
	 * Passes the command code on to BaseMessage; the no-argument constructor leaves that to
	 * BaseMessage's own no-argument constructor.
	 */
	public ClientSendImReq(int cmd) {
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

	public int getSendType() {
		return sendType;
	}

	public int getToken() {
		return token;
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

	/**
	 * Keeps the caller's array itself, so later changes to that array show up in this request.
	 */
	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public void setToken(int token) {
		this.token = token;
	}

}
