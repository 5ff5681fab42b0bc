/*
 * One block of file data for transfer sourceid, numbered by blockId.
 */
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

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	/**
	 * Keeps the array reference itself, so changing the array later changes the block this object
	 * holds.
	 */
	public void setFiledata(byte[] filedata) {
		this.filedata = filedata;
	}
}
