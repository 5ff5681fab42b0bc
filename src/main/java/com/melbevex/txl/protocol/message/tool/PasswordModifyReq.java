/*
 * Password change request properties on a MessageBody: mobile, vcode, the new password and entId.
 * No field is checked, so empty or null strings pass through unchanged.
 */
package com.melbevex.txl.protocol.message.tool;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 修改密码请求
 */
public class PasswordModifyReq extends MessageBody {
	private String mobile;
	/**
	 * Held as a String, so leading zeros in it are kept.
	 */
	private String vcode;
	private String password;
	private long entId;

	public String getMobile() {
		return mobile;
	}

	public String getVcode() {
		return vcode;
	}

	public String getPassword() {
		return password;
	}

	public long getEntId() {
		return entId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public void setPassword(String password) {
		this.password = password;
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
