/*
 * Request properties mobile and long entId on a MessageBody; entId has the same type as EntInfo's
 * id, so a chosen entry's id can be passed straight in.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 服务器地址请求
 */
public class GetServerUrlNewReq extends MessageBody {
	private String mobile;
	private long entId;

	public String getMobile() {
		return mobile;
	}

	public long getEntId() {
		return entId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEntId(long entId) {
		this.entId = entId;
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
