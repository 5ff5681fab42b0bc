/*
 * Write-only request carrying a mobile string and a long entId; only setters exist, no getters.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 获取单点登录 token 请求
 */
public class GetTokenReq extends BaseMessage {
	private String mobile;
	private long entId;

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEntId(long entId) {
		this.entId = entId;
	}
}
