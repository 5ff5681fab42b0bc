package com.melbevex.txl.protocol.message.im;

/**
 * WebSocket 二进制消息，每帧以 int 命令字开头（NetBits 大端）
 */
public interface MediaMessage {
	void readBody(byte[] data);

	byte[] writeBody();
}
