/*
 * Stores pushed business messages in SYSTEM_MSG of the shared SQLCipher database. Every insert is
 * tagged, and every query and delete is filtered, with the static MainApplication.contactId.
 * OWN_CONVERSATION_TYPES splits business types: querySystemMsgs and getByType read a single type,
 * while queryOtherMsgs and deleteAll act on every type outside the list. Results are ordered by
 * row id, newest insert first.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.SystemMsg;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 功能：系统消息、通知公告、待办等推送消息（SYSTEM_MSG），按业务类型 BUSTYPE 区分
 */
public class SystemMsgDao {
	/** 这些业务类型各有自己的会话（公告、待办、邮件、工作圈、新闻、日程、活动、投票），其余属于“系统消息” */
	private static final String OWN_CONVERSATION_TYPES = "(1,2,3,5,7,8,9,10,11)";
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public SystemMsgDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("YOUR_DB_KEY");
	}

	public void insert(SystemMsg msg) {
		ContentValues values = new ContentValues();
		values.put("MSGTYPE", msg.msgType);
		values.put("MSGCONTENT", msg.msgContent);
		values.put("GROUPID", msg.groupId);
		values.put("MSGTIME", msg.msgTime);
		values.put("NOTICEID", msg.noticeId);
		values.put("TITLE", msg.title);
		values.put("ISSUER", msg.issuer);
		values.put("URL", msg.url);
		values.put("IMAGEURL", msg.imageUrl);
		values.put("BUSTYPE", msg.busType);
		values.put("SOURCE", msg.source);
		values.put("OPENTYPE", msg.openType);
		values.put("impFlag", msg.impFlag);
		values.put("REVEIVERTIME", msg.receiverTime);
		// Written from the static value at insert time; reads only return rows whose value matches
		// it at query time.
		values.put("currentContactId", MainApplication.contactId);
		db.insert("SYSTEM_MSG", null, values);
	}

	public void insertAll(List<SystemMsg> list) {
		// All rows commit together or not at all. db.insert reports failure by returning -1 rather
		// than throwing, so one failed row does not abort the batch.
		db.beginTransaction();
		try {
			for (SystemMsg msg : list) {
				insert(msg);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private List<SystemMsg> query(String where, String... args) {
		// The current contact id is prepended to fill the leading "currentContactId = ?"
		// placeholder, and where's own placeholders take the rest: query("BUSTYPE = ?", "3") binds
		// {contactId, "3"}.
		String[] all = new String[args.length + 1];
		all[0] = String.valueOf(MainApplication.contactId);
		System.arraycopy(args, 0, all, 1, args.length);
		// Ordered by _id, meaning insert order, not by MSGTIME. Column indexes below follow the
		// select list.
		Cursor cursor = db.rawQuery("select MSGTYPE,MSGCONTENT,GROUPID,MSGTIME,NOTICEID,TITLE,ISSUER,URL,IMAGEURL,BUSTYPE,SOURCE,"
				+ "OPENTYPE,impFlag,REVEIVERTIME from SYSTEM_MSG where currentContactId = ? and " + where + " order by _id desc", all);
		List<SystemMsg> list = new ArrayList<SystemMsg>();
		while (cursor.moveToNext()) {
			SystemMsg msg = new SystemMsg();
			msg.msgType = cursor.getInt(0);
			msg.msgContent = cursor.getString(1);
			msg.groupId = cursor.getLong(2);
			msg.msgTime = cursor.getString(3);
			msg.noticeId = cursor.getLong(4);
			msg.title = cursor.getString(5);
			msg.issuer = cursor.getString(6);
			msg.url = cursor.getString(7);
			msg.imageUrl = cursor.getString(8);
			msg.busType = cursor.getInt(9);
			msg.source = cursor.getInt(10);
			msg.openType = cursor.getInt(11);
			msg.impFlag = cursor.getInt(12);
			msg.receiverTime = cursor.getLong(13);
			list.add(msg);
		}
		cursor.close();
		return list;
	}

	/** 某业务类型的全部消息，新的在前 */
	public List<SystemMsg> querySystemMsgs(int busType) {
		return query("BUSTYPE = ?", String.valueOf(busType));
	}

	/** “系统消息”会话的全部消息（不属于其他会话的业务类型），新的在前 */
	public List<SystemMsg> queryOtherMsgs() {
		// The type list is inlined into the SQL, so no extra arguments are bound.
		return query("BUSTYPE not in " + OWN_CONVERSATION_TYPES);
	}

	/** 某业务类型最新的一条，没有时为 null */
	public SystemMsg getByType(int busType) {
		List<SystemMsg> list = querySystemMsgs(busType);
		// The first element of the list is the most recently inserted message of that type.
		return list.isEmpty() ? null : list.get(0);
	}

	/** 删除“系统消息”会话的全部消息 */
	public void deleteAll() {
		// Uses the same filter as queryOtherMsgs, so it removes exactly what that method returns
		// for the current user.
		db.delete("SYSTEM_MSG", "currentContactId = ? and BUSTYPE not in " + OWN_CONVERSATION_TYPES,
				new String[] { String.valueOf(MainApplication.contactId) });
	}
}
