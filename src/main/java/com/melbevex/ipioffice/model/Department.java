/*
 * Department record for the enterprise directory. It holds an id, name, parent id, sort key,
 * contact count and full path name, plus version, sync and a check flag. Two static factories
 * build it from the protocol messages Dept205 and DeptInc205. parentId links each department to
 * its parent department's id.
 */
package com.melbevex.ipioffice.model;

import com.melbevex.txl.protocol.message.contact.Dept205;
import com.melbevex.txl.protocol.message.contact.DeptInc205;

import java.io.Serializable;

public class Department implements Serializable {
	/**
	 * A fixed UID keeps earlier serialized departments readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1161689425161647710L;

	private long _id;
	/**
	 * 部门名称
	 */
	private String deptName;
	/**
	 * Starts as an empty string rather than null, so callers can compare or concatenate it without
	 * a null check.
	 */
	private String version = "";

	private boolean check;

	/**
	 * 父部门ID
	 */
	private long parentId;

	/**
	 * 排序值
	 */
	private long sortKey;

	/**
	 * sync and size both start at 0. A department created by a factory takes its size from the
	 * message's contact count.
	 */
	private int sync = 0;
	private long size = 0;// 部门下的联系人数量

	/**
	 * <p>
	 * 企业通讯录部门全路径名称
	 */
	private String deptAllName;

	/**
	 * Leaves the numeric fields at 0, the names null, version empty and check false.
	 */
	public Department() {
	}

	/**
	 * Sets only the id and name; parentId, sortKey and size stay 0 and deptAllName stays null.
	 */
	public Department(long id, String deptName) {
		this._id = id;
		this.deptName = deptName;
	}

	/**
	 * Copies the same six fields as createFrom(Dept205), but from DeptInc205. Keep the two in step when
	 * adding fields.
	 */
	public static Department createFrom(DeptInc205 deptInc205) {
		Department department = new Department();
		// getDeptFid supplies the parent id. A department whose parent is 0 therefore has the same
		// parentId as one built by the two-argument constructor.
		department.set_id(deptInc205.getDeptId());
		department.setParentId(deptInc205.getDeptFid());
		department.setDeptName(deptInc205.getDeptName());
		department.setSize(deptInc205.getDeptContactCount());
		department.setDeptAllName(deptInc205.getFullName());
		department.setSortKey(deptInc205.getSort());

		return department;
	}

	/**
	 * The counterpart of createFrom(DeptInc205) for Dept205. Neither factory sets version, sync or check.
	 */
	public static Department createFrom(Dept205 dept205) {
		Department department = new Department();
		department.set_id(dept205.getDeptId());
		department.setParentId(dept205.getDeptFid());
		department.setDeptName(dept205.getDeptName());
		department.setSize(dept205.getDeptContactCount());
		department.setDeptAllName(dept205.getFullName());
		department.setSortKey(dept205.getSort());

		return department;
	}

	public String getDeptAllName() {
		return deptAllName;
	}

	public String getDeptName() {
		return deptName;
	}

	public long getParentId() {
		return parentId;
	}

	public long getSize() {
		return size;
	}

	public long getSortKey() {
		return sortKey;
	}

	public int getSync() {
		return sync;
	}

	public String getVersion() {
		return version;
	}

	public long get_id() {
		return _id;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public void setDeptAllName(String deptAllName) {
		this.deptAllName = deptAllName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setSortKey(long sortKey) {
		this.sortKey = sortKey;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void set_id(long id) {
		this._id = id;
	}

	@Override
	public String toString() {
		// Shows only deptName and sortKey, so the id and parentId do not appear in the output.
		return "Department [deptName=" + deptName + ", sortKey=" + sortKey + "]";
	}


}
