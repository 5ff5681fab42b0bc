/*
 * Holds a data version for a multi-organization relation request as a MessageBody. Its length,
 * read, write and toString overrides handle no fields, so dataVersion is only ever stored and
 * returned.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

/**
 * 多组织关系请求
 * 
 */
public class ContactRelationReq extends MessageBody {
	private long dataVersion;
	
	@Override
	protected int getBody_Length() {
		return 0;
	}

	
	public long getDataVersion() {
		return dataVersion;
	}


	@Override
	protected void readBody(byte[] data) {
	}

	
	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}


	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		return buffer.toString();
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}

}
