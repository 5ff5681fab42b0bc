/*
 * Serializable position record for one block of a file transfer, holding an int block id and
 * separate long upload and download pointers.
 */
package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;

/**
 * 文件分块的传输位置
 */
public class FileTransPointer implements Serializable {
	private static final long serialVersionUID = 1L;
	private int blockId;
	private long uploadPointer;
	private long downLoadPointer;

	public int getBlockId() {
		return blockId;
	}

	public long getDownLoadPointer() {
		return downLoadPointer;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public void setUploadPointer(long uploadPointer) {
		this.uploadPointer = uploadPointer;
	}

	public void setDownLoadPointer(long downLoadPointer) {
		this.downLoadPointer = downLoadPointer;
	}
}
