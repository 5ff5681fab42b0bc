/*
 * Holds one group chat message and converts it to and from its byte layout with NetBits helpers
 * that advance a shared OffSet cursor. readBody parses at the caller's offset, so the message can
 * sit inside a larger buffer. writeBody sizes a fresh array with getData_Length and fills it from
 * position 0 in the same field order. count drives both the size and the number of content bytes
 * copied, and setContent keeps it equal to content's length.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import java.io.UnsupportedEncodingException;

public class GroupChatMsg {
	private int seq; // 消息序号
	private byte type; // 消息类型
	private int senderId;// 消息发送人
	private String sendTime; // 消息发送时间
	private String imgType;// 图片格式
	private short second; // 语音播放秒数
	private int count; // 内容长度
	private byte[] content; // 内容

	public byte[] getContent() {
		return content;
	}

	public int getCount() {
		return count;
	}

	/**
	 * 消息体长度
	 * 
	 * @return
	 */
	public int getData_Length() {
		// The fixed parts add up to 29 bytes: seq 4, type 1, senderId 4, sendTime 14, second 2 and
		// count 4. The NetBits size of imgType, capped at 5, is added to that; with 100 content
		// bytes the total is 129 plus that imgType size.
		int size = 4 + 1 + 4 + 14 + NetBits.getUnfixedStringLen(imgType, 5) + 2
				+ 4;// 长度固定部分
		size += count;
		return size;
	}

	public String getImgType() {
		return imgType;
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

	/**
	 * Reads fields in exactly the order writeBody writes them, and each call moves offset forward,
	 * so reordering either side breaks the other.
	 */
	public void readBody(byte[] data, OffSet offset) {
		seq = NetBits.getInt(data, offset);
		type = NetBits.getByte(data, offset);
		senderId = NetBits.getInt(data, offset);
		sendTime = NetBits.getString(data, offset, 14);
		imgType = NetBits.getString_MaxLen(data, offset, 5, (byte) 0);
		second = NetBits.getShort(data, offset);
		count = NetBits.getInt(data, offset);
		// Rejects a negative length, or one larger than the whole buffer, before any bytes are
		// copied; for example, -1 or 500 with a 200-byte array throws.
		if (count < 0 || count > data.length) {
			throw new IllegalArgumentException("invalid content length: " + count);
		}
		content = NetBits.getBytes(data, offset, count);
	}

	public void setContent(byte[] content) {
		this.content = content;
		if (content == null) {
			count = 0;
		} else {
			count = content.length;
		}
	}

	/**
	 * Sets only the length; writeBody copies this many content bytes, so it has to equal content's
	 * length.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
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

	
	@Override
	public String toString() {
		StringBuffer stringBuffer=new StringBuffer();
		// Content is decoded as GBK; if that charset were unavailable, the exception is swallowed
		// and the text appended so far is returned.
		try {
			stringBuffer.append("seq[").append(seq).append("],")
			.append("type[").append(type).append("],")
			.append("senderId[").append(senderId).append("],")
			.append("sendTime[").append(sendTime).append("],")
			.append("imgType[").append(imgType).append("],")
			.append("second[").append(second).append("],")
			.append("count[").append(count).append("],")
			.append("content[").append(content == null ? null : new String(content,"GBK")).append("]");
		} catch (UnsupportedEncodingException e) {
		}
		return stringBuffer.toString();
	}

	public byte[] writeBody() {
		OffSet offset = new OffSet(0);
		byte[] data = new byte[getData_Length()];
		NetBits.putInt(data, offset, seq);
		NetBits.putByte(data, offset, type);
		NetBits.putInt(data, offset, senderId);
		NetBits.putString(data, offset, sendTime, 14);
		NetBits.putString_MaxLen(data, offset, imgType, 5, (byte) 0);
		NetBits.putShort(data, offset, second);
		NetBits.putInt(data, offset, count);
		NetBits.putBytes(data, offset, content, count);
		return data;
	}
}
