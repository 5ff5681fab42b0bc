/*
 * Stores one account's message-reminder settings as a row of 18 integer flags in T_MSG_REMIND,
 * keyed by MainApplication.contactId. hasMsgRemind tells whether that row exists.
 * insertDefaultRemind creates it with every flag 0, and it does not check first, so each call adds
 * another row. setRemindField changes one flag by column name, and getMsgRemind reads all 18 back
 * into a MsgRemind.
 */
package com.melbevex.ipioffice.dao;

import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.MsgRemind;

import net.sqlcipher.database.SQLiteDatabase;

public class MsgRemindDao {

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public MsgRemindDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("DB_PASSWORD");
	}

	/**
	 * The first placeholder is the contact id; the remaining 18 zeros match the 18 flag columns in
	 * the order listed.
	 */
	public void insertDefaultRemind() {
		String sql = "insert into T_MSG_REMIND(currentContactId,remindSound,remindTanping,msgSound,emailSound,gtasksSound,"
				+ "noticeSound,gzlistSound,scheduleSound,activitySound,voteSound,msgTanping,emailTanping,gtasksTanping,"
				+ "noticeTanping,gzlistTanping,scheduleTanping,activityTanping,voteTanping) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		db.execSQL(sql, new Object[] { MainApplication.contactId, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	/**
	 * key is concatenated into the SQL as a column name, not bound, so it must be exactly one of
	 * the flag columns named in insertDefaultRemind; value is bound.
	 */
	public void setRemindField(String key, int value) {
		String sql = "update T_MSG_REMIND set " + key
				+ "=? where currentContactId=?";
		db.execSQL(sql,
				new Object[] { value, MainApplication.contactId });
	}

	/**
	 * Select indices 0 to 17 follow the column order in the query string, which must stay in step
	 * with the setters below. With no row, the MsgRemind keeps its own defaults; if several rows
	 * exist, the last one read wins.
	 */
	public MsgRemind getMsgRemind() {
		MsgRemind remind = new MsgRemind();
		String sql = "select remindSound,remindTanping,msgSound,emailSound,gtasksSound,noticeSound,gzlistSound,scheduleSound,"
				+ "activitySound,voteSound,msgTanping,emailTanping,gtasksTanping,noticeTanping,gzlistTanping,scheduleTanping,"
				+ "activityTanping,voteTanping from T_MSG_REMIND where currentContactId = "
				+ MainApplication.contactId;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				remind.setRemindSound(cursor.getInt(0));
				remind.setRemindTanping(cursor.getInt(1));
				remind.setMsgSound(cursor.getInt(2));
				remind.setEmailSound(cursor.getInt(3));
				remind.setGtasksSound(cursor.getInt(4));
				remind.setNoticeSound(cursor.getInt(5));
				remind.setGzlistSound(cursor.getInt(6));
				remind.setScheduleSound(cursor.getInt(7));
				remind.setActivitySound(cursor.getInt(8));
				remind.setVoteSound(cursor.getInt(9));
				remind.setMsgTanping(cursor.getInt(10));
				remind.setEmailTanping(cursor.getInt(11));
				remind.setGtasksTanping(cursor.getInt(12));
				remind.setNoticeTanping(cursor.getInt(13));
				remind.setGzlistTanping(cursor.getInt(14));
				remind.setScheduleTanping(cursor.getInt(15));
				remind.setActivityTanping(cursor.getInt(16));
				remind.setVoteTanping(cursor.getInt(17));
			}
		}
		cursor.close();
		return remind;
	}

	/**
	 * Only the row count matters; the selected column is never read.
	 */
	public boolean hasMsgRemind() {
		String sql = "select currentContactId from T_MSG_REMIND where currentContactId = "
				+ MainApplication.contactId;
		Cursor cursor = db.rawQuery(sql, null);
		boolean ret = cursor.getCount() > 0;
		cursor.close();
		return ret;
	}
}
