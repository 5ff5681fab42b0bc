/*
 * Restore response carrying the recovered personal contact list; the binary hooks are empty, and
 * writeBody returns null.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

/**
 * 个人通讯录恢复响应（状态 1 时有消息体）
 */
public class PerRestoreContactRsp extends MessageBody {
	/**
	 * Starts null and stays null until set, so callers should check it before iterating.
	 */
	private List<PersonalContactFull> personalContactList;

	public List<PersonalContactFull> getPersonalContactList() {
		return personalContactList;
	}

	public void setPersonalContactList(List<PersonalContactFull> personalContactList) {
		this.personalContactList = personalContactList;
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
