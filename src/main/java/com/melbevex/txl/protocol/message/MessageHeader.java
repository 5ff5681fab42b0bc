package com.melbevex.txl.protocol.message;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * <p>Description: 消息头。字节布局（大端，见 NetBits），消息头不压缩也不加密：</p>
 * <pre>
 *  0  int   Message_Length  消息总长 = 消息头长度 + 消息体长度（压缩、加密之后）
 *  4  short Command_Id      命令字；应答 = 请求命令字 | 0x8000（113 的应答为 -32655）
 *  6  short HeaderLength    消息头长度：请求头 MessageHeader 9，应答头 MessageHeaderRsp 11
 *  8  byte  IsZip           1 = 消息体经 gzip 压缩
 *  9  short Status          仅应答头有（MessageHeaderRsp）
 * </pre>
 * 读：先读 LENGTH（应答为 MessageHeaderRsp.LENGTH）个字节交给 readObject(byte[])，
 * 再读 getMessage_Length() - getHeaderLength() 个字节的消息体。
 */
public class MessageHeader {
	public static final int LENGTH = 9;

	private int message_Length;
	private short command_Id;
	protected short headerLength = LENGTH;
	private boolean zip;

	public MessageHeader() {
	}

	public MessageHeader(short command_Id, boolean zip) {
		this.command_Id = command_Id;
		this.zip = zip;
	}

	public short getCommand_Id() {
		return command_Id;
	}

	public int getHeaderLength() {
		return headerLength;
	}

	public int getMessage_Length() {
		return message_Length;
	}

	public boolean IsZip() {
		return zip;
	}

	public void setMessage_Length(int message_Length) {
		this.message_Length = message_Length;
	}

	/**
	 * <p>Description: 从消息头字节读各字段</p>
	 */
	public void readObject(byte[] data) {
		OffSet offSet = new OffSet(0);
		message_Length = NetBits.getInt(data, offSet);
		command_Id = NetBits.getShort(data, offSet);
		headerLength = NetBits.getShort(data, offSet);
		zip = NetBits.getByte(data, offSet) == 1;
	}

	public byte[] writeObject() {
		byte[] data = new byte[headerLength];
		OffSet offSet = new OffSet(0);
		NetBits.putInt(data, offSet, message_Length);
		NetBits.putShort(data, offSet, command_Id);
		NetBits.putShort(data, offSet, headerLength);
		NetBits.putByte(data, offSet, (byte) (zip ? 1 : 0));
		return data;
	}

	@Override
	public String toString() {
		return "Command_Id[" + command_Id + "],Message_Length[" + message_Length
				+ "],HeaderLength[" + headerLength + "],IsZip[" + zip + "]";
	}
}
