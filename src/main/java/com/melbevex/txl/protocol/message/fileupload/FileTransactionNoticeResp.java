/*
 * Handshake reply for an upload: a result code, sourceid, conversation id, block length and count,
 * and a FileTransPointer list. Readers get result, sourceid, blockCount and the list.
 * conversationId and blockLength can be set but have no getter here.
 */
package com.melbevex.txl.protocol.message.fileupload;

import com.melbevex.txl.protocol.message.contact.FileTransPointer;

import java.util.List;

/**
 * 文件上传握手应答
 */
public class FileTransactionNoticeResp extends FileUploadBase {
	private int result;
	private long sourceid;
	private String conversationId;
	private int blockLength;
	private int blockCount;
	private List<FileTransPointer> list;

	public FileTransactionNoticeResp() {

	}

	public FileTransactionNoticeResp(int cmd) {
		super(cmd);
	}

	public int getResult() {
		return result;
	}

	public long getSourceid() {
		return sourceid;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public List<FileTransPointer> getList() {
		return list;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setBlockLength(int blockLength) {
		this.blockLength = blockLength;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	/**
	 * Keeps the caller's list itself, so changes made to it afterwards are visible through
	 * getList.
	 */
	public void setList(List<FileTransPointer> list) {
		this.list = list;
	}
}
