/*
 * Reply to a discussion-group member change with a result code, which can be read and set, and a
 * seqs array, which can only be set.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 讨论组成员变更应答
 */
public class TempGroupChangeRsp extends BaseMessage {
	private int result;
	private int[] seqs;

	public TempGroupChangeRsp() {

	}

	public TempGroupChangeRsp(int cmd) {
		super(cmd);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeqs(int[] seqs) {
		this.seqs = seqs;
	}
}
