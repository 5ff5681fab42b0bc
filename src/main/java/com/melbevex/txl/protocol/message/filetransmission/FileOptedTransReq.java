/*
 * BaseMessage subclass exposing an int operation type and a long source id; this class defines
 * getters only.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 文件传输操作通知
 */
public class FileOptedTransReq extends BaseMessage {
	private int opttype;
	private long sourceid;

	public int getOpttype() {
		return opttype;
	}

	public long getSourceid() {
		return sourceid;
	}
}
