/*
 * Marks the end of a file transfer for one sourceid. The one-argument constructor passes cmd to
 * FileUploadBase and leaves seq at 0.
 */
package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件传输完成
 */
public class FileTransactionFinishReq extends FileUploadBase {
	private long sourceid;

	public FileTransactionFinishReq() {

	}

	public FileTransactionFinishReq(int cmd) {
		super(cmd);
	}

	public long getSourceid() {
		return sourceid;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}
}
