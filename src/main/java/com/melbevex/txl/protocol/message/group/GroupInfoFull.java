/*
 * Describes a group with its name, owner, creation time and member ids, and encodes or decodes it
 * with NetBits against a shared OffSet cursor. The group id is kept as an unsigned long in memory
 * but travels as a 4-byte int through groupId_i, converted on both paths. count tells writeBody
 * how many members to emit and getData_Length how many 4-byte slots to reserve, so setMemberList
 * keeps it equal to the list size. tempGroupId is never written to or read from the bytes.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.MessageConstant;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupInfoFull implements MessageConstant,Serializable {
    private static final long serialVersionUID = 8130395039960555334L;
	private long groupId;// 组群id
	private int groupId_i;
	private String groupName;// 组名
	private String tempGroupId;//临时讨论组的 临时组id
	private int managerId;// 群主id
	private String createTime;// 创建时间
	private int count; // 群成员个数
	private List<Integer> memberList = new ArrayList<Integer>(); // 群用户列表

	public int getCount() {
		return count;
	}

	public String getCreateTime() {
		return createTime;
	}

	/**
	 * 长度计算
	 * 
	 * @return
	 */
	public int getData_Length() {
		// The fixed part is 26 bytes (groupId 4, managerId 4, createTime 14, count 4) plus the
		// NetBits size of groupName capped at 100; three members add 12 more bytes.
		int size = 4 + 4 + NetBits.getUnfixedStringLen(groupName, 100) + 14
				+ 4;
		size += 4 * count;// 长度不定部分
		return size;
	}

	public long getGroupId() {
		return groupId;
	}
	
	public String getGroupName() {
		return groupName;
	}

	

	public int getManagerId() {
		return managerId;
	}

	public List<Integer> getMemberList() {
		return memberList;
	}

	public String getTempGroupId() {
		return tempGroupId;
	}

	public void readBody(byte[] data, OffSet offset) {
		groupId_i = NetBits.getInt(data, offset);
		groupName = NetBits.getString_MaxLen(data, offset, 100, (byte) 0);
		managerId = NetBits.getInt(data, offset);
		createTime = NetBits.getString(data, offset, 14);
		count = NetBits.getInt(data, offset);
		// A fresh list replaces any previous members, so repeated reads do not accumulate.
		memberList = new ArrayList<Integer>();
		for (int i = 0; i < count; ++i) {
			Integer member = NetBits.getInt(data, offset);
			memberList.add(member);
		}
		groupId = NetBits.toUnsignedLong(groupId_i);
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setManagerId(int managerId) {
		this.managerId = managerId;
	}

	public void setMemberList(List<Integer> memberList) {
		this.memberList = memberList;
		if (memberList == null) {
			count = 0;
		} else {
			count = memberList.size();
		}
	}

	public void setTempGroupId(String tempGroupId) {
		this.tempGroupId = tempGroupId;
	}

	public byte[] writeBody() {
		// Refreshes the wire form of groupId before writing, so an earlier setGroupId call is
		// picked up.
		groupId_i = NetBits.toSignedInt(groupId);
		OffSet offset = new OffSet(0);
		byte[] data = new byte[getData_Length()];
		NetBits.putInt(data, offset, groupId_i);
		NetBits.putString_MaxLen(data, offset, groupName, 100, (byte) 0);
		NetBits.putInt(data, offset, managerId);
		NetBits.putString(data, offset, createTime, 14);
		NetBits.putInt(data, offset, count);
		for (int i = 0; i < count; i++) {
			NetBits.putInt(data, offset, memberList.get(i));
		}
		return data;
	}
}
