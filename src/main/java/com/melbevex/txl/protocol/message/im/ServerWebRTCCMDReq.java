/*
 * Read-only signaling payload: content as a string plus the long senderId it came from.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 音视频信令
 */
public class ServerWebRTCCMDReq extends BaseMessage {
	private String content;
	private long senderId;

	public String getContent() {
		return content;
	}

	public long getSenderId() {
		return senderId;
	}
}
