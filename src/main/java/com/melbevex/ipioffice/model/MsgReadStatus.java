/*
 * Member entry in a read/unread list whose identity is its contactId alone.
 */
package com.melbevex.ipioffice.model;

/**
 * 消息已读/未读成员，按 contactId 判等
 */
public class MsgReadStatus {
	public long contactId;
	public String contactName;
	public String phoneNumber;
	public int openLev;

	public MsgReadStatus() {
	}

	public MsgReadStatus(long contactId) {
		this.contactId = contactId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MsgReadStatus && ((MsgReadStatus) o).contactId == contactId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the way Long.hashCode does, so it stays consistent with
		// equals.
		return (int) (contactId ^ (contactId >>> 32));
	}
}
