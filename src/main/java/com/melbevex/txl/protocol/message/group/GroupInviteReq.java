/*
 * Invitation notice whose only payload is a list of GroupInvite entries, read through getList.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

import java.util.List;

/**
 * 群组邀请通知
 */
public class GroupInviteReq extends BaseMessage {
	private List<GroupInvite> list;

	public List<GroupInvite> getList() {
		return list;
	}
}
