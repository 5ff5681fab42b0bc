/*
 * Read-only list of TempGroupInfoFull records, returned as the same list instance stored.
 */
package com.melbevex.txl.protocol.message.im;

import java.util.List;

/**
 * 讨论组信息同步
 */
public class TempGroupInfoFullRsp extends BaseMessage {
	private List<TempGroupInfoFull> groupList;

	public List<TempGroupInfoFull> getGroupList() {
		return groupList;
	}
}
