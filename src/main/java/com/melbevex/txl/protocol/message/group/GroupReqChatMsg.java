/*
 * One message record inside a GroupReqChatMsgReq packet. readBody decodes it from a shared offset,
 * and writeBody encodes it into a fresh array sized by getData_Length. All three walk the fields
 * in the same order: seq, type, senderId, sendTime, imgType, second, model, msgId, then a
 * length-prefixed content.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * 群组消息（GroupReqChatMsgReq 的元素）：GroupChatMsg 的字段加 model、msgId
 */
public class GroupReqChatMsg {
	private int seq; // 消息序号
	private byte type; // 消息类型
	private int senderId;// 消息发送人
	private String sendTime; // 消息发送时间
	private String imgType;// 图片格式
	private short second; // 语音播放秒数
	private int model;
	private String msgId;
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
		// The fixed parts are seq 4, type 1, senderId 4, sendTime 14, second 2, model 4 and the
		// content length prefix 4, which makes 33 bytes. The variable-length imgType and msgId are
		// added to that. With 100 content bytes the result is 133 plus the lengths of those two
		// strings.
		int size = 4 + 1 + 4 + 14 + NetBits.getUnfixedStringLen(imgType, 5) + 2
				+ 4 + NetBits.getUnfixedStringLen(msgId, 64) + 4;// 长度固定部分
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
		// sendTime always takes exactly 14 bytes, while imgType and msgId are read with
		// getString_MaxLen using limits 5 and 64.
		sendTime = NetBits.getString(data, offset, 14);
		imgType = NetBits.getString_MaxLen(data, offset, 5, (byte) 0);
		second = NetBits.getShort(data, offset);
		model = NetBits.getInt(data, offset);
		msgId = NetBits.getString_MaxLen(data, offset, 64, (byte) 0);
		// The inner getInt runs before getBytes starts, so the length prefix is consumed first and
		// getBytes reads from just past it.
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
		// A null content is written as length 0, matching the 0 that getData_Length adds for it.
		int count = content == null ? 0 : content.length;
		NetBits.putInt(data, offset, seq);
		NetBits.putByte(data, offset, type);
		NetBits.putInt(data, offset, senderId);
		NetBits.putString(data, offset, sendTime, 14);
		NetBits.putString_MaxLen(data, offset, imgType, 5, (byte) 0);
		NetBits.putShort(data, offset, second);
		NetBits.putInt(data, offset, model);
		NetBits.putString_MaxLen(data, offset, msgId, 64, (byte) 0);
		NetBits.putInt(data, offset, count);
		NetBits.putBytes(data, offset, content, count);
		return data;
	}
}
