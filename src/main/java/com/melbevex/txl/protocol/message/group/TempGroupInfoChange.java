/*
 * One discussion-group name change with seq, conversationId, senderId, imGroupName and sendTime.
 * It is exposed by getters only, so its values arrive through deserialization.
 */
package com.melbevex.txl.protocol.message.group;

import java.io.Serializable;

/**
 * 讨论组名称变更
 */
public class TempGroupInfoChange implements Serializable {
	private static final long serialVersionUID = 1L;
	private int seq;
	private String conversationId;
	private int senderId;
	private String imGroupName;
	private String sendTime;

	public int getSeq() {
		return seq;
	}

	public String getConversationId() {
		return conversationId;
	}

	public int getSenderId() {
		return senderId;
	}

	public String getImGroupName() {
		return imGroupName;
	}

	public String getSendTime() {
		return sendTime;
	}
}
