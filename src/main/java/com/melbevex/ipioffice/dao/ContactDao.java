/*
 * Reads and writes organization contacts in a SQLCipher database, scoped to the current user
 * through currentContactId. Most reads go through query, which joins each contact row with its
 * department name and extension numbers and maps columns by fixed position into GrpContact. args
 * puts the user id first, so every condition follows the user filter in FROM. Inserts compute
 * pinyin initials, full pinyin and their keypad digit strings. The full and incremental syncs each
 * run in one transaction, and queryContactCache builds the lists used for search.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.model.GrpContactExt;
import com.melbevex.ipioffice.model.MsgReadStatus;
import com.melbevex.ipioffice.model.SyncContact;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.contact.DeletedEntContact;
import com.melbevex.txl.protocol.message.contact.EntContactBase332;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：组织通讯录联系人（T_GroupContacts、T_GroupContacts_Ext）的读写。同一联系人可属于多个部门，
 * 每个部门一行；部门名取自 T_Department
 */
public class ContactDao {
	/** 企联通讯录（合作单位）的根部门 */
	private static final long COLLABORATE_DEPT_ID = 10000L;
	/**
	 * FROM ends with "where g.currentContactId = ? and ", so the first parameter is the user id
	 * and every where passed to query must add a condition; "1 = 1" means no filter. The left
	 * joins keep contacts that have no department or extension row.
	 */
	private static final String FROM = " from T_GroupContacts g"
			+ " left join T_Department d on d._id = g.dept_id and d.currentContactId = g.currentContactId"
			+ " left join T_GroupContacts_Ext e on e.contact_id = g._id and e.dept_id = g.dept_id and e.currentContactId = g.currentContactId"
			+ " where g.currentContactId = ? and ";
	/**
	 * query reads these columns by index 0 to 22, and g.photo is appended as 23 when asked for, so
	 * adding a column shifts those indexes. Index 16 is a 0/1 flag from "photo is not null", which
	 * tells list queries whether a photo exists without loading it.
	 */
	private static final String COLUMNS = "select g._id,g.dept_id,g.name,g.phone,g.email,g.position,g.firstNamePy,"
			+ "g.firstNameToNumber,g.fullNamePy,g.fullNameToNumber,g.sync_status,g.sync_photo,g.sort_key,g.viewLev,"
			+ "g.openLev,g.openAccount,g.photo is not null,d.deptName,e.contact_id,e.mobile,e.shortnum,e.officePhone,e.homePhone";
	/**
	 * Removes spaces, dashes and +86 inside SQL. findContactByNumber removes the same from the
	 * input, so "+86 10-1234" and "101234" compare equal.
	 */
	private static final String NORMALIZE = "replace(replace(replace(%s, ' ', ''), '-', ''), '+86', '')";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public ContactDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	/**
	 * Read on every call, so queries follow MainApplication.contactId after an account switch.
	 */
	private static String user() {
		return String.valueOf(MainApplication.contactId);
	}

	/**
	 * Example: args("5") gives {user, "5"}, matching the user placeholder that starts every query
	 * here.
	 */
	private static String[] args(String... args) {
		String[] all = new String[args.length + 1];
		all[0] = user();
		System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	/**
	 * 查询联系人；withPhoto 为 true 时同时读出头像 BLOB
	 */
	private List<GrpContact> query(boolean withPhoto, String where, String... whereArgs) {
		String sql = COLUMNS + (withPhoto ? ",g.photo" : "") + FROM + where;
		Cursor cursor = db.rawQuery(sql, args(whereArgs));
		List<GrpContact> list = new ArrayList<GrpContact>();
		while (cursor.moveToNext()) {
			GrpContact c = new GrpContact();
			c.set_id(cursor.getLong(0));
			c.setDept_id(cursor.getLong(1));
			c.setName(cursor.getString(2));
			c.setPhone(cursor.getString(3));
			c.setEmail(cursor.getString(4));
			c.setPosition(cursor.getString(5));
			c.firstNamePy = cursor.getString(6);
			c.firstNameToNumber = cursor.getString(7);
			c.fullNamePy = cursor.getString(8);
			c.fullNameToNumber = cursor.getString(9);
			c.setSync_status(cursor.getInt(10));
			c.setSync_photo(cursor.getInt(11));
			c.setSortKey(cursor.getInt(12));
			c.setViewLev(cursor.getInt(13));
			c.setOpenLev(cursor.getInt(14));
			c.setOpenAccount(cursor.getInt(15));
			c.setPhotoFlag(cursor.getInt(16));
			c.setDeptName(cursor.getString(17));
			// Column 18 is the extension's contact_id. Null means the left join found no extension
			// row.
			if (!cursor.isNull(18)) {
				GrpContactExt ext = new GrpContactExt();
				ext.setContact_id(c.get_id());
				ext.setDept_id(c.getDept_id());
				ext.setMobille(cursor.getString(19));
				ext.setShortNum(cursor.getString(20));
				ext.setOfficePhone(cursor.getString(21));
				ext.setHomePhone(cursor.getString(22));
				c.setContactExt(ext);
			} else {
				c.setContactExt(new GrpContactExt()); // 扩展信息未加载时为空的扩展信息
			}
			if (withPhoto) {
				c.setPhoto(cursor.getBlob(23));
			}
			// Every object returned by query is marked as an organization contact.
			c.setGrpContact(true);
			list.add(c);
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns null when there are no rows. For a contact in several departments it returns the
	 * first row in query order.
	 */
	private GrpContact first(List<GrpContact> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** 拼音对应的九宫格数字串，用于按键检索 */
	private static String toNumber(String pinyin) {
		// A null pinyin stays null.
		if (pinyin == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each letter is replaced by its keypad digit from the lookup string, and other characters
		// are kept. Example: "zhang" gives "94264".
		for (char ch : pinyin.toLowerCase().toCharArray()) {
			int i = "abcdefghijklmnopqrstuvwxyz".indexOf(ch);
			sb.append(i < 0 ? ch : "22233344455566677778889999".charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Null name, phone and position become empty strings before storing and before the pinyin is
	 * derived; email is stored as given. sync_status and sync_photo are left out, so updates keep
	 * their current values.
	 */
	private ContentValues toValues(long id, long deptId, String name, String phone, String email,
			String position, int sortKey, int viewLev, int openLev, int openAccount) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("dept_id", deptId);
		values.put("name", nonNull(name));
		values.put("phone", nonNull(phone));
		values.put("email", email);
		values.put("position", nonNull(position));
		String firstPy = StringUtil.toPinyinInitials(nonNull(name));
		String fullPy = StringUtil.toFullPinyin(nonNull(name));
		values.put("firstNamePy", firstPy);
		values.put("firstNameToNumber", toNumber(firstPy));
		values.put("fullNamePy", fullPy);
		values.put("fullNameToNumber", toNumber(fullPy));
		values.put("sort_key", sortKey);
		values.put("viewLev", viewLev);
		values.put("openLev", openLev);
		values.put("openAccount", openAccount);
		values.put("currentContactId", MainApplication.contactId);
		return values;
	}

	private ContentValues toValues(GrpContact c) {
		return toValues(c.get_id(), c.getDept_id(), c.getName(), c.getPhone(), c.getEmail(), c.getPosition(),
				c.getSortKey(), c.getViewLev(), c.getOpenLev(), c.getOpenAccount());
	}

	private ContentValues toValues(GrpContactExt ext) {
		ContentValues values = new ContentValues();
		values.put("contact_id", ext.getContact_id());
		values.put("dept_id", ext.getDept_id());
		values.put("mobile", ext.getMobile());
		values.put("shortnum", ext.getShortNum());
		values.put("officePhone", ext.getOfficePhone());
		values.put("homePhone", ext.getHomePhone());
		values.put("currentContactId", MainApplication.contactId);
		return values;
	}

	/**
	 * New rows start with sync_status and sync_photo at 0.
	 */
	private void insert(ContentValues values) {
		values.put("sync_status", 0);
		values.put("sync_photo", 0);
		db.insert("T_GroupContacts", null, values);
	}

	public int countContact(long contactId) {
		return count("T_GroupContacts", "_id", contactId);
	}

	public int countContactExt(long contactId) {
		return count("T_GroupContacts_Ext", "contact_id", contactId);
	}

	/**
	 * Counts rows, not contacts: one contact in three departments gives 3.
	 */
	private int count(String table, String column, long contactId) {
		Cursor cursor = db.rawQuery("select count(*) from " + table + " where currentContactId = ? and " + column
				+ " = ?", args(String.valueOf(contactId)));
		// count(*) returns one row, so moveToFirst succeeds even when the count is 0.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 全量同步：当前用户的联系人全部替换为服务端下发的列表
	 */
	public void saveContacts(List<EntContactBase332> contacts) {
		// The delete and the inserts share one transaction, so a failure keeps the old list.
		// T_GroupContacts_Ext is not cleared here.
		db.beginTransaction();
		try {
			db.delete("T_GroupContacts", "currentContactId = ?", new String[] { user() });
			for (EntContactBase332 c : contacts) {
				insert(toValues(c.getContactId(), c.getDeptId(), c.getName(), c.getPhone(), c.getEmail(),
						c.getPosition(), c.getSort(), c.getViewLev(), c.getOpenLev(), c.getOpenAccount()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 增量同步：删除、新增、修改联系人及其扩展号码，在一个事务中完成
	 */
	public void syncContacts(SyncContact sync) {
		db.beginTransaction();
		try {
			// Steps run in a fixed order: deletions, additions, updates, then extension adds and
			// extension updates. A null list skips its step.
			if (sync.getDeleteList() != null) {
				deleteContacts(sync.getDeleteList());
			}
			if (sync.getAddList() != null) {
				for (GrpContact c : sync.getAddList()) {
					insert(toValues(c));
				}
			}
			if (sync.getUpdateList() != null) {
				for (GrpContact c : sync.getUpdateList()) {
					// 头像与同步状态保持不变；该部门下还没有这一行时新增
					int rows = db.update("T_GroupContacts", toValues(c), "_id = ? and dept_id = ? and currentContactId = ?",
							new String[] { String.valueOf(c.get_id()), String.valueOf(c.getDept_id()), user() });
					if (rows == 0) {
						insert(toValues(c));
					}
				}
			}
			// 没有联系人 id 的扩展记录不保存
			if (sync.getAddExts() != null) {
				for (GrpContactExt ext : sync.getAddExts()) {
					// Entries with contact_id 0 are skipped.
					if (ext.getContact_id() != 0) {
						db.insert("T_GroupContacts_Ext", null, toValues(ext));
					}
				}
			}
			if (sync.getUpdateExts() != null) {
				for (GrpContactExt ext : sync.getUpdateExts()) {
					if (ext.getContact_id() != 0) {
						// 该部门下还没有扩展记录时新增
						int rows = db.update("T_GroupContacts_Ext", toValues(ext), "contact_id = ? and dept_id = ? and currentContactId = ?",
								new String[] { String.valueOf(ext.getContact_id()), String.valueOf(ext.getDept_id()), user() });
						if (rows == 0) {
							db.insert("T_GroupContacts_Ext", null, toValues(ext));
						}
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteContacts(List<DeletedEntContact> list) {
		// Removes every department row and every extension row of each contact. Callers needing
		// the old data must call getDeletedContactMap before this. Outside syncContacts no
		// transaction wraps these deletes.
		for (DeletedEntContact c : list) {
			String[] whereArgs = new String[] { String.valueOf(c.getContactId()), user() };
			db.delete("T_GroupContacts", "_id = ? and currentContactId = ?", whereArgs);
			db.delete("T_GroupContacts_Ext", "contact_id = ? and currentContactId = ?", whereArgs);
		}
	}

	/**
	 * 即将删除的联系人（删除前调用），按联系人 id 索引
	 */
	public Map<Long, GrpContact> getDeletedContactMap(List<DeletedEntContact> list) {
		Map<Long, GrpContact> map = new HashMap<Long, GrpContact>();
		for (DeletedEntContact c : list) {
			// One department's record is kept for each id. Ids with no local row are left out of
			// the map.
			GrpContact contact = getContactById(c.getContactId());
			if (contact != null) {
				map.put(contact.get_id(), contact);
			}
		}
		return map;
	}

	/**
	 * 检索用缓存：[0] 本企业联系人，[1] 企联通讯录（部门 10000 及其下级）联系人，[2] 部门 id 到联系人列表，
	 * [3] 全部联系人，[4] 全部联系人 id。[0]、[1]、[3] 中每个联系人只出现一次
	 */
	public Object[] queryContactCache() {
		List<Long> collaborateDepts = new ArrayList<Long>();
		// Department 10000 and all its descendants are collected first, so each row can be sorted
		// into the right list by its department.
		collectDepts(COLLABORATE_DEPT_ID, collaborateDepts);
		Map<Long, GrpContact> users = new LinkedHashMap<Long, GrpContact>();
		Map<Long, GrpContact> collaborates = new LinkedHashMap<Long, GrpContact>();
		Map<Long, GrpContact> all = new LinkedHashMap<Long, GrpContact>();
		Map<Long, List<GrpContact>> deptContactMap = new HashMap<Long, List<GrpContact>>();
		// Rows arrive ordered by sort_key, then name. The LinkedHashMaps keep the first row seen
		// for each id, so a contact in several departments appears once, at its earliest position.
		for (GrpContact c : query(false, "1 = 1 order by g.sort_key, g.name")) {
			List<GrpContact> deptList = deptContactMap.get(c.getDept_id());
			if (deptList == null) {
				deptList = new ArrayList<GrpContact>();
				deptContactMap.put(c.getDept_id(), deptList);
			}
			deptList.add(c);
			// A contact with rows both in a collaborating department and elsewhere appears once in
			// [0] and once in [1].
			Map<Long, GrpContact> target = collaborateDepts.contains(c.getDept_id()) ? collaborates : users;
			if (!target.containsKey(c.get_id())) {
				target.put(c.get_id(), c);
			}
			if (!all.containsKey(c.get_id())) {
				all.put(c.get_id(), c);
			}
		}
		List<Integer> userIdList = new ArrayList<Integer>();
		for (Long id : all.keySet()) {
			// intValue keeps only the low 32 bits of each id.
			userIdList.add(id.intValue());
		}
		return new Object[] { new ArrayList<GrpContact>(users.values()), new ArrayList<GrpContact>(collaborates.values()),
				deptContactMap, new ArrayList<GrpContact>(all.values()), userIdList };
	}

	/** 按 T_Department 的父子关系收集部门及其全部下级 */
	private void collectDepts(long deptId, List<Long> out) {
		out.add(deptId);
		// "_id <> parentId" leaves out a department listed as its own parent, which would
		// otherwise recurse without end.
		Cursor cursor = db.rawQuery("select _id from T_Department where currentContactId = ? and parentId = ? and _id <> parentId",
				args(String.valueOf(deptId)));
		List<Long> children = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			children.add(cursor.getLong(0));
		}
		cursor.close();
		for (Long child : children) {
			collectDepts(child, out);
		}
	}

	/**
	 * 按联系人 id 查询（含头像与扩展号码）；属于多个部门时取其中一个部门的记录
	 */
	public GrpContact getContactById(long contactId) {
		return first(query(true, "g._id = ?", String.valueOf(contactId)));
	}

	public GrpContact getContact(long contactId, long deptId) {
		return first(query(true, "g._id = ? and g.dept_id = ?", String.valueOf(contactId), String.valueOf(deptId)));
	}

	/** 该联系人在每个所属部门的记录 */
	public List<GrpContact> findByContactId(long contactId) {
		return query(true, "g._id = ?", String.valueOf(contactId));
	}

	/**
	 * 按电话号码（含扩展号码）查找联系人，找不到返回 null
	 */
	public GrpContact findContactByNumber(String phone) {
		// phone must be non-null. The number is bound five times, once per column; a match in the
		// main phone or in any extension column counts.
		String number = phone.replace(" ", "").replace("-", "").replace("+86", "");
		String where = "(" + String.format(NORMALIZE, "g.phone") + " = ? or " + String.format(NORMALIZE, "e.mobile")
				+ " = ? or " + String.format(NORMALIZE, "e.shortnum") + " = ? or "
				+ String.format(NORMALIZE, "e.officePhone") + " = ? or " + String.format(NORMALIZE, "e.homePhone") + " = ?)";
		return first(query(true, where, number, number, number, number, number));
	}

	/** 号码对应的联系人 id，找不到返回 -1 */
	public long queryContactId(String phone) {
		GrpContact c = findContactByNumber(phone);
		return c == null ? -1 : c.get_id();
	}

	/** 联系人的电话及扩展号码（去重、去空） */
	public List<String> getPhones(long contactId, long deptId) {
		// The main phone comes first, then the extension numbers not already in the list. Example:
		// phone "8001" with extension numbers "8001" and "6001" gives ["8001", "6001"]. An empty
		// main phone is skipped.
		List<String> phones = new ArrayList<String>();
		GrpContact c = getContact(contactId, deptId);
		if (c != null) {
			if (StringUtil.isNotEmpty(c.getPhone())) {
				phones.add(c.getPhone());
			}
			if (c.getContactExt() != null) {
				for (String p : c.getContactExt().getPhones()) {
					if (!phones.contains(p)) {
						phones.add(p);
					}
				}
			}
		}
		return phones;
	}

	private String column(String column, long contactId) {
		// The column name is concatenated into the SQL, so only the fixed names used in this class
		// are passed. limit 1 takes one department row.
		Cursor cursor = db.rawQuery("select " + column + " from T_GroupContacts where currentContactId = ? and _id = ? limit 1",
				args(String.valueOf(contactId)));
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	public String getName(long contactId) {
		return column("name", contactId);
	}

	/** 多个联系人的姓名，以“、”连接 */
	public String getNames(int[] contactIds) {
		StringBuilder sb = new StringBuilder();
		for (int id : contactIds) {
			String name = getName(id);
			if (name != null) {
				// Unknown ids are skipped without a separator: ids for A, an unknown id and B give
				// "A、B".
				sb.append(sb.length() > 0 ? "、" : "").append(name);
			}
		}
		return sb.toString();
	}

	/**
	 * 逗号分隔的号码换成同样顺序的姓名，不是组织联系人的号码原样保留
	 */
	public String resolveNames(String phones) {
		StringBuilder sb = new StringBuilder();
		// Each entry is looked up on its own. Example: "1001,1002" with only 1002 known becomes
		// "1001," followed by that contact's name.
		for (String phone : phones.split(",")) {
			GrpContact c = findContactByNumber(phone);
			sb.append(sb.length() > 0 ? "," : "").append(c == null ? phone : c.getName());
		}
		return sb.toString();
	}

	public String getPhoneById(long contactId) {
		return column("phone", contactId);
	}

	public String getPosition(long contactId) {
		return column("position", contactId);
	}

	public int getViewLev(long contactId) {
		String lev = column("viewLev", contactId);
		// The value is read as text and parsed. A contact with no row gives 0.
		return lev == null ? 0 : Integer.parseInt(lev);
	}

	public Bitmap queryPhoto(long contactId) {
		// Any department row holding a photo will do.
		Cursor cursor = db.rawQuery("select photo from T_GroupContacts where currentContactId = ? and _id = ? and photo is not null limit 1",
				args(String.valueOf(contactId)));
		byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
		cursor.close();
		// decodeByteArray returns null for bytes it cannot decode.
		return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
	}

	/** 保存头像，并标记头像已同步 */
	public void updateHeadPic(long contactId, byte[] photo) {
		ContentValues values = new ContentValues();
		values.put("photo", photo);
		values.put("sync_photo", 1);
		// Updates every department row of the contact, so all rows carry the same photo.
		db.update("T_GroupContacts", values, "_id = ? and currentContactId = ?",
				new String[] { String.valueOf(contactId), user() });
	}

	/** 扩展信息的同步状态（kindFirst 表示已加载） */
	public void updateSyncStatus(long contactId, int status) {
		ContentValues values = new ContentValues();
		values.put("sync_status", status);
		// Applies to every department row of the contact.
		db.update("T_GroupContacts", values, "_id = ? and currentContactId = ?",
				new String[] { String.valueOf(contactId), user() });
	}

	/** 已读回执成员列表，每个联系人一项 */
	public List<MsgReadStatus> getMsgReadStatusList(ArrayList<Long> contactIds) {
		List<MsgReadStatus> list = new ArrayList<MsgReadStatus>();
		for (Long id : contactIds) {
			// Reads without the photo. Ids with no local row are left out, so the list can be
			// shorter than contactIds.
			GrpContact c = first(query(false, "g._id = ?", String.valueOf(id)));
			if (c != null) {
				MsgReadStatus status = new MsgReadStatus(id);
				status.contactName = c.getName();
				status.phoneNumber = c.getPhone();
				status.openLev = c.getOpenLev();
				list.add(status);
			}
		}
		return list;
	}
}
