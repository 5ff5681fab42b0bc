/*
 * Photo response pairing a long contact id with a photo string; the binary hooks are empty, and
 * writeBody returns null.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 联系人头像响应，photo 为 Base64
 */
public class DownContactPhotoRsp extends MessageBody {
	/**
	 * Same id type as DownPhotoReq and EntContactBase332.contactId.
	 */
	private long contactId;
	private String photo;

	public long getContactId() {
		return contactId;
	}

	public String getPhoto() {
		return photo;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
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
