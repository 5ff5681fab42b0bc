/*
 * A plain holder for the server's reply about offline messages: a command code, conversation id,
 * result code, a long sequence number and an int array of sequence numbers. Unlike the BaseMessage
 * types, it keeps its own cmd field, and it has no encoding logic.
 */
package com.melbevex.txl.protocol.message.im;

/**
 * 服务器离线消息应答
 * 
 * 
 */
public class ServerOfflineImRsp {
	private int cmd;
	private String conversationId;
	private int result;
	private long seq;
	private int[] seqs;

	public ServerOfflineImRsp() {

	}

	public ServerOfflineImRsp(int cmd) {
		this.cmd = cmd;
	}

	public int getCmd() {
		return cmd;
	}

	public String getConversationId() {
		return conversationId;
	}

	public int getResult() {
		return result;
	}

	public long getSeq() {
		return seq;
	}

	public int[] getSeqs() {
		return seqs;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public void setSeqs(int[] seqs) {
		this.seqs = seqs;
	}

}
