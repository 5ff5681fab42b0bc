/*
 * Response body pairing a data version with a list of EntContactExtNew records. The MessageBody
 * overrides encode nothing, so both fields are set and read only through the accessors.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

public class EntContactExtRspNew extends MessageBody {
	/**
	 * 联系人扩展信息
	 */
	private  List<EntContactExtNew> contactExtNews;
	
	/**
	 * 返回响应数据区版本号
	 */
	private long dataVersion;
	
	public long getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	/**
	 * Null until setContactExtNews is called, because the field has no initializer.
	 */
	public List<EntContactExtNew> getContactExtNews() {
		return contactExtNews;
	}

	public void setContactExtNews(List<EntContactExtNew> contactExtNews) {
		this.contactExtNews = contactExtNews;
	}

	@Override
	protected int getBody_Length() {
		return 0;
	}

	@Override
	protected void readBody(byte[] bodyBuf) {
		
	}

	@Override
	protected byte[] writeBody() {
		return null;
	}
	
	@Override
	public String toString() {
		return "";
	}

}
