/*
 * Restore request naming a backup time as text and a one-byte mode; the binary hooks are empty,
 * and writeBody returns null.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 个人通讯录恢复请求
 */
public class PerRestoreContactReq extends MessageBody {
	private String backupTime;
	/**
	 * A byte, so it holds only -128..127; this class does not check which values are meaningful.
	 */
	private byte mode;

	public String getBackupTime() {
		return backupTime;
	}

	public byte getMode() {
		return mode;
	}

	public void setBackupTime(String backupTime) {
		this.backupTime = backupTime;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] data) {
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
}
