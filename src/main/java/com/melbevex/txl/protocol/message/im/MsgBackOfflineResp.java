/*
 * Set-only reply holding an int result code and an int array of seqs, stored by reference.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 离线撤回消息应答
 */
public class MsgBackOfflineResp extends BaseMessage {
	private int result;
	private int[] seqs;

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeqs(int[] seqs) {
		this.seqs = seqs;
	}
}
