/*
 * Full department sync response holding a data version and a list of Dept205 records. Length is 0,
 * readBody does nothing and writeBody returns null, so this class has no binary form and its
 * content is reached only through the bean accessors.
 */
package com.melbevex.txl.protocol.message.contact;

import com.melbevex.txl.protocol.message.MessageBody;

import java.util.List;

/**
 * 全量部门同步响应
 */
public class DeptFullRsp205 extends MessageBody {
	private long dataVersion;
	private List<Dept205> deptList;

	public long getDataVersion() {
		return dataVersion;
	}

	public List<Dept205> getDeptList() {
		return deptList;
	}

	public void setDataVersion(long dataVersion) {
		this.dataVersion = dataVersion;
	}

	public void setDeptList(List<Dept205> deptList) {
		this.deptList = deptList;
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
