/*
 * Encodes and decodes one offline IM record in big-endian order through NetBits, each call
 * advancing an OffSet by the field's width. readBody takes the caller's OffSet, so records can be
 * read back to back from one buffer, while writeBody starts at 0 and returns a standalone array.
 * writeBody sizes that array from getData_Length, so the length sum, the write order and the read
 * order must all change together.
 */
package com.melbevex.txl.protocol.message.im;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * 离线IM中的一条消息（ServerReqOfflineImReq 的元素）
 */
public class ServerReqOfflineIm {
	private int seq; // 消息序号
	private byte type; // 消息类型
	private int senderId; // 消息发送人
	private String[] recipientIds; // 接收人
	private String sendTime; // 消息发送时间
	private String msgId;
	private int model;
	private String imgType; // 图片格式
	private short second; // 语音播放秒数
	private byte[] content; // 内容

	public byte[] getContent() {
		return content;
	}

	/**
	 * 消息体长度
	 * 
	 * @return
	 */
	public int getData_Length() {
		// Fixed widths are seq 4, type 1, senderId 4, recipient count 4, sendTime 14, model 4,
		// second 2 and content length 4, 37 in all; each terminated string adds its capped bytes
		// plus one. Example: a 10-byte msgId, null imgType, no recipients and no content give 37 +
		// 11 + 1 = 49.
		int size = 4 + 1 + 4 + 4 + 14 + NetBits.getUnfixedStringLen(msgId, 64) + 4
				+ NetBits.getUnfixedStringLen(imgType, 5) + 2 + 4;
		for (int i = 0; recipientIds != null && i < recipientIds.length; i++) {
			size += NetBits.getUnfixedStringLen(recipientIds[i], 32);
		}
		return size + (content == null ? 0 : content.length);
	}

	public String getImgType() {
		return imgType;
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

	public String getSendTime() {
		return sendTime;
	}

	public int getSenderId() {
		return senderId;
	}

	public int getSeq() {
		return seq;
	}

	public byte getType() {
		return type;
	}

	public void readBody(byte[] data, OffSet offset) {
		seq = NetBits.getInt(data, offset);
		type = NetBits.getByte(data, offset);
		senderId = NetBits.getInt(data, offset);
		// The count read from the buffer sizes the array as is; a negative count throws
		// NegativeArraySizeException.
		recipientIds = new String[NetBits.getInt(data, offset)];
		for (int i = 0; i < recipientIds.length; i++) {
			recipientIds[i] = NetBits.getString_MaxLen(data, offset, 32, (byte) 0);
		}
		sendTime = NetBits.getString(data, offset, 14);
		msgId = NetBits.getString_MaxLen(data, offset, 64, (byte) 0);
		model = NetBits.getInt(data, offset);
		imgType = NetBits.getString_MaxLen(data, offset, 5, (byte) 0);
		second = NetBits.getShort(data, offset);
		// Arguments are evaluated left to right, so the length int is read before getBytes claims
		// the content bytes.
		content = NetBits.getBytes(data, offset, NetBits.getInt(data, offset));
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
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

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte[] writeBody() {
		OffSet offset = new OffSet(0);
		byte[] data = new byte[getData_Length()];
		// Null content or recipientIds are written as zero counts, matching the zero bytes
		// getData_Length adds for them.
		int count = content == null ? 0 : content.length;
		int n = recipientIds == null ? 0 : recipientIds.length;
		NetBits.putInt(data, offset, seq);
		NetBits.putByte(data, offset, type);
		NetBits.putInt(data, offset, senderId);
		NetBits.putInt(data, offset, n);
		for (int i = 0; i < n; i++) {
			NetBits.putString_MaxLen(data, offset, recipientIds[i], 32, (byte) 0);
		}
		NetBits.putString(data, offset, sendTime, 14);
		NetBits.putString_MaxLen(data, offset, msgId, 64, (byte) 0);
		NetBits.putInt(data, offset, model);
		NetBits.putString_MaxLen(data, offset, imgType, 5, (byte) 0);
		NetBits.putShort(data, offset, second);
		NetBits.putInt(data, offset, count);
		NetBits.putBytes(data, offset, content, count);
		return data;
	}
}
