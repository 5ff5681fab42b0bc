/*
 * Encodes and decodes a client's binary media message. It holds cmd, token, seq, a type byte,
 * managerId, a fixed conversationId, a counted list of recipientIds, model, msgId, imgType, second
 * and a length-prefixed content. readBody parses the whole packet from offset 0, and writeBody
 * fills an array sized by getData_Length. Both must keep the same field order for a packet written
 * by one to be read by the other.
 */
package com.melbevex.txl.protocol.message.im;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * 客户端发送多媒体IM（二进制，311），服务端以 312 ServerSendReqMediaImReq 转发
 */
public class ClientSendReqMediaImReq implements MediaMessage {
	private int cmd;
	private int token;
	private int seq;
	private byte type; // 消息类型
	private int managerId;
	private String conversationId; // 会话ID，定长32
	private String[] recipientIds; // 接收人
	private int model;
	private String msgId;
	private String imgType; // 图片格式
	private short second; // 语音播放秒数
	private byte[] content; // 内容

	public ClientSendReqMediaImReq() {

	}

	public ClientSendReqMediaImReq(int cmd) {
		this.cmd = cmd;
	}

	public byte[] getContent() {
		return content;
	}

	public String getConversationId() {
		return conversationId;
	}

	/**
	 * 消息体长度
	 * 
	 * @return
	 */
	public int getData_Length() {
		// The fixed parts are cmd, token and seq at 4 each, type 1, managerId 4, conversationId
		// 32, recipient count 4, model 4, second 2 and the content length prefix 4, which makes 63
		// bytes. msgId, imgType and each recipient id add their own variable lengths. With no
		// recipients and 200 content bytes the total is 263 plus the msgId and imgType lengths.
		int size = 4 + 4 + 4 + 1 + 4 + 32 + 4 + 4 + NetBits.getUnfixedStringLen(msgId, 64)
				+ NetBits.getUnfixedStringLen(imgType, 5) + 2 + 4;
		// The null check sits in the loop condition, so a missing recipient array adds nothing,
		// matching the zero count that writeBody then writes.
		for (int i = 0; recipientIds != null && i < recipientIds.length; i++) {
			size += NetBits.getUnfixedStringLen(recipientIds[i], 32);
		}
		return size + (content == null ? 0 : content.length);
	}

	public String getImgType() {
		return imgType;
	}

	public int getManagerId() {
		return managerId;
	}

	public int getModel() {
		return model;
	}

	public String getMsgId() {
		return msgId;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}

	public short getSecond() {
		return second;
	}

	public int getSeq() {
		return seq;
	}

	public int getToken() {
		return token;
	}

	public byte getType() {
		return type;
	}

	@Override
	public void readBody(byte[] data) {
		OffSet offset = new OffSet(0);
		cmd = NetBits.getInt(data, offset);
		token = NetBits.getInt(data, offset);
		seq = NetBits.getInt(data, offset);
		type = NetBits.getByte(data, offset);
		managerId = NetBits.getInt(data, offset);
		conversationId = NetBits.getString(data, offset, 32);
		// The recipient count is read from the packet and used directly as the array size. A
		// negative value makes the allocation throw NegativeArraySizeException.
		recipientIds = new String[NetBits.getInt(data, offset)];
		for (int i = 0; i < recipientIds.length; i++) {
			recipientIds[i] = NetBits.getString_MaxLen(data, offset, 32, (byte) 0);
		}
		model = NetBits.getInt(data, offset);
		msgId = NetBits.getString_MaxLen(data, offset, 64, (byte) 0);
		imgType = NetBits.getString_MaxLen(data, offset, 5, (byte) 0);
		second = NetBits.getShort(data, offset);
		// The inner getInt advances the shared offset before getBytes runs, so content is read
		// from just past its length prefix.
		content = NetBits.getBytes(data, offset, NetBits.getInt(data, offset));
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public void setManagerId(int managerId) {
		this.managerId = managerId;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSecond(short second) {
		this.second = second;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setToken(int token) {
		this.token = token;
	}

	public void setType(byte type) {
		this.type = type;
	}

	@Override
	public byte[] writeBody() {
		OffSet offset = new OffSet(0);
		byte[] data = new byte[getData_Length()];
		int count = content == null ? 0 : content.length;
		// Null recipients are written as count 0 with no entries, and readBody turns that back
		// into an empty array.
		int n = recipientIds == null ? 0 : recipientIds.length;
		NetBits.putInt(data, offset, cmd);
		NetBits.putInt(data, offset, token);
		NetBits.putInt(data, offset, seq);
		NetBits.putByte(data, offset, type);
		NetBits.putInt(data, offset, managerId);
		NetBits.putString(data, offset, conversationId, 32);
		NetBits.putInt(data, offset, n);
		for (int i = 0; i < n; i++) {
			NetBits.putString_MaxLen(data, offset, recipientIds[i], 32, (byte) 0);
		}
		NetBits.putInt(data, offset, model);
		NetBits.putString_MaxLen(data, offset, msgId, 64, (byte) 0);
		NetBits.putString_MaxLen(data, offset, imgType, 5, (byte) 0);
		NetBits.putShort(data, offset, second);
		NetBits.putInt(data, offset, count);
		NetBits.putBytes(data, offset, content, count);
		return data;
	}
}
