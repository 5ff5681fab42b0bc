/*
 * Pushed group snapshot with groupId, groupName, managerId, createTime and the members array. It
 * has only getters, so deserialization is what fills it.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 群组同步推送
 */
public class GroupSyncPushReq extends BaseMessage {
	private long groupId;
	private String groupName;
	private int managerId;
	private String createTime;
	private int[] members;

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getManagerId() {
		return managerId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int[] getMembers() {
		return members;
	}
}
