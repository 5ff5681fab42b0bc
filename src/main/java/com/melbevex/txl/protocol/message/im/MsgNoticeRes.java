/*
 * A BaseMessage replying to a group notice with the group id and an integer result code; the int
 * constructor passes the command code on to BaseMessage.
 */
package com.melbevex.txl.protocol.message.im;

public class MsgNoticeRes extends BaseMessage {
	
	private long groupId;
	private int result;

	public MsgNoticeRes() {

	}

	public MsgNoticeRes(int cmd) {
		super(cmd);
	}
	
	public long getGroupId() {
		return groupId;
	}
	public int getResult() {
		return result;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public void setResult(int result) {
		this.result = result;
	}

}
