/*
 * Reads a small-video reply's result and sourceid. With only getters, these fields get values only
 * from deserialization.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 小视频应答
 */
public class SmallVideoRsp extends BaseMessage {
	private int result;
	private long sourceid;

	public int getResult() {
		return result;
	}

	public long getSourceid() {
		return sourceid;
	}
}
