/*
 * Reply to a discussion-group info change with a result code and an array of seqs, both of which
 * are only set in this class.
 */
package com.melbevex.txl.protocol.message.group;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 讨论组信息变更应答
 */
public class TempGroupChangeInfoRsp extends BaseMessage {
	private int result;
	private int[] seqs;

	public TempGroupChangeInfoRsp() {

	}

	public TempGroupChangeInfoRsp(int cmd) {
		super(cmd);
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeqs(int[] seqs) {
		this.seqs = seqs;
	}
}
