/*
 * Holds a single read-only int, utype; no setter exists on this class.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 通讯录变更通知，utype 为变更类型
 */
public class NoticeContactsUpdateReq extends BaseMessage {
	private int utype;

	public int getUtype() {
		return utype;
	}
}
