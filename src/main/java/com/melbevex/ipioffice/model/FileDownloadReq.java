/*
 * Write-only request holder: four fields filled through setters, with no getters in this class.
 */
package com.melbevex.ipioffice.model;

/**
 * 文件云下载请求（cmd 26：请求下一块）
 */
public class FileDownloadReq {
	private int cmd;
	private int seq;
	private long contactId;
	private long fileId;

	public void setCmd(int cmd) { this.cmd = cmd; }
	public void setSeq(int seq) { this.seq = seq; }
	public void setContactId(long contactId) { this.contactId = contactId; }
	public void setFileId(long fileId) { this.fileId = fileId; }
}
