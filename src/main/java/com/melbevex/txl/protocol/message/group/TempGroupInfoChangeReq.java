/*
 * Notice whose only payload is a list of TempGroupInfoChange entries, read through getList.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

import java.util.List;

/**
 * 讨论组名称变更通知
 */
public class TempGroupInfoChangeReq extends BaseMessage {
	private List<TempGroupInfoChange> list;

	public List<TempGroupInfoChange> getList() {
		return list;
	}
}
