/*
 * Download reply that exposes a sourceid and a result code beside FileUploadBase's cmd and seq.
 */
package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件下载应答
 */
public class FileDownloadResp extends FileUploadBase {
	private long sourceid;
	private int result;

	public long getSourceid() {
		return sourceid;
	}

	public int getResult() {
		return result;
	}
}
