/*
 * Request holding one mobile string on a MessageBody with a plain getter and setter; the same
 * mobile field appears in GetEntListReq, LoginReq and PasswordModifyReq.
 */
package com.melbevex.txl.protocol.message.tool;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 获取验证码请求
 */
public class VcodeGetReq extends MessageBody {
	private String mobile;

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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
