/*
 * Per-block reply in which sourceid and blockId name the block and result is a one-byte code. The
 * fields are only set, never read, in this class.
 */
package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件数据块应答
 */
public class FileTransactionResp extends FileUploadBase {
	private long sourceid;
	private int blockId;
	private byte result;

	public void setSourceid(long sourceid) {
		this.sourceid = sourceid;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public void setResult(byte result) {
		this.result = result;
	}
}
