/*
 * Reads and writes the binary group-message packet whose body is cmd, token, seq, groupId, a
 * message count and then that many GroupReqChatMsg records back to back. readBody fills imList
 * from a byte array. writeBody sizes its output from each record's getData_Length before writing.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.MediaMessage;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组消息（二进制，314），客户端发送与服务器转发同一格式，应答 GroupChatMsgRsp 33082
 */
public class GroupReqChatMsgReq implements MediaMessage {
	private int cmd;
	private int token;
	private int seq;
	private long groupId;
	private List<GroupReqChatMsg> imList;

	public long getGroupId() {
		return groupId;
	}

	public List<GroupReqChatMsg> getImList() {
		return imList;
	}

	@Override
	public void readBody(byte[] data) {
		// Every read shares this OffSet, so each record's readBody starts where the previous field
		// or record ended.
		OffSet offset = new OffSet(0);
		cmd = NetBits.getInt(data, offset);
		token = NetBits.getInt(data, offset);
		seq = NetBits.getInt(data, offset);
		groupId = NetBits.getLong(data, offset);
		int count = NetBits.getInt(data, offset);
		imList = new ArrayList<GroupReqChatMsg>();
		// A count of zero or below leaves imList empty instead of failing.
		for (int i = 0; i < count; i++) {
			GroupReqChatMsg msg = new GroupReqChatMsg();
			msg.readBody(data, offset);
			imList.add(msg);
		}
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public void setImList(List<GroupReqChatMsg> imList) {
		this.imList = imList;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setToken(int token) {
		this.token = token;
	}

	@Override
	public byte[] writeBody() {
		// The header is 24 bytes: cmd, token and seq at 4 each, groupId 8 and count 4. Records of
		// 40 and 60 bytes make 124 in total. imList must be non-null.
		int size = 4 + 4 + 4 + 8 + 4;
		for (GroupReqChatMsg msg : imList) {
			size += msg.getData_Length();
		}
		OffSet offset = new OffSet(0);
		byte[] data = new byte[size];
		NetBits.putInt(data, offset, cmd);
		NetBits.putInt(data, offset, token);
		NetBits.putInt(data, offset, seq);
		NetBits.putLong(data, offset, groupId);
		NetBits.putInt(data, offset, imList.size());
		for (GroupReqChatMsg msg : imList) {
			NetBits.putBytes(data, offset, msg.writeBody());
		}
		return data;
	}
}
