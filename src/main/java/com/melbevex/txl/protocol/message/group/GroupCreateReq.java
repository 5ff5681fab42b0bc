/*
 * Request to create a group with a name, a member id array and a token, on top of cmd and seq.
 * Each field has a getter and setter, and the members array is stored by reference.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 创建群组（fastjson 序列化）
 */
public class GroupCreateReq extends BaseMessage {
	private String groupName;
	private int[] members;
	private int token;

	public GroupCreateReq() {

	}

	public GroupCreateReq(int cmd) {
		super(cmd);
	}

	public String getGroupName() {
		return groupName;
	}

	public int[] getMembers() {
		return members;
	}

	public int getToken() {
		return token;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setMembers(int[] members) {
		this.members = members;
	}

	public void setToken(int token) {
		this.token = token;
	}
}
