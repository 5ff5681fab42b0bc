/*
 * A heartbeat reply implementing MediaMessage that encodes as exactly 12 bytes: the 4-byte cmd
 * followed by the 8-byte seq, written and read from position 0 with NetBits.
 */
package com.melbevex.txl.protocol.message.im;

import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

/**
 * @description 响应心跳
 * 
 */
public class ResponseHeart implements MediaMessage {
	private int cmd;// 心跳命令,协议指令
	private long seq;// 序列号

	public ResponseHeart() {
	}

	public ResponseHeart(int cmd) {
		this.cmd = cmd;
	}

	public ResponseHeart(int cmd, long seq) {
		super();
		this.cmd = cmd;
		this.seq = seq;
	}

	public int getCmd() {
		return cmd;
	}

	public long getSeq() {
		return seq;
	}

	/**
	 * 解析消息体
	 * 
	 * @param data
	 */
	@Override
	public void readBody(byte[] data) {
		// Always starts at byte 0, so data must hold just this body or begin with it.
		OffSet offset = new OffSet(0);
		cmd = NetBits.getInt(data, offset);
		seq = NetBits.getLong(data, offset);
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("cmd[").append(cmd).append("],")
			.append("seq[").append(seq).append("],");
		return stringBuffer.toString();
	}

	/**
	 * 将消息体写成2进制数组
	 * 
	 * @return
	 */
	@Override
	public byte[] writeBody() {
		OffSet offset = new OffSet(0);
		// 4 bytes for cmd plus 8 for seq; widening either field means changing this size and
		// readBody together.
		byte[] data = new byte[12];
		NetBits.putInt(data, offset, cmd);
		NetBits.putLong(data, offset, seq);
		return data;
	}
}
