/*
 * A BaseMessage carrying a group notice: the group and manager ids as longs, a temporary group id
 * and name as strings, and an integer type code, with no encoding logic.
 */
package com.melbevex.txl.protocol.message.im;

public class MsgNoticeReq extends BaseMessage {
	
	private long groupId;
	private long managerId;
	private String tempGroupId;
	private String tempGroupName;
	private int type;

	public MsgNoticeReq() {

	}

	/**
	 * Hands the command code to BaseMessage; the empty constructor relies on BaseMessage's own
	 * no-argument constructor.
	 */
	public MsgNoticeReq(int cmd) {
		super(cmd);
	}
	
	public long getGroupId() {
		return groupId;
	}
	public long getManagerId() {
		return managerId;
	}

	public String getTempGroupId() {
		return tempGroupId;
	}

	public String getTempGroupName() {
		return tempGroupName;
	}

	public int getType() {
		return type;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public void setManagerId(long managerId) {
		this.managerId = managerId;
	}

	public void setTempGroupId(String tempGroupId) {
		this.tempGroupId = tempGroupId;
	}

	public void setTempGroupName(String tempGroupName) {
		this.tempGroupName = tempGroupName;
	}

	public void setType(int type) {
		this.type = type;
	}

}
