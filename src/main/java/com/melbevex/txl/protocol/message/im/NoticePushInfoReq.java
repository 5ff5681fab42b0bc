/*
 * Read-only list of NoticePushInfo entries, returned by reference as stored.
 */
package com.melbevex.txl.protocol.message.im;

import java.util.List;

/**
 * 通知公告推送
 */
public class NoticePushInfoReq extends BaseMessage {
	private List<NoticePushInfo> list;

	public List<NoticePushInfo> getList() {
		return list;
	}
}
