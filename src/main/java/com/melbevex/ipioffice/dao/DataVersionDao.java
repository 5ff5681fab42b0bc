/*
 * Keeps one T_ENT_LOGIN row per enterprise login, identified by enterprise id plus phone, holding
 * the account details and four data version numbers. exists, insert and update all match on entId
 * and phone, so callers pick insert or update by checking exists first, and toValues gives both
 * the same full column set. The version setters match on entId plus the global
 * MainApplication.contactId instead, so they only reach the row whose currentContactId belongs to
 * the signed-in user. Rows are read back by login status and deleted by contact id.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.EntLoginInfo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：企业登录记录及各类数据版本号（T_ENT_LOGIN）。一行对应一个企业账号，currentContactId 为该账号的联系人 id，
 * 以企业 id 加手机号识别
 */
public class DataVersionDao {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public DataVersionDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		// The helper is a shared instance, and the writable handle is opened once here and reused
		// by every method of this DAO.
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	/**
	 * Maps every stored field, including the password and all four version numbers, so update
	 * overwrites the whole row rather than only changed columns; the model's contactId goes into
	 * column currentContactId.
	 */
	private ContentValues toValues(EntLoginInfo info) {
		ContentValues values = new ContentValues();
		values.put("entId", info.getEntId());
		values.put("phone", info.getPhone());
		values.put("userName", info.getUserName());
		values.put("entName", info.getEntName());
		values.put("shortEntName", info.getShortEntName());
		values.put("currentContactId", info.getContactId());
		values.put("passWord", info.getPassWord());
		values.put("loginStatus", info.getLoginStatus());
		values.put("userId", info.getUserId());
		values.put("entDeptDataVer", info.getEntDeptDataVer());
		values.put("entContactDataVer", info.getEntContactDataVer());
		values.put("perGroupDataVer", info.getPerGroupDataVer());
		values.put("perContactDataVer", info.getPerContactDataVer());
		return values;
	}

	public boolean exists(long entId, String phone) {
		// Only the row count is needed, so the query selects a constant; the cursor is closed
		// before returning.
		Cursor cursor = db.rawQuery("select 1 from T_ENT_LOGIN where entId = ? and phone = ?",
				new String[] { String.valueOf(entId), phone });
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	public void insert(EntLoginInfo info) {
		// Adds a row without looking for an existing one; calling exists first is what keeps one
		// row per entId and phone.
		db.insert("T_ENT_LOGIN", null, toValues(info));
	}

	public void update(EntLoginInfo info) {
		// Matches the same entId and phone key as exists, so it changes nothing when no such row
		// is stored.
		db.update("T_ENT_LOGIN", toValues(info), "entId = ? and phone = ?",
				new String[] { String.valueOf(info.getEntId()), info.getPhone() });
	}

	/** 指定登录状态的全部账号（不区分当前用户） */
	public List<EntLoginInfo> queryLoginInfos(int loginStatus) {
		// The select list order fixes the column indices read below (entId at 0, perContactDataVer
		// at 12); reordering it means shifting every getter.
		Cursor cursor = db.rawQuery("select entId,phone,userName,entName,shortEntName,currentContactId,passWord,loginStatus,"
				+ "userId,entDeptDataVer,entContactDataVer,perGroupDataVer,perContactDataVer from T_ENT_LOGIN where loginStatus = ?",
				new String[] { String.valueOf(loginStatus) });
		List<EntLoginInfo> list = new ArrayList<EntLoginInfo>();
		while (cursor.moveToNext()) {
			EntLoginInfo info = new EntLoginInfo();
			info.setEntId(cursor.getLong(0));
			info.setPhone(cursor.getString(1));
			info.setUserName(cursor.getString(2));
			info.setEntName(cursor.getString(3));
			info.setShortEntName(cursor.getString(4));
			info.setContactId(cursor.getLong(5));
			info.setPassWord(cursor.getString(6));
			info.setLoginStatus(cursor.getInt(7));
			info.setUserId(cursor.getLong(8));
			info.setEntDeptDataVer(cursor.getLong(9));
			info.setEntContactDataVer(cursor.getLong(10));
			info.setPerGroupDataVer(cursor.getLong(11));
			info.setPerContactDataVer(cursor.getLong(12));
			list.add(info);
		}
		cursor.close();
		return list;
	}

	public void deleteLoginInfo(long contactId) {
		// Matches on currentContactId only, so every enterprise row stored under that contact is
		// removed together.
		db.delete("T_ENT_LOGIN", "currentContactId = ?", new String[] { String.valueOf(contactId) });
	}

	/**
	 * Writes one version column on the row for this enterprise and the current
	 * MainApplication.contactId; if no row matches, the update changes nothing and reports no
	 * error.
	 */
	private void saveVersion(String column, long entId, long version) {
		ContentValues values = new ContentValues();
		values.put(column, version);
		db.update("T_ENT_LOGIN", values, "entId = ? and currentContactId = ?",
				new String[] { String.valueOf(entId), String.valueOf(MainApplication.contactId) });
	}

	public void saveDeptVersion(long entId, long version) {
		saveVersion("entDeptDataVer", entId, version);
	}

	public void saveContactVersion(long entId, long version) {
		saveVersion("entContactDataVer", entId, version);
	}

	/** 个人联系人数据版本号 */
	public void updateDataVersion(long entId, long version) {
		// Despite the method name, this writes the personal contact version; perGroupDataVer is
		// written only through toValues in this class.
		saveVersion("perContactDataVer", entId, version);
	}
}
