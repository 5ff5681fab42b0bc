/*
 * Checked exception whose one constructor hands the message to Exception.
 */
package com.melbevex.ipimailtool.mail.exception;

/**
 * 邮箱登录失效（账号或密码错误）
 */
public class LoginInvalidException extends Exception {

	public LoginInvalidException(String message) {
		super(message);
	}
}
