package com.melbevex.ipioffice.model;

/**
 * 仅用于读取 WebSocket JSON 消息中的命令号
 */
public class CMD {
	private int cmd;

	public int getCmd() { return cmd; }
	public void setCmd(int cmd) { this.cmd = cmd; }
}
