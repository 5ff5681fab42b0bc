/*
 * Incremental department sync response holding a new data version, the ids of removed departments,
 * and a list of DeptInc205 records. Length is 0, readBody does nothing and writeBody returns null,
 * as in the other sync bodies.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

/**
 * 增量部门同步响应
 */
public class DeptIncRsp205 extends MessageBody {
	private long dataVersion;
	/**
	 * Strings here, while Dept205.deptId is a long, so comparing them needs a conversion.
	 */
	private List<String> deletedIds;
	private List<DeptInc205> deptIncList;

	public long getDataVersion() {
		return dataVersion;
	}

	public List<String> getDeletedIds() {
		return deletedIds;
	}

	public List<DeptInc205> getDeptIncList() {
		return deptIncList;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	public void setDeletedIds(List<String> deletedIds) {
		this.deletedIds = deletedIds;
	}

	public void setDeptIncList(List<DeptInc205> deptIncList) {
		this.deptIncList = deptIncList;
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
