/*
 * Create-group reply exposing a groupId and a result code. It has no setters, so only
 * deserialization fills them.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 创建群组应答
 */
public class GroupCreateRsp extends BaseMessage {
	private long groupId;
	private int result;

	public long getGroupId() {
		return groupId;
	}

	public int getResult() {
		return result;
	}
}
