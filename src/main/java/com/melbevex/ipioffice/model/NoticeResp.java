/*
 * Reply to a notice push carrying the command, the sequence numbers it answers and a result code;
 * it has setters only.
 */
package com.melbevex.ipioffice.model;

/**
 * 通知公告推送的回执（cmd 34044）
 */
public class NoticeResp {
	private int cmd;
	private int[] seqs;
	private int result;

	public void setCmd(int cmd) { this.cmd = cmd; }
	public void setSeqs(int[] seqs) { this.seqs = seqs; }
	public void setResult(int result) { this.result = result; }
}
