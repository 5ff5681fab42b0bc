/*
 * Reply to invitations carrying a result code and an array of groupIds. The sender sets these
 * fields, and nothing in this class reads them.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 群组邀请应答
 */
public class GroupInviteRsp extends BaseMessage {
	private int result;
	private long[] groupIds;

	public GroupInviteRsp() {

	}

	public GroupInviteRsp(int cmd) {
		super(cmd);
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setGroupIds(long[] groupIds) {
		this.groupIds = groupIds;
	}
}
