/*
 * One batch of contact changes from an incremental sync, split into five lists: deleted entries,
 * added and updated contacts, and added and updated extension records. All five start null and are
 * set only through the setters, so code reading a batch must allow any of them to be null.
 */
package com.melbevex.ipioffice.model;

import com.melbevex.txl.protocol.message.contact.DeletedEntContact;

import java.util.List;

/**
 * 联系人增量同步的一批变更
 */
public class SyncContact {
	/**
	 * Deletions are protocol objects, while additions and updates use the app's own GrpContact and
	 * GrpContactExt types.
	 */
	private List<DeletedEntContact> deleteList;
	private List<GrpContact> addList;
	private List<GrpContact> updateList;
	private List<GrpContactExt> addExts;
	private List<GrpContactExt> updateExts;

	public List<DeletedEntContact> getDeleteList() { return deleteList; }
	public void setDeleteList(List<DeletedEntContact> deleteList) { this.deleteList = deleteList; }
	public List<GrpContact> getAddList() { return addList; }
	public void setAddList(List<GrpContact> addList) { this.addList = addList; }
	public List<GrpContact> getUpdateList() { return updateList; }
	public void setUpdateList(List<GrpContact> updateList) { this.updateList = updateList; }
	public List<GrpContactExt> getAddExts() { return addExts; }
	public void setAddExts(List<GrpContactExt> addExts) { this.addExts = addExts; }
	public List<GrpContactExt> getUpdateExts() { return updateExts; }
	public void setUpdateExts(List<GrpContactExt> updateExts) { this.updateExts = updateExts; }
}
