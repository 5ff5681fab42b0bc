/*
 * Reply to a finished transfer, pairing the sourceid it refers to with a result code; both can be
 * read and written.
 */
package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件传输完成应答
 */
public class FileTransactionFinishResp extends FileUploadBase {
	private long sourceid;
	private int result;

	public long getSourceid() {
		return sourceid;
	}

	public int getResult() {
		return result;
	}

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
