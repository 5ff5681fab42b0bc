/*
 * Checked exception that carries nothing but a message string.
 */
package com.melbevex.ipimailtool.mail.exception;

/**
 * 邮件服务器不可用
 */
public class ServerDownException extends Exception {

	public ServerDownException(String message) {
		super(message);
	}
}
