/*
 * Photo request naming one contact by its long id. The binary hooks are empty and writeBody
 * returns null, so the id is held only in the bean property.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 联系人头像请求
 */
public class DownPhotoReq extends MessageBody {
	private long contactId;

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
