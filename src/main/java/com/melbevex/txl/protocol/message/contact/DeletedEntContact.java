/*
 * Serializable bean holding only the long id of a removed contact; EntContactIncRsp332 carries a
 * list of these.
 */
package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;

/**
 * 已删除的联系人
 */
public class DeletedEntContact implements Serializable {
	private static final long serialVersionUID = 1L;
	private long contactId;

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
}
