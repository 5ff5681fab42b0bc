/*
 * Base of the file-server messages. The one-argument constructor sets only cmd, so seq stays 0
 * until setSeq is called.
 */
package com.melbevex.txl.protocol.message.fileupload;

/**
 * 文件服务器消息的公共部分：命令字和序号，应答命令字 = 请求命令字 | 0x8000
 */
public class FileUploadBase {
	private int cmd;
	private int seq;

	public FileUploadBase() {

	}

	public FileUploadBase(int cmd) {
		this.cmd = cmd;
	}

	public int getCmd() {
		return cmd;
	}

	public int getSeq() {
		return seq;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
}
