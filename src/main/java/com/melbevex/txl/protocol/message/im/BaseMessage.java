/*
 * Subclasses pass cmd through the one-argument constructor and set seq afterwards with setSeq. The
 * no-argument form leaves both at 0.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * WebSocket 文本消息（Gson JSON）的公共部分：命令字和序号
 */
public class BaseMessage {
	private int cmd;
	private int seq;

	public BaseMessage() {

	}

	public BaseMessage(int cmd) {
		this.cmd = cmd;
	}

	public int getCmd() {
		return cmd;
	}

	public int getSeq() {
		return seq;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

}
