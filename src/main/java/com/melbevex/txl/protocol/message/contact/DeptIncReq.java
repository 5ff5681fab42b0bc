/*
 * Incremental department sync request holding a single long data version; its binary hooks are
 * empty, and writeBody returns null.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 增量部门同步请求
 */
public class DeptIncReq extends MessageBody {
	/**
	 * Same long type as the version in both department responses.
	 */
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
