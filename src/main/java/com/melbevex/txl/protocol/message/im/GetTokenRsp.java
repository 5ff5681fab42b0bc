/*
 * Exposes the token string through a getter only; nothing in this class sets it.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 获取单点登录 token 响应
 */
public class GetTokenRsp extends BaseMessage {
	private String token;

	public String getToken() {
		return token;
	}
}
