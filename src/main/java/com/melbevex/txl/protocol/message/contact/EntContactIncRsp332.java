/*
 * Incremental contact sync response holding a new data version, the removed contacts and a list of
 * EntContactBaseInc332 records. Length is 0, readBody does nothing and writeBody returns null, as
 * in the other sync bodies.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

/**
 * 增量联系人同步响应
 */
public class EntContactIncRsp332 extends MessageBody {
	private long dataVersion;
	/**
	 * Removed contacts come as DeletedEntContact objects with long ids, while DeptIncRsp205 lists
	 * removed department ids as strings.
	 */
	private List<DeletedEntContact> deletedContactList;
	private List<EntContactBaseInc332> entContactBaseIncList;

	public long getDataVersion() {
		return dataVersion;
	}

	public List<DeletedEntContact> getDeletedContactList() {
		return deletedContactList;
	}

	public List<EntContactBaseInc332> getEntContactBaseIncList() {
		return entContactBaseIncList;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	public void setDeletedContactList(List<DeletedEntContact> deletedContactList) {
		this.deletedContactList = deletedContactList;
	}

	public void setEntContactBaseIncList(List<EntContactBaseInc332> entContactBaseIncList) {
		this.entContactBaseIncList = entContactBaseIncList;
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
