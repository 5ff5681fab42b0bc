/*
 * Decodes and encodes a binary group-message packet. The packet is a header of cmd, seq, groupId
 * and a message count, followed by that many GroupChatMsg records read and written back to back.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.MediaMessage;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器转发群组消息（二进制，281，旧协议），groupId 为 -1 时是系统消息
 */
public class GroupChatMsgReq implements MediaMessage {
	private int cmd;
	private int seq;
	private long groupId;
	private List<GroupChatMsg> imList;

	public long getGroupId() {
		return groupId;
	}

	public List<GroupChatMsg> getImList() {
		return imList;
	}

	@Override
	public void readBody(byte[] data) {
		// One OffSet is shared by every read, so each call, including each GroupChatMsg.readBody,
		// continues where the previous one stopped.
		OffSet offset = new OffSet(0);
		cmd = NetBits.getInt(data, offset);
		seq = NetBits.getInt(data, offset);
		groupId = NetBits.getLong(data, offset);
		int count = NetBits.getInt(data, offset);
		imList = new ArrayList<GroupChatMsg>();
		// The count comes from the packet, and zero or a negative value leaves imList empty.
		for (int i = 0; i < count; i++) {
			GroupChatMsg msg = new GroupChatMsg();
			msg.readBody(data, offset);
			imList.add(msg);
		}
	}

	@Override
	public byte[] writeBody() {
		// The header takes 20 bytes: cmd 4, seq 4, groupId 8 and count 4. Two messages of 30 and
		// 50 bytes give 100. imList must not be null, and each writeBody must return exactly
		// getData_Length bytes.
		int size = 4 + 4 + 8 + 4;
		for (GroupChatMsg msg : imList) {
			size += msg.getData_Length();
		}
		OffSet offset = new OffSet(0);
		byte[] data = new byte[size];
		NetBits.putInt(data, offset, cmd);
		NetBits.putInt(data, offset, seq);
		NetBits.putLong(data, offset, groupId);
		NetBits.putInt(data, offset, imList.size());
		for (GroupChatMsg msg : imList) {
			NetBits.putBytes(data, offset, msg.writeBody());
		}
		return data;
	}
}
