/*
 * Keeps a local copy of contact groups in NET_GROUP and of their member ids in NET_GROUP_MEMBER,
 * with each row tagged by MainApplication.contactId. saveGroup replaces one group and
 * replaceAllGroups replaces every group of the current account. Both delete first and reinsert
 * through insertGroup and insertMember inside one transaction, so a thrown exception rolls the
 * deletes back and the method returns false. The read methods look groups up by GROUPID.
 * getContactsByIds resolves member ids to contact details from T_GroupContacts.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.NetGroup;
import com.melbevex.ipioffice.model.SelectedContact;
import com.melbevex.ipioffice.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class NetGroupDao {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Table names shared by the query helpers; some methods spell the same names inline in raw
	 * SQL.
	 */
	private final String groupTable = "NET_GROUP";
	private final String memberTable = "NET_GROUP_MEMBER";

	public NetGroupDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("DB_PASSWORD");
	}

	/**
	 * Links one member id to a group for the current contact; it does not check for an existing
	 * link, hasMember does that.
	 */
	public long insertMember(long mGroupId, long mContactsInfoId) {
		ContentValues cvMember = new ContentValues();
		cvMember.put("GROUPID", mGroupId);
		cvMember.put("MEMBERID", mContactsInfoId);
		cvMember.put("currentContactId", MainApplication.contactId);
		return db.insert(memberTable, null, cvMember);
	}

	/**
	 * Distinct query over all columns, newest GROUPID first; empty list when the contact has no
	 * groups.
	 */
	public ArrayList<NetGroup> getGroups() {
		Cursor cursor = db.query(true, groupTable, null,
				"currentContactId = ?",
				new String[] { String.valueOf(MainApplication.contactId) },
				null, null, "GROUPID desc", null);
		ArrayList<NetGroup> mNetGroup = new ArrayList<NetGroup>();
		while (cursor.moveToNext()) {
			NetGroup group = new NetGroup();
			group.groupId = cursor.getLong(cursor.getColumnIndex("GROUPID"));
			group.groupName = cursor
					.getString(cursor.getColumnIndex("GROUPNAME"));
			group.managerId = cursor
					.getLong(cursor.getColumnIndex("MANAGERID"));
			group.createTime = cursor.getString(cursor
					.getColumnIndex("CREATETIME"));
			group.count = cursor.getInt(cursor.getColumnIndex("COUNT"));
			mNetGroup.add(group);
		}
		if (cursor != null)
			cursor.close();
		return mNetGroup;
	}

	/**
	 * 根据ids查询出已标的明细
	 * 
	 * @param ids
	 * @return
	 */
	public ArrayList<SelectedContact> getContactsByIds(ArrayList<Long> ids) {
		// ArrayList.toString gives "[3, 8]", and the substring strips the brackets to "3, 8" for
		// the IN list. An empty list gives "[]", which becomes an empty IN list.
		String idsStr = ids.toString();
		ArrayList<SelectedContact> contacts = new ArrayList<SelectedContact>();
		String sql = "select distinct _id,name,phone,fullNamePy,openLev from T_GroupContacts where _id in ("
				+ idsStr.substring(1, idsStr.length() - 1)
				+ ") and currentContactId = " + MainApplication.contactId;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			SelectedContact c = new SelectedContact();
			c.selected_contact_id = cursor.getLong(0);
			c.selected_contact_name = cursor.getString(1);
			c.selected_phone = cursor.getString(2);
			// name_pinyin_first is derived from c.pinyin, so setPinyin must run before the
			// getAlpha call on the next line.
			c.setPinyin(cursor.getString(3));
			c.name_pinyin_first = StringUtil.getAlpha(c.pinyin);
			c.openLev = cursor.getInt(4);
			contacts.add(c);
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Deletes the group row and then its member rows as two separate statements, not inside a
	 * transaction like saveGroup.
	 */
	public void deleteGroup(long groupId) {
		String sql = "delete from NET_GROUP where GROUPID = " + groupId
				+ " and currentContactId = " + MainApplication.contactId;
		db.execSQL(sql);
		sql = "delete from NET_GROUP_MEMBER where GROUPID = " + groupId
				+ " and currentContactId = " + MainApplication.contactId;
		db.execSQL(sql);
	}

	public void renameGroup(String name, long groupId) {
		String sql = "update NET_GROUP set GROUPNAME = ? where GROUPID = "
				+ groupId + " and currentContactId = "
				+ MainApplication.contactId;
		db.execSQL(sql, new Object[] { name });
	}

	/**
	 * Arrays.toString(new int[]{4, 7}) gives "[4, 7]", trimmed to "4, 7". There is no GROUPID
	 * condition, so these members are removed from every group of the current contact.
	 */
	public void deleteMembers(int[] ids) {
		String idsStr = Arrays.toString(ids);
		idsStr = idsStr.substring(1, idsStr.length() - 1);
		String sql = "delete from NET_GROUP_MEMBER where currentContactId = "
				+ MainApplication.contactId + " and MEMBERID in (" + idsStr
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * @Description 保存分组（先删除原分组及其成员再重新写入）
	 * @param group
	 *            : 分组信息，含成员ID列表
	 * @return
	 */
	public boolean saveGroup(NetGroup group) {
		// endTransaction in the finally block commits only if setTransactionSuccessful was
		// reached; otherwise the deletes below are undone.
		try {
			this.db.beginTransaction();
			long groupId = group.groupId;
			// 先删除分组和分组成员
			String sql = "delete from NET_GROUP where GROUPID = " + groupId
					+ " and currentContactId = " + MainApplication.contactId;
			this.db.execSQL(sql);
			sql = "delete from NET_GROUP_MEMBER where GROUPID = " + groupId
					+ " and currentContactId = " + MainApplication.contactId;
			this.db.execSQL(sql);

			// Members are stored under group.groupId as passed in, not under an id returned by
			// insertGroup, so the caller must supply the final GROUPID.
			insertGroup(group);
			List<Integer> memberList = group.members;
			if (memberList != null && memberList.size() > 0) {
				for (int memberId : memberList) {
					insertMember(groupId, memberId);
				}
			}
			this.db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			// 发生数据库操作异常，返回失败
			Log.i("DB_INFO", e.getMessage());
			return false;
		} finally {
			this.db.endTransaction();
		}
	}

	/**
	 * Full sync: wipes every group and member row of the current contact, then writes the given
	 * list. An empty list leaves the contact with no groups; any exception restores the old rows
	 * and returns false.
	 */
	public boolean replaceAllGroups(java.util.List<NetGroup> netGroups) {
		try {
			this.db.beginTransaction();
			// 清空本地数据
			this.db.delete(groupTable, "currentContactId = "
					+ MainApplication.contactId, null);
			this.db.delete(memberTable, "currentContactId = "
					+ MainApplication.contactId, null);

			// 向本地添加当前在线数据
			java.util.Iterator<NetGroup> it = netGroups.iterator();
			while (it.hasNext()) {
				NetGroup group = it.next();
				insertGroup(group);

				// 保存分组对应的成员内容
				long groupId = group.groupId;
				java.util.List<Integer> idList = group.members;
				if (idList != null && idList.size() > 0) {
					java.util.Iterator<Integer> it1 = idList.iterator();
					while (it1.hasNext()) {
						insertMember(groupId, it1.next());
					}
				}
			}
			this.db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			// 发生数据库操作异常，返回失败
			Log.i("DB_INFO", e.getMessage());
			return false;
		} finally {
			this.db.endTransaction();
		}
	}

	/**
	 * @Description 存储分组
	 * @param group
	 * @return
	 */
	public long insertGroup(NetGroup group) {
		// The count value is copied from the object as given; it is not computed from the member
		// rows.
		ContentValues cvGroup = new ContentValues();
		cvGroup.put("GROUPID", group.groupId);
		cvGroup.put("GROUPNAME", group.groupName);
		cvGroup.put("MANAGERID", group.managerId);
		cvGroup.put("CREATETIME", group.createTime);
		cvGroup.put("COUNT", group.count);
		cvGroup.put("currentContactId", MainApplication.contactId);
		return db.insert(groupTable, null, cvGroup);
	}

	/**
	 * 
	 * @Title: getMemberIds
	 * @Description: 通过组ID查找组成员（用户ID），保存在ArrayList<Long>中
	 * @param groupId
	 * @return ArrayList<Long>
	 */
	public ArrayList<Long> getMemberIds(long groupId) {
		// Returns the member ids in the order the query yields them, or an empty list for an
		// unknown group.
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append("MEMBERID").append(" from ")
				.append(memberTable).append(" where ").append("GROUPID")
				.append(" = ? and currentContactId = ?");
		Cursor cursor = db.rawQuery(sb.toString(), new String[] {
				String.valueOf(groupId),
				String.valueOf(MainApplication.contactId) });
		ArrayList<Long> mermbers = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			mermbers.add(cursor.getLong(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		return mermbers;
	}

	public boolean hasMember(long groupId, long memberId) {
		boolean hasmember = false;
		StringBuilder sb = new StringBuilder();
		sb.append("select _id from ").append(memberTable).append(" where ")
				.append("GROUPID").append(" = ? and ").append("MEMBERID")
				.append(" = ? and currentContactId = ?");
		Cursor cursor = db.rawQuery(sb.toString(), new String[] {
				String.valueOf(groupId), String.valueOf(memberId),
				String.valueOf(MainApplication.contactId) });
		if (cursor.getCount() > 0) {
			hasmember = true;
		}
		cursor.close();
		return hasmember;
	}

	/**
	 * 
	 * @Title: getGroupName
	 * @Description: 通过组ID找到对应组名，如果不存在返回null
	 * @param groupId
	 * @return String
	 */
	public String getGroupName(long groupId) {
		String name = null;
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append("GROUPNAME").append(" from ")
				.append(groupTable).append(" where ").append("GROUPID")
				.append(" = ? and currentContactId = ?");
		Cursor cursor = db.rawQuery(sb.toString(), new String[] {
				String.valueOf(groupId),
				String.valueOf(MainApplication.contactId) });
		// The loop runs at most once: it returns the first matching name, or null after the loop
		// when no row matched.
		while (cursor.moveToNext()) {
			name = cursor.getString(0);
			cursor.close();
			return name;
		}
		cursor.close();
		return name;
	}

	public boolean groupExists(long groupId) {
		String sql = "select GROUPNAME from NET_GROUP where GROUPID = ? and currentContactId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] {
				String.valueOf(groupId),
				String.valueOf(MainApplication.contactId) });
		boolean ret = cursor.getCount() > 0;
		cursor.close();
		return ret;
	}

	/**
	 * Returns null when no row matches; if more than one matched, the last row read fills the
	 * result.
	 */
	public NetGroup getGroup(long groupId) {
		NetGroup group = null;
		Cursor cursor = db.query(groupTable, null,
				"GROUPID = ? and currentContactId = ?",
				new String[] { String.valueOf(groupId),
						String.valueOf(MainApplication.contactId) }, null,
				null, null);
		while (cursor.moveToNext()) {
			group = new NetGroup();
			group.groupId = cursor.getLong(cursor.getColumnIndex("GROUPID"));
			group.groupName = cursor
					.getString(cursor.getColumnIndex("GROUPNAME"));
			group.managerId = cursor
					.getInt(cursor.getColumnIndex("MANAGERID"));
			group.createTime = cursor.getString(cursor
					.getColumnIndex("CREATETIME"));
			group.count = cursor.getInt(cursor.getColumnIndex("COUNT"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return group;
	}
}
