/*
 * Serializable bean for one department record, with getter and setter pairs for each field.
 * DeptFullRsp205 carries a list of these, and DeptInc205 reuses every field.
 */
package com.melbevex.txl.protocol.message.contact;

import java.io.Serializable;

/**
 * 部门（全量同步）
 */
public class Dept205 implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The ids are longs, but DeptIncRsp205 lists removed ids as strings, so matching them needs a
	 * conversion.
	 */
	private long deptId;
	private long deptFid;
	private String deptName;
	private long deptContactCount;
	private String fullName;
	/**
	 * A long sort key, unlike EntContactBase332's int sort.
	 */
	private long sort;

	public long getDeptId() {
		return deptId;
	}

	public long getDeptFid() {
		return deptFid;
	}

	public String getDeptName() {
		return deptName;
	}

	public long getDeptContactCount() {
		return deptContactCount;
	}

	public String getFullName() {
		return fullName;
	}

	public long getSort() {
		return sort;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public void setDeptFid(long deptFid) {
		this.deptFid = deptFid;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setDeptContactCount(long deptContactCount) {
		this.deptContactCount = deptContactCount;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setSort(long sort) {
		this.sort = sort;
	}
}
