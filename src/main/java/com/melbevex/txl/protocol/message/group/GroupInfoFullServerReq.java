/*
 * A BaseMessage that carries a list of GroupInfoFull entries, held by reference exactly as given
 * to the setter.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

import java.util.List;

public class GroupInfoFullServerReq extends BaseMessage {
	private List<GroupInfoFull> groupList;

	public List<GroupInfoFull> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<GroupInfoFull> groupList) {
		this.groupList = groupList;
	}

}
