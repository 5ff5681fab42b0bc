/*
 * Handshake sent before a file upload. It names the transfer by sourceid and carries a type, the
 * conversation, sender and recipient, file name and length, send time, block length and count, and
 * a list of FileTransPointer entries. Apart from getSourceid every member is a setter, so the
 * sender fills it and the fields are read back only through serialization.
 */
package com.melbevex.txl.protocol.message.fileupload;

import com.melbevex.txl.protocol.message.contact.FileTransPointer;

import java.util.List;

/**
 * 文件上传握手
 */
public class FileTransactionNoticeReq extends FileUploadBase {
	private int type;
	private long sourceid;
	private String conversationId;
	private int recipientId;
	private int senderId;
	private String fileName;
	private long fileLength;
	private String sendTime;
	/**
	 * blockLength is an int here, unlike the long used in FileTransmissionReq.
	 */
	private int blockLength;
	private int blockCount;
	private List<FileTransPointer> list;

	public long getSourceid() {
		return sourceid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setRecipientId(int recipientId) {
		this.recipientId = recipientId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setBlockLength(int blockLength) {
		this.blockLength = blockLength;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public void setList(List<FileTransPointer> list) {
		this.list = list;
	}
}
