/*
 * BaseMessage subclass carrying an int token, an int recipient id and a long source id.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 经文件服务器传输
 */
public class FileServerTransmissionReq extends BaseMessage {
	private int token;
	private int recipientId;
	private long sourceid;

	public FileServerTransmissionReq() {

	}

	/**
	 * Hands cmd to the BaseMessage constructor and seq to setSeq, then stores token in this class.
	 */
	public FileServerTransmissionReq(int cmd, int seq, int token) {
		super(cmd);
		setSeq(seq);
		this.token = token;
	}

	public long getSourceid() {
		return sourceid;
	}

	public void setRecipientId(int recipientId) {
		this.recipientId = recipientId;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}
}
