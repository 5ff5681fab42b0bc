/*
 * Request to change a group's information: groupId, groupName, an array of targetId values and a
 * type code, plus a token and the inherited cmd and seq. Every field has a matching getter and
 * setter, and the targetId array is kept by reference, not copied.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 群组信息变更（fastjson 序列化）
 */
public class GroupInfoChangeReq extends BaseMessage {
	private long groupId;
	private String groupName;
	private int[] targetId;
	private int type;
	private int token;

	public GroupInfoChangeReq() {

	}

	public GroupInfoChangeReq(int cmd) {
		super(cmd);
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public int[] getTargetId() {
		return targetId;
	}

	public int getType() {
		return type;
	}

	public int getToken() {
		return token;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setTargetId(int[] targetId) {
		this.targetId = targetId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setToken(int token) {
		this.token = token;
	}
}
