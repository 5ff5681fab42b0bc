/*
 * Checked exception that only passes its message up to Exception.
 */
package com.melbevex.ipimailtool.mail.exception;

/**
 * 连接邮件服务器失败
 */
public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}
}
