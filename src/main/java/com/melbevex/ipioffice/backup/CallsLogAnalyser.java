/*
 * Builds per-day call statistics from the system call log and stores them for the current user.
 * analyse finds the latest stored day and queries the call log from that day onward. It groups
 * calls by their yyyy-MM-dd date, and count adds each call to the carrier bucket chosen by
 * StringUtil.getNumberType. Each gathered day's row is then deleted and reinserted inside one
 * transaction. Finally the application is flagged that call-log statistics changed.
 */
package com.melbevex.ipioffice.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.model.CallsLogAnalyse;
import com.melbevex.ipioffice.util.StringUtil;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;

/**
 * 通话记录统计：按天、按运营商（联通、电信、移动、其他）统计呼入呼出的次数和时长，存入 T_CallsLogAnalyse。
 * 每次从已统计的最后一天（含当天，重新统计）统计到今天。
 */
public class CallsLogAnalyser {

	private final Context context;

	public CallsLogAnalyser(Context context) {
		this.context = context;
	}

	public void analyse() {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase("YOUR_DB_KEY");
		String user = String.valueOf(MainApplication.contactId);
		String lastDay = null;
		// max() returns one row even when the user has no data, and its value is then null.
		// lastDay stays null, so the first run scans the whole log from time 0.
		Cursor last = db.rawQuery("select max(analyse_date) from T_CallsLogAnalyse where currentContactId = ?",
				new String[] { user });
		if (last.moveToFirst()) {
			lastDay = last.getString(0);
		}
		last.close();

		// The stored day string is parsed with the same pattern it was written with, so calls of
		// that whole day are read again and counted in full.
		long since = lastDay == null ? 0 : StringUtil.parseTime(lastDay, "yyyy-MM-dd");
		Cursor calls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE },
				CallLog.Calls.DATE + " >= ?", new String[] { String.valueOf(since) }, CallLog.Calls.DATE + " asc");
		// A null cursor ends the run with nothing deleted or written.
		if (calls == null) {
			return;
		}
		// yyyy-MM-dd strings sort in date order, so the TreeMap writes the oldest day first.
		Map<String, CallsLogAnalyse> days = new TreeMap<String, CallsLogAnalyse>();
		while (calls.moveToNext()) {
			String day = StringUtil.formatTime(calls.getLong(1), "yyyy-MM-dd");
			CallsLogAnalyse analyse = days.get(day);
			if (analyse == null) {
				analyse = new CallsLogAnalyse();
				analyse.date = day;
				days.put(day, analyse);
			}
			// Column indexes follow the projection: 0 is number, 1 date, 2 duration, 3 type. Only
			// OUTGOING_TYPE counts as outgoing; every other type goes to the incoming side.
			count(analyse, StringUtil.getNumberType(calls.getString(0)),
					calls.getInt(3) == CallLog.Calls.OUTGOING_TYPE, calls.getLong(2));
		}
		calls.close();
		// With no calls since the last stored day, nothing is written and the update flag is not
		// set.
		if (days.isEmpty()) {
			return;
		}

		db.beginTransaction();
		try {
			for (CallsLogAnalyse a : days.values()) {
				// Deleting before inserting makes a recount replace the day. Example: the stored
				// last day held 3 calls and 2 more came in; the new row holds 5 and no second row
				// is added.
				db.delete("T_CallsLogAnalyse", "analyse_date = ? and currentContactId = ?", new String[] { a.date, user });
				ContentValues values = new ContentValues();
				values.put("analyse_date", a.date);
				values.put("cu_incoming_count", a.cu_in);
				values.put("cu_incoming_time", a.cu_in_time);
				values.put("cu_outgoing_count", a.cu_out);
				values.put("cu_outgoing_time", a.cu_out_time);
				values.put("ct_incoming_count", a.ct_in);
				values.put("ct_incoming_time", a.ct_in_time);
				values.put("ct_outgoing_count", a.ct_out);
				values.put("ct_outgoing_time", a.ct_out_time);
				values.put("cm_incoming_count", a.cm_in);
				values.put("cm_incoming_time", a.cm_in_time);
				values.put("cm_outgoing_count", a.cm_out);
				values.put("cm_outgoing_time", a.cm_out_time);
				values.put("other_incoming_count", a.o_in);
				values.put("other_incoming_time", a.o_in_time);
				values.put("ohter_outgoing_count", a.o_out);
				values.put("other_outgoing_time", a.o_out_time);
				values.put("currentContactId", MainApplication.contactId);
				db.insert("T_CallsLogAnalyse", null, values);
			}
			// Without this call, endTransaction rolls back every delete and insert of this run,
			// for example when an insert throws.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		((MainApplication) context.getApplicationContext()).setCallLogUpdate(true);
	}

	/**
	 * 一次通话计入所属运营商的呼入或呼出（未接、拒接计为呼入）
	 */
	private static void count(CallsLogAnalyse a, String carrier, boolean outgoing, long seconds) {
		// Any carrier code other than "cu", "ct" or "cm", null included, goes to the other
		// buckets. Example: an outgoing "cm" call of 65 seconds adds 1 to cm_out and 65 to
		// cm_out_time.
		if ("cu".equals(carrier)) {
			if (outgoing) { a.cu_out++; a.cu_out_time += seconds; } else { a.cu_in++; a.cu_in_time += seconds; }
		} else if ("ct".equals(carrier)) {
			if (outgoing) { a.ct_out++; a.ct_out_time += seconds; } else { a.ct_in++; a.ct_in_time += seconds; }
		} else if ("cm".equals(carrier)) {
			if (outgoing) { a.cm_out++; a.cm_out_time += seconds; } else { a.cm_in++; a.cm_in_time += seconds; }
		} else {
			if (outgoing) { a.o_out++; a.o_out_time += seconds; } else { a.o_in++; a.o_in_time += seconds; }
		}
	}
}
