/*
 * Read-only pair of a contact id and an int status, the element type of StatusBatchNoticeNewReq's
 * list.
 */
package com.melbevex.txl.protocol.message.im;

import java.io.Serializable;

/**
 * 联系人在线状态
 */
public class ContactStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	private long contactId;
	private int status;

	public long getContactId() {
		return contactId;
	}

	public int getStatus() {
		return status;
	}
}
