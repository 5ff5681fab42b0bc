/*
 * Keeps a log of intercepted calls and SMS in the single table Disturb_InterceptRecord, where
 * isSMS is 1 for an SMS and 0 for a call. Every query, insert and delete also filters on or stamps
 * MainApplication.contactId, read at the moment of the call, so each account sees and clears only
 * its own records. The static contactId must therefore be set before any method runs. Inserts take
 * the time from the clock when they run, and the two list methods read the rows back, highest _id
 * first.
 */
package com.melbevex.ipioffice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.InterceptedPhone;
import com.melbevex.ipioffice.model.InterceptedSMS;
import com.melbevex.ipioffice.util.TimeFormatUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class InterceptRecordDao {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public InterceptRecordDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase("DB_PASSWORD");
	}

	/**
	 * Removes every SMS record (isSMS = 1) of the current contact and returns how many rows were
	 * deleted, which is 0 when there were none.
	 */
	public int deleteSms() {
		return db.delete("Disturb_InterceptRecord",
				"isSMS = ? and currentContactId = ?", new String[] {
						String.valueOf(1),
						String.valueOf(MainApplication.contactId) });
	}

	/**
	 * Both the _id and the current contactId must match, so an id that belongs to another account
	 * deletes nothing and returns 0.
	 */
	public int deleteById(int _ID) {
		return db.delete("Disturb_InterceptRecord",
				"_id = ? and currentContactId = ?", new String[] {
						String.valueOf(_ID),
						String.valueOf(MainApplication.contactId) });
	}

	/**
	 * Only the number and name come from the argument; the time is formatted from
	 * System.currentTimeMillis() at insert, and content stays unset for calls. Returns the new row
	 * id from db.insert.
	 */
	public long insertPhone(InterceptedPhone phone) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", phone.getPhoneNumber());
		values.put("name", phone.getName());
		values.put("isSMS", 0);
		values.put("time", new TimeFormatUtil()
				.formatTime(System.currentTimeMillis()));
		values.put("currentContactId",
				MainApplication.contactId);
		return db.insert("Disturb_InterceptRecord", null, values);
	}

	/**
	 * Same as insertPhone but stores the message content and isSMS = 1, which is what getSmsList
	 * filters on.
	 */
	public long insertSms(InterceptedSMS sms) {
		ContentValues values = new ContentValues();
		values.put("phoneNumber", sms.getPhoneNumber());
		values.put("name", sms.getName());
		values.put("content", sms.getContent());
		values.put("isSMS", 1);
		values.put("time", new TimeFormatUtil()
				.formatTime(System.currentTimeMillis()));
		values.put("currentContactId",
				MainApplication.contactId);
		return db.insert("Disturb_InterceptRecord", null, values);
	}

	/**
	 * Counterpart of deleteSms for calls: removes the current contact's rows with isSMS = 0.
	 */
	public int deletePhones() {
		return db.delete("Disturb_InterceptRecord",
				"isSMS = ? and currentContactId = ?", new String[] {
						String.valueOf(0),
						String.valueOf(MainApplication.contactId) });
	}

	/**
	 * Columns are looked up by name, so their order in the table does not matter; with no matching
	 * rows the returned list is empty, never null.
	 */
	public List<InterceptedSMS> getSmsList() {
		List<InterceptedSMS> smslist = new ArrayList<InterceptedSMS>();
		Cursor cursor = db.query("Disturb_InterceptRecord", null,
				" isSMS = ? and currentContactId = ?",
				new String[] { String.valueOf(1),
						String.valueOf(MainApplication.contactId) }, null,
				null, "_id desc");
		while (cursor.moveToNext()) {
			InterceptedSMS sms = new InterceptedSMS();
			sms.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			sms.setName(cursor.getString(cursor.getColumnIndex("name")));
			sms.setPhoneNumber(cursor.getString(cursor
					.getColumnIndex("phoneNumber")));
			sms.setContent(cursor.getString(cursor.getColumnIndex("content")));
			sms.setTime(cursor.getString(cursor.getColumnIndex("time")));
			smslist.add(sms);
		}
		if (cursor != null) {
			cursor.close();
		}
		return smslist;
	}

	/**
	 * Reads the same columns as getSmsList except content, which call records do not fill in.
	 */
	public List<InterceptedPhone> getPhoneList() {
		List<InterceptedPhone> phonelist = new ArrayList<InterceptedPhone>();
		Cursor cursor = db.query("Disturb_InterceptRecord", null,
				" isSMS = ? and currentContactId = ?",
				new String[] { String.valueOf(0),
						String.valueOf(MainApplication.contactId) }, null,
				null, "_id desc");
		while (cursor.moveToNext()) {
			InterceptedPhone info = new InterceptedPhone();
			info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			info.setName(cursor.getString(cursor.getColumnIndex("name")));
			info.setPhoneNumber(cursor.getString(cursor
					.getColumnIndex("phoneNumber")));
			info.setTime(cursor.getString(cursor.getColumnIndex("time")));
			phonelist.add(info);
		}
		if (cursor != null) {
			cursor.close();
		}
		return phonelist;
	}

}
