/*
 * Acknowledges a group sync push with the groupId and a result code, both of which can only be set
 * here.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 群组同步推送应答
 */
public class GroupSyncPushRsp extends BaseMessage {
	private long groupId;
	private int result;

	public GroupSyncPushRsp() {

	}

	public GroupSyncPushRsp(int cmd) {
		super(cmd);
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
