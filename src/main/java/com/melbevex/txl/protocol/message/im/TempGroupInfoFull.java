/*
 * Serializable read-only record of a group: groupId, groupName and recipientIds; the array getter
 * returns the stored array itself, not a copy.
 */
package com.melbevex.txl.protocol.message.im;

import java.io.Serializable;

/**
 * 讨论组信息，groupId 为会话 ID
 */
public class TempGroupInfoFull implements Serializable {
	private static final long serialVersionUID = 1L;
	private String groupId;
	private String groupName;
	private String[] recipientIds;

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}
}
