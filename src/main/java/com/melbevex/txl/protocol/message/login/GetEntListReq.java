/*
 * Holds the mobile, password and type strings of an enterprise-list request as plain properties on
 * a MessageBody, each with a getter and setter.
 */
package com.melbevex.txl.protocol.message.login;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 企业列表请求，type 0 密码 1 验证码
 */
public class GetEntListReq extends MessageBody {
	private String mobile;
	private String password;
	/**
	 * Declared as a String, so the 0 or 1 named in the class comment travels as text.
	 */
	private String type;

	public String getMobile() {
		return mobile;
	}

	public String getPassword() {
		return password;
	}

	public String getType() {
		return type;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setType(String type) {
		this.type = type;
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
