/*
 * One group invitation with groupId, groupName, managerId and sendTime, held in GroupInviteReq's
 * list. It has getters only, so its values come from deserialization.
 */
package com.melbevex.txl.protocol.message.group;

import java.io.Serializable;

/**
 * 群组邀请
 */
public class GroupInvite implements Serializable {
	private static final long serialVersionUID = 1L;
	private long groupId;
	private String groupName;
	private int managerId;
	private String sendTime;

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getManagerId() {
		return managerId;
	}

	public String getSendTime() {
		return sendTime;
	}
}
