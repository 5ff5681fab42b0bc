/*
 * Read-only list of ContactStatus entries, each a contactId and status, returned by reference.
 */
package com.melbevex.txl.protocol.message.im;

import java.util.List;

/**
 * 批量获取联系人状态
 */
public class StatusBatchNoticeNewReq extends BaseMessage {
	private List<ContactStatus> contactStatusList;

	public List<ContactStatus> getContactStatusList() {
		return contactStatusList;
	}
}
