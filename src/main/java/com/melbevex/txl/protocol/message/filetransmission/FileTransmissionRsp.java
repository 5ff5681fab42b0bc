/*
 * Carries the result code, sourceid and opttype of a file-transfer reply as a JSON message. The
 * two-argument constructor sets cmd through BaseMessage and seq through setSeq.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 文件传输应答
 */
public class FileTransmissionRsp extends BaseMessage {
	private int result;
	private long sourceid;
	private int opttype;

	public FileTransmissionRsp() {

	}

	public FileTransmissionRsp(int cmd, int seq) {
		super(cmd);
		setSeq(seq);
	}

	public int getResult() {
		return result;
	}

	public long getSourceid() {
		return sourceid;
	}

	public int getOpttype() {
		return opttype;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}
}
