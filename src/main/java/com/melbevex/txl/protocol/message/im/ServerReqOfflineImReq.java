/*
 * Batches a conversation's offline ServerReqOfflineIm items into one MediaMessage body and parses
 * it back. The layout is cmd 4 bytes, conversationId in a fixed 32-byte field, imCount 4, each
 * item's own bytes in order, then managerId 4 and seq 8. Because managerId and seq trail the
 * variable list, the reader reaches them only after every item has consumed its bytes through the
 * shared OffSet.
 */
package com.melbevex.txl.protocol.message.im;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器端发回给客户端的离线IM
 * 
 */
public class ServerReqOfflineImReq implements MediaMessage {
	private int cmd;
	private String conversationId;
	private int imCount;
	private List<ServerReqOfflineIm> offlineImList;
	private int managerId;
	private long seq;

	public ServerReqOfflineImReq() {

	}

	public ServerReqOfflineImReq(int cmd, String conversationId) {
		this.cmd = cmd;
		this.conversationId = conversationId;
	}

	/**
	 * 固定长度部分长度
	 * 
	 * @return
	 */
	public int getBasicLength() {
		// The same 52-byte fixed total that getData_Length uses, without the list items.
		int size = 4 + 32 + 4 + 4 + 8;// 长度固定部分
		return size;
	}

	public int getCmd() {
		return cmd;
	}

	/**
	 * 获取会話ID
	 * 
	 * @return
	 */
	public String getConversationId() {
		return conversationId;
	}

	/**
	 * 获取消息体的长度
	 * 
	 * @return 长度
	 */
	public int getData_Length() {
		// 52 fixed bytes plus each item's reported length; two items of 30 bytes give 112, and a
		// null list gives 52.
		int size = 4 + 32 + 4 + 4 + 8;// 固定的长度
		if (offlineImList != null)
		for (ServerReqOfflineIm offlineIm : offlineImList) {
			size += offlineIm.getData_Length();// 可变长度部分
		}
		return size;
	}

	public int getManagerId() {
		return managerId;
	}

	public List<ServerReqOfflineIm> getOfflineImList() {
		return offlineImList;
	}

	public long getSeq() {
		return seq;
	}

	/**
	 * 解析消息体
	 * 
	 * @param data
	 */
	@Override
	public void readBody(byte[] data) {
		OffSet offset = new OffSet(0);
		cmd = NetBits.getInt(data, offset);
		conversationId = NetBits.getString(data, offset, 32);
		imCount = NetBits.getInt(data, offset);
		offlineImList = new ArrayList<ServerReqOfflineIm>();
		// Each item's readBody advances the same offset, so its byte count must match what that
		// item's writeBody produced.
		for (int i = 0; i < imCount; i++) {
			ServerReqOfflineIm offlineIm = new ServerReqOfflineIm();
			offlineIm.readBody(data, offset);
			offlineImList.add(offlineIm);
		}
		managerId = NetBits.getInt(data, offset);
		seq = NetBits.getLong(data, offset);
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	/**
	 * 设置会話ID
	 * 
	 * @param conversationId
	 *            会話ID
	 */
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setManagerId(int managerId) {
		this.managerId = managerId;
	}

	public void setOfflineImList(List<ServerReqOfflineIm> offlineImList) {
		this.offlineImList = offlineImList;
		// Keeps imCount equal to the list size, since writeBody emits imCount and readBody trusts
		// it to know how many items follow.
		if (offlineImList == null) {
			imCount = 0;
		} else {
			imCount = offlineImList.size();
		}
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	/**
	 * 将消息体写成2进制数组
	 * 
	 * @return
	 */
	@Override
	public byte[] writeBody() {
		OffSet offset = new OffSet(0);
		byte[] data = new byte[getData_Length()];
		NetBits.putInt(data, offset, cmd);
		NetBits.putString(data, offset, conversationId, 32);
		NetBits.putInt(data, offset, imCount);
		if (offlineImList != null)
		for (ServerReqOfflineIm offlineIm : offlineImList) {
			// Copies each item's encoded bytes; the array was sized from getData_Length, so each
			// item's writeBody output must be exactly its reported length.
			NetBits.putBytes(data, offset, offlineIm.writeBody());
		}
		NetBits.putInt(data, offset, managerId);
		NetBits.putLong(data, offset, seq);
		return data;
	}

}
