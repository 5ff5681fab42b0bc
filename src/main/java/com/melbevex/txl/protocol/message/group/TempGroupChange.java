/*
 * One membership change of a discussion group: seq, conversationId, a type code, recipientIds as
 * strings and targetId as ints, senderId, imGroupName with an imGroupNameType code, and sendTime.
 * Every field except sendTime has both a getter and a setter. sendTime has only a getter, so
 * within this class only deserialization assigns it.
 */
package com.melbevex.txl.protocol.message.group;

import java.io.Serializable;

/**
 * 讨论组成员变更
 */
public class TempGroupChange implements Serializable {
	private static final long serialVersionUID = 1L;
	private int seq;
	private String conversationId;
	private int type;
	/**
	 * recipientIds is a String array while targetId is an int array. Both are stored and returned
	 * by reference, not copied.
	 */
	private String[] recipientIds;
	private int[] targetId;
	private int senderId;
	private String imGroupName;
	private int imGroupNameType;
	private String sendTime;

	public int getSeq() {
		return seq;
	}

	public String getConversationId() {
		return conversationId;
	}

	public int getType() {
		return type;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}

	public int[] getTargetId() {
		return targetId;
	}

	public int getSenderId() {
		return senderId;
	}

	public String getImGroupName() {
		return imGroupName;
	}

	public int getImGroupNameType() {
		return imGroupNameType;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setTargetId(int[] targetId) {
		this.targetId = targetId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setImGroupName(String imGroupName) {
		this.imGroupName = imGroupName;
	}

	public void setImGroupNameType(int imGroupNameType) {
		this.imGroupNameType = imGroupNameType;
	}
}
