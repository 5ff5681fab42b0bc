/*
 * A zero-length body whose writeBody gives a non-null empty array and whose toString gives an
 * empty string instead of JSON.
 */
package com.melbevex.txl.protocol.message;

/**
 * <p>Description: 空消息体，只发消息头（如全量同步部门 211、联系人 218）</p>
 */
public class EmptyMessageBody extends MessageBody {

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return new byte[0];
	}

	@Override
	public String toString() {
		return "";
	}
}
