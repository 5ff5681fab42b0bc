/*
 * Message body for the internal timeout response, which carries only an int status; it has no
 * binary body, so its length is 0 and its read and write hooks do nothing.
 */
package com.melbevex.ipioffice.net;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 内部超时应答（-30567）：请求在等待时间内没有应答，或没能发出时，由 BaseNetHandler 生成，status 为 100
 */
public class InnerTimeoutRsp extends MessageBody {
	private int status;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
