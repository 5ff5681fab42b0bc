/*
 * Keeps a call-frequency list in frequenter_contacts, keyed by pid, ptype and the signed-in user.
 * Callers check containsContact and then either bump an existing row with updateContact or add one
 * with insertContact starting at count 1. getAll reads rows most-used first and resolves each pid
 * into a full contact through ContactDao, leaving out pids it cannot find.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.GrpContact;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：常用联系人（frequenter_contacts），记录拨打过的组织联系人及次数
 */
public class GroupContactDao {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private ContactDao contactDao;

	public GroupContactDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
		contactDao = new ContactDao(context);
	}

	private String[] where(long pid, int ptype) {
		// The order matches the pid, ptype, currentContactId placeholders used by both
		// containsContact and updateContact.
		return new String[] { String.valueOf(pid), String.valueOf(ptype), String.valueOf(MainApplication.contactId) };
	}

	public boolean containsContact(long pid, int ptype) {
		Cursor cursor = db.rawQuery("select 1 from frequenter_contacts where pid = ? and ptype = ? and currentContactId = ?",
				where(pid, ptype));
		boolean contains = cursor.getCount() > 0;
		cursor.close();
		return contains;
	}

	/** 次数加一并记下本次时间 */
	public void updateContact(long pid, int ptype) {
		// count is incremented in SQL so no read is needed; lastTime is milliseconds since the
		// epoch and breaks ties in getAll.
		db.execSQL("update frequenter_contacts set count = count + 1, lastTime = ? where pid = ? and ptype = ? and currentContactId = ?",
				new Object[] { System.currentTimeMillis(), pid, ptype, MainApplication.contactId });
	}

	public void insertContact(long pid, int ptype, int entType) {
		ContentValues values = new ContentValues();
		values.put("pid", pid);
		values.put("ptype", ptype);
		values.put("count", 1);
		values.put("entType", entType);
		values.put("lastTime", System.currentTimeMillis());
		values.put("currentContactId", MainApplication.contactId);
		// Adds a row without checking containsContact; callers decide between this and
		// updateContact.
		db.insert("frequenter_contacts", null, values);
	}

	/** 常用联系人，次数多的、最近联系的在前；已不在通讯录中的不列出 */
	public List<GrpContact> getAll() {
		Cursor cursor = db.rawQuery("select pid, entType from frequenter_contacts where currentContactId = ? order by count desc, lastTime desc",
				new String[] { String.valueOf(MainApplication.contactId) });
		List<GrpContact> list = new ArrayList<GrpContact>();
		while (cursor.moveToNext()) {
			// Looks up by pid alone, one query per row; ptype is not consulted here.
			GrpContact contact = contactDao.getContactById(cursor.getLong(0));
			if (contact != null) {
				// The entType stored in this table replaces whatever the contact lookup returned.
				contact.setEntType(cursor.getInt(1));
				list.add(contact);
			}
		}
		cursor.close();
		return list;
	}
}
