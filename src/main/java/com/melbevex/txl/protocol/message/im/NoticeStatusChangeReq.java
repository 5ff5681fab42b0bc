/*
 * Read-only contactId and status pair, the same shape as one ContactStatus entry.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 联系人状态变更通知
 */
public class NoticeStatusChangeReq extends BaseMessage {
	private long contactId;
	private int status;

	public long getContactId() {
		return contactId;
	}

	public int getStatus() {
		return status;
	}
}
