/*
 * One batch of department changes: removed ids as strings, plus lists of added and updated
 * departments. Every list stays null until its setter is called.
 */
package com.melbevex.ipioffice.model;

import java.util.List;

/**
 * 部门增量同步的一批变更
 */
public class SyncDept {
	private List<String> ids;
	private List<Department> addList;
	private List<Department> updateList;

	public List<String> getIds() { return ids; }
	public void setIds(List<String> ids) { this.ids = ids; }
	public List<Department> getAddList() { return addList; }
	public void setAddList(List<Department> addList) { this.addList = addList; }
	public List<Department> getUpdateList() { return updateList; }
	public void setUpdateList(List<Department> updateList) { this.updateList = updateList; }
}
