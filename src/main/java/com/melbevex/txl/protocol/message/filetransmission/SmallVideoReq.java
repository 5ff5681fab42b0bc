/*
 * Holds a small-video message: sourceid, file name and length, block length, send time, a contant
 * string and serverInfo, on top of the inherited cmd and seq. It is built like
 * FileTransmissionReq, with token set only by the three-argument constructor.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.im.BaseMessage;

/**
 * 小视频
 */
public class SmallVideoReq extends BaseMessage {
	private int token;
	private long sourceid;
	private String fileName;
	private long fileLength;
	private long blockLength;
	/**
	 * serverInfo has a getter but no setter here, so only deserialization or reflection can give
	 * it a value.
	 */
	private String serverInfo;
	private String sendTime;
	private String contant;

	public SmallVideoReq() {

	}

	public SmallVideoReq(int cmd, int seq, int token) {
		super(cmd);
		setSeq(seq);
		this.token = token;
	}

	public long getSourceid() {
		return sourceid;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileLength() {
		return fileLength;
	}

	public long getBlockLength() {
		return blockLength;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public String getSendTime() {
		return sendTime;
	}

	public String getContant() {
		return contant;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setBlockLength(long blockLength) {
		this.blockLength = blockLength;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setContant(String contant) {
		this.contant = contant;
	}
}
