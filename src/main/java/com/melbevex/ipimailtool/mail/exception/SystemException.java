/*
 * Checked exception that only stores the message given to its constructor.
 */
package com.melbevex.ipimailtool.mail.exception;

/**
 * 邮件收取时的系统错误
 */
public class SystemException extends Exception {

	public SystemException(String message) {
		super(message);
	}
}
