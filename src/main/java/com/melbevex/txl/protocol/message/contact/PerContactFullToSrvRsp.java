/*
 * Upload response holding one long data version; the binary hooks are empty and writeBody returns
 * null, as in the other personal contact bodies.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 个人通讯录全量上传响应
 */
public class PerContactFullToSrvRsp extends MessageBody {
	private long dataVersion;

	public long getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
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
