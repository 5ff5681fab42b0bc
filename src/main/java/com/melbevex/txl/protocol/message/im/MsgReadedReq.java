/*
 * Read receipt for one message: conversationId and msgId locate it, sendId and recipientIds name
 * the parties, and isReaded carries the read flag. Most fields have both a getter and a setter,
 * but recipientIds and token can only be set, so code reading a receipt cannot get them back from
 * this class.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 已读回执
 */
public class MsgReadedReq extends BaseMessage {
	private String conversationId;
	private int grouptype;
	private int isReaded;
	private String msgId;
	/**
	 * Held as text exactly as assigned; no parsing or format check happens here.
	 */
	private String reciveTime;
	private String[] recipientIds;
	private String sendId;
	/**
	 * An int here, unlike the long token held by LoginRsp.
	 */
	private int token;
	private int type;

	public String getConversationId() {
		return conversationId;
	}

	public int getGrouptype() {
		return grouptype;
	}

	public int getIsReaded() {
		return isReaded;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getReciveTime() {
		return reciveTime;
	}

	public String getSendId() {
		return sendId;
	}

	public int getType() {
		return type;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setGrouptype(int grouptype) {
		this.grouptype = grouptype;
	}

	public void setIsReaded(int isReaded) {
		this.isReaded = isReaded;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setReciveTime(String reciveTime) {
		this.reciveTime = reciveTime;
	}

	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public void setToken(int token) {
		this.token = token;
	}

	public void setType(int type) {
		this.type = type;
	}
}
