/*
 * Both constructors set headerLength to LENGTH. readObject and writeObject let the base class
 * handle its own fields first, then read or write the status at offset MessageHeader.LENGTH.
 */
package com.melbevex.txl.protocol.message.header;

import com.melbevex.txl.protocol.message.MessageHeader;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * <p>Description: 应答消息头，在 MessageHeader 之后多一个 short 状态码（见 RespStatus）</p>
 */
public class MessageHeaderRsp extends MessageHeader {
	public static final int LENGTH = MessageHeader.LENGTH + 2;

	private short status;

	public MessageHeaderRsp() {
		headerLength = LENGTH;
	}

	public MessageHeaderRsp(short command_Id, boolean zip, short status) {
		super(command_Id, zip);
		// Assigned after super(...), so it replaces whatever value the base constructor left in
		// headerLength.
		headerLength = LENGTH;
		this.status = status;
	}

	public short getStatus() {
		return status;
	}

	@Override
	public void readObject(byte[] data) {
		super.readObject(data);
		status = NetBits.getShort(data, new OffSet(MessageHeader.LENGTH));
	}

	@Override
	public byte[] writeObject() {
		byte[] data = super.writeObject();
		// The array from super.writeObject must be at least LENGTH bytes long, or this write runs
		// past its end.
		NetBits.putShort(data, new OffSet(MessageHeader.LENGTH), status);
		return data;
	}

	@Override
	public String toString() {
		return super.toString() + ",Status[" + status + "]";
	}
}
