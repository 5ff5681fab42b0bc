/*
 * Group-message reply carrying a groupId, a result code and an array of seq values. groupId can be
 * set but has no getter here.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 群消息应答
 */
public class GroupChatMsgRsp extends BaseMessage {
	private long groupId;
	private int result;
	private int[] seqs;

	public GroupChatMsgRsp() {

	}

	public GroupChatMsgRsp(int cmd) {
		super(cmd);
	}

	public int getResult() {
		return result;
	}

	public int[] getSeqs() {
		return seqs;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeqs(int[] seqs) {
		this.seqs = seqs;
	}
}
