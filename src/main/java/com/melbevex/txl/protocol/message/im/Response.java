/*
 * Generic reply holding an int result; the int constructor hands cmd to the BaseMessage
 * constructor.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 通用应答
 */
public class Response extends BaseMessage {
	private int result;

	public Response() {

	}

	public Response(int cmd) {
		super(cmd);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
