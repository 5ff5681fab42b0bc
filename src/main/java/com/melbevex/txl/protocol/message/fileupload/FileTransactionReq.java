package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件数据块
 */
public class FileTransactionReq extends FileUploadBase {
	private long sourceid;
	private int blockId;
	private byte[] filedata;

	public long getSourceid() {
		return sourceid;
	}

	public int getBlockId() {
		return blockId;
	}

	public byte[] getFiledata() {
		return filedata;
	}
}
