/*
 * Response body holding an enterprise ID, a mobile number and a password for an experience
 * account. The MessageBody overrides read nothing, write null and print an empty string, so the
 * fields move only through the accessors.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 获取体验者帐号响应
 * 
 */
public class GetExperienceAccountRsp  extends MessageBody {
	
	/**
	 * Boxed Long, so it stays null until setEntId is called.
	 */
	private Long entId;
	
	private String mobile;
	
	private String password;
	
	@Override
	protected int getBody_Length() {
		int len = 0;
		
		return len;
	}

	public Long getEntId() {
		return entId;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected void readBody(byte[] data) {
		
	}

	public void setEntId(Long entId) {
		this.entId = entId;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		return buffer.toString();
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}

}
