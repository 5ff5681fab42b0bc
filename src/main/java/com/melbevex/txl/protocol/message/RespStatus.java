package com.melbevex.txl.protocol.message;

/**
 * <p>Description: 应答头状态码。0~49 为成功（0 成功，1 有数据，3/4 成功但需升级），
 * 50 以上为失败（55 失败，101/102 用户名或密码错，103 禁止登录，104 动态密码过期，185 验证码错……）</p>
 */
public class RespStatus {

	public static boolean isSuccess(short status) {
		return status >= 0 && status < 50;
	}

	public static boolean isFail(short status) {
		return !isSuccess(status);
	}
}
