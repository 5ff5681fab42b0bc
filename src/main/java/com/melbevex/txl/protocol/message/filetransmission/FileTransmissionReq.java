/*
 * Describes a file-transfer request sent as a JSON message. It carries the conversation, message
 * id, sender and recipients, file name and length, block length, send time and a list of
 * FileTransPointer entries, on top of the cmd and seq inherited from BaseMessage. A sender fills
 * it through the three-argument constructor and the setters, and the getters serve the reader.
 */
package com.melbevex.txl.protocol.message.filetransmission;

import com.melbevex.txl.protocol.message.contact.FileTransPointer;
import com.melbevex.txl.protocol.message.im.BaseMessage;

import java.util.List;

/**
 * 文件传输请求
 */
public class FileTransmissionReq extends BaseMessage {
	/**
	 * No getter or setter touches token, so the three-argument constructor is the only place that
	 * sets it. Instances made with the no-argument constructor keep 0.
	 */
	private int token;
	private String conversationId;
	private String msgId;
	private String[] recipientIds;
	private int senderId;
	private long fileLength;
	private String fileName;
	private long sourceid;
	private int opttype;
	private String serverInfo;
	private String sendTime;
	private long blockLength;
	private List<FileTransPointer> fileTransPointers;

	/**
	 * Leaves every field at its default, so an instance can be created empty and then filled from
	 * JSON.
	 */
	public FileTransmissionReq() {

	}

	/**
	 * super(cmd) must come first, as Java requires. seq is then set through the inherited setter
	 * because it is private in BaseMessage.
	 */
	public FileTransmissionReq(int cmd, int seq, int token) {
		super(cmd);
		setSeq(seq);
		this.token = token;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getMsgId() {
		return msgId;
	}

	public String[] getRecipientIds() {
		return recipientIds;
	}

	public int getSenderId() {
		return senderId;
	}

	public long getFileLength() {
		return fileLength;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSourceid() {
		return sourceid;
	}

	public int getOpttype() {
		return opttype;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public String getSendTime() {
		return sendTime;
	}

	public long getBlockLength() {
		return blockLength;
	}

	public List<FileTransPointer> getFileTransPointers() {
		return fileTransPointers;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to that array show up in this
	 * request.
	 */
	public void setRecipientIds(String[] recipientIds) {
		this.recipientIds = recipientIds;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setOpttype(int opttype) {
		this.opttype = opttype;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setBlockLength(long blockLength) {
		this.blockLength = blockLength;
	}

	public void setFileTransPointers(List<FileTransPointer> fileTransPointers) {
		this.fileTransPointers = fileTransPointers;
	}
}
