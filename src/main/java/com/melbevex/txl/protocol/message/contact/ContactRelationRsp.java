/*
 * Holds a data version and a list of GroupContactRelation entries for a multi-organization
 * relation response. The MessageBody overrides report length 0, read nothing, write null and print
 * an empty string. Both fields are filled only through the setters.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 多组织关系响应
 * 
 */
public class ContactRelationRsp extends MessageBody {
	private long dataVersion;
	
	/**
	 * Starts as an empty list, so the getter returns non-null unless a setter stores null.
	 */
	private List<GroupContactRelation> contactRelationList = new ArrayList<GroupContactRelation>();
	
	@Override
	protected int getBody_Length() {
		return 0;
	}

	
	
	/**
	 * Returns the stored list itself, so changes made by the caller are seen by this object.
	 */
	public List<GroupContactRelation> getContactRelationList() {
		return contactRelationList;
	}



	public long getDataVersion() {
		return dataVersion;
	}


	@Override
	protected void readBody(byte[] data) {
		
	}

	public void setContactRelationList(
			List<GroupContactRelation> contactRelationList) {
		this.contactRelationList = contactRelationList;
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
