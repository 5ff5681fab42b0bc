/*
 * Set-only request with a contactId, a new status and an int token; nothing in the class reads
 * them back.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 本人状态变更
 */
public class StatusChangeReq extends BaseMessage {
	private long contactId;
	private int status;
	private int token;

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setToken(int token) {
		this.token = token;
	}
}
