/*
 * Full contact sync response holding a data version and the contact list. The binary hooks are
 * empty and writeBody returns null, so the content is reached only through the bean accessors.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

/**
 * 全量联系人同步响应
 */
public class EntContactFullRsp332 extends MessageBody {
	/**
	 * Same long version type as the department responses and EntContactIncReq.
	 */
	private long dataVersion;
	private List<EntContactBase332> entContactBaseList;

	public long getDataVersion() {
		return dataVersion;
	}

	public List<EntContactBase332> getEntContactBaseList() {
		return entContactBaseList;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	public void setEntContactBaseList(List<EntContactBase332> entContactBaseList) {
		this.entContactBaseList = entContactBaseList;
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
