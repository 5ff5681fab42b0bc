/*
 * Reads and writes department rows in T_Department, scoped to the signed-in user by stamping and
 * filtering on currentContactId taken from MainApplication.contactId. Every read goes through
 * query, which puts the user id first in the bind arguments and orders by sort_key then _id.
 * saveDepts and syncDepts each run their writes in one transaction. On top of this sit tree views:
 * children grouped by parent, parent lookup, direct children, and a recursive depth-first walk
 * that collects a department and everything below it.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.SyncDept;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：组织部门表 T_Department 的读写（按当前用户 currentContactId 区分）
 */
public class DeptDao {
	/**
	 * The order here fixes the cursor indices used in query: _id 0, deptName 1, through sort_key
	 * 7.
	 */
	private static final String COLUMNS = "_id,deptName,parentId,version,sync,size,deptAllName,sort_key";
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DeptDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	private String user() {
		// Read on every call, so a change of the global contact id takes effect for later calls
		// without rebuilding the DAO.
		return String.valueOf(MainApplication.contactId);
	}

	private ContentValues toValues(Department dept) {
		ContentValues values = new ContentValues();
		values.put("_id", dept.get_id());
		values.put("deptName", dept.getDeptName());
		values.put("parentId", dept.getParentId());
		values.put("version", dept.getVersion());
		values.put("sync", dept.getSync());
		values.put("size", dept.getSize());
		values.put("deptAllName", dept.getDeptAllName());
		values.put("sort_key", dept.getSortKey());
		// Stamps the owning user on each saved row; this is what the currentContactId filters in
		// every query match.
		values.put("currentContactId", MainApplication.contactId);
		return values;
	}

	/**
	 * The where fragment is appended after "currentContactId = ? and", so its own ? placeholders
	 * take args in order after the user id; for example query("_id = ?", "5") binds [user, "5"],
	 * and "1 = 1" selects all of the user's departments.
	 */
	private List<Department> query(String where, String... args) {
		Cursor cursor = db.rawQuery("select " + COLUMNS + " from T_Department where currentContactId = ? and "
				+ where + " order by sort_key, _id", join(user(), args));
		List<Department> list = new ArrayList<Department>();
		while (cursor.moveToNext()) {
			Department dept = new Department(cursor.getLong(0), cursor.getString(1));
			dept.setParentId(cursor.getLong(2));
			dept.setVersion(cursor.getString(3));
			dept.setSync(cursor.getInt(4));
			dept.setSize(cursor.getLong(5));
			dept.setDeptAllName(cursor.getString(6));
			dept.setSortKey(cursor.getLong(7));
			list.add(dept);
		}
		cursor.close();
		return list;
	}

	/**
	 * Prepends one value to an array; for example first "7" and rest ["5"] give ["7", "5"], and an
	 * empty rest gives just ["7"].
	 */
	private static String[] join(String first, String[] rest) {
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	/**
	 * 全量保存部门；replaceAll 为 true 时先清空当前用户的部门
	 */
	public void saveDepts(List<Department> depts, boolean replaceAll) {
		// If anything inside throws, endTransaction runs without setTransactionSuccessful and
		// rolls back, so the delete of the old rows is undone along with the partial inserts.
		db.beginTransaction();
		try {
			if (replaceAll) {
				// Clears only the current user's departments; rows stored under other contacts
				// stay.
				db.delete("T_Department", "currentContactId = ?", new String[] { user() });
			}
			for (Department dept : depts) {
				db.insert("T_Department", null, toValues(dept));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 增量同步：删除、新增、修改在一个事务中完成
	 */
	public void syncDepts(SyncDept syncDept) {
		db.beginTransaction();
		try {
			// Steps run in order delete, add, update, so an id listed both for deletion and in
			// addList ends up present.
			if (syncDept.getIds() != null) {
				deleteDepts(syncDept.getIds());
			}
			if (syncDept.getAddList() != null) {
				for (Department dept : syncDept.getAddList()) {
					db.insert("T_Department", null, toValues(dept));
				}
			}
			if (syncDept.getUpdateList() != null) {
				for (Department dept : syncDept.getUpdateList()) {
					// toValues also rewrites _id and currentContactId, but with the same values
					// the where clause matched, so the key does not change.
					db.update("T_Department", toValues(dept), "_id = ? and currentContactId = ?",
							new String[] { String.valueOf(dept.get_id()), user() });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Ids arrive as strings and each is deleted separately; there is no transaction of its own, so
	 * it is atomic only when called from syncDepts.
	 */
	public void deleteDepts(List<String> deptIds) {
		for (String id : deptIds) {
			db.delete("T_Department", "_id = ? and currentContactId = ?", new String[] { id, user() });
		}
	}

	public Set<Long> getDeptIds() {
		Set<Long> ids = new HashSet<Long>();
		// Loads full rows only to collect ids; the set drops duplicates.
		for (Department dept : query("1 = 1")) {
			ids.add(dept.get_id());
		}
		return ids;
	}

	/**
	 * @return [0] 按父部门 id 分组的子部门 Map&lt;Long, List&lt;Department&gt;&gt;，[1] 全部部门 Map&lt;Long, Department&gt;
	 */
	public Object[] queryDeptMaps() {
		// For example, departments 2 and 3 both under parent 1 give deptMap {1: [2, 3]} in sort
		// order and allDeptMap {2: dept2, 3: dept3}; callers must cast the two array entries back.
		Map<Long, List<Department>> deptMap = new HashMap<Long, List<Department>>();
		Map<Long, Department> allDeptMap = new HashMap<Long, Department>();
		for (Department dept : query("1 = 1")) {
			// Unlike getChildDepts, a department whose parentId equals its own _id lands in its
			// own child list here.
			List<Department> children = deptMap.get(dept.getParentId());
			if (children == null) {
				children = new ArrayList<Department>();
				deptMap.put(dept.getParentId(), children);
			}
			children.add(dept);
			allDeptMap.put(dept.get_id(), dept);
		}
		return new Object[] { deptMap, allDeptMap };
	}

	public Department getDeptById(long deptId) {
		List<Department> list = query("_id = ?", String.valueOf(deptId));
		// If several rows match, the first in sort_key, _id order is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	public String getDeptName(long deptId) {
		Department dept = getDeptById(deptId);
		return dept == null ? null : dept.getDeptName();
	}

	/**
	 * 父部门 id；找不到该部门时按顶级（1）处理
	 */
	public long getParentId(long deptId) {
		Department dept = getDeptById(deptId);
		return dept == null ? 1 : dept.getParentId();
	}

	/**
	 * 直接下级部门，按排序值排列（“未分配”部门 -1 的父部门是它自己，不算作自己的下级）
	 */
	public List<Department> getChildDepts(long parentId) {
		// The _id <> parentId test keeps a self-parented department, such as the "unassigned" one,
		// out of its own children, which also stops collectDeptIds from recursing into it forever.
		return query("parentId = ? and _id <> parentId", String.valueOf(parentId));
	}

	public List<Long> getChildDeptIds(long deptId) {
		List<Long> ids = new ArrayList<Long>();
		for (Department dept : getChildDepts(deptId)) {
			ids.add(dept.get_id());
		}
		return ids;
	}

	/**
	 * 把该部门及其全部下级部门的 id 加入 deptIds（深度优先）；第三个参数不读取
	 */
	public void collectDeptIds(long deptId, List<Long> deptIds, ArrayList<Long> childIds) {
		// The parent is added before its children, in sort order; for example, if 2 has children 3
		// and 4 and 3 has child 5, the result is [2, 3, 5, 4].
		deptIds.add(deptId);
		for (Long childId : getChildDeptIds(deptId)) {
			collectDeptIds(childId, deptIds, childIds);
		}
	}
}
