/*
 * Feeds CallsLogAnalyser a fixed call log through a provider registered under the call log
 * authority. It runs the analysis twice and reads back the per-day rows written for contact 42.
 * Each row holds counts and durations split by call direction and by number prefix. The second run
 * must not add to the totals the first one stored.
 */
package com.melbevex.ipioffice.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call log summed per day and carrier (the carrier rule is the one the caller-ID overlay shows).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogAnalyserTest {

	/**
	 * DAY2 is exactly 24 hours after DAY1, so the calls fall on two consecutive days.
	 */
	private static final long DAY1 = 1546300800000L + 10 * 3600 * 1000L; // 2019-01-01 18:00 +08
	private static final long DAY2 = DAY1 + 24 * 3600 * 1000L;

	public static class CallLogProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes whatever projection the analyser asks for, so each row's values
			// must follow its column order: number, date, duration, type.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "13800138000", DAY1, 60L, CallLog.Calls.OUTGOING_TYPE }); // 移动
			// A number with a +86 prefix and spaces is still classed with plain 186 numbers.
			c.addRow(new Object[] { "+86 186 0000 0000", DAY1, 30L, CallLog.Calls.INCOMING_TYPE }); // 联通
			c.addRow(new Object[] { "18900000000", DAY1, 0L, CallLog.Calls.MISSED_TYPE }); // 电信，未接计为呼入
			c.addRow(new Object[] { "13800138000", DAY2, 15L, CallLog.Calls.OUTGOING_TYPE });
			c.addRow(new Object[] { "01012345678", DAY2, 20L, CallLog.Calls.OUTGOING_TYPE }); // 其他
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void sumsCallsPerDayAndCarrier() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		MainApplication.contactId = 42;

		new CallsLogAnalyser(app).analyse();
		// Running again over the same log must give the same totals, e.g. the first day's outgoing
		// time stays 60 rather than 120.
		new CallsLogAnalyser(app).analyse(); // 再次统计时重新计算最后一天，不重复累计

		Cursor c = DatabaseHelper.getInstance(app).getWritableDatabase("YOUR_DB_KEY").rawQuery(
				"select analyse_date, cm_outgoing_count, cm_outgoing_time, cu_incoming_count, cu_incoming_time,"
						+ " ct_incoming_count, other_incoming_count, ohter_outgoing_count, other_outgoing_time"
						+ " from T_CallsLogAnalyse where currentContactId = 42 order by analyse_date", null);
		// There is one row per day. The first day has one outgoing call of 60 seconds, one
		// incoming call of 30 seconds, and the missed call counted as incoming. The second day
		// puts the 20-second landline call under other outgoing.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("2019-01-01", c.getString(0));
		assertEquals(1, c.getInt(1));
		assertEquals(60, c.getInt(2));
		assertEquals(1, c.getInt(3));
		assertEquals(30, c.getInt(4));
		assertEquals(1, c.getInt(5));
		assertEquals(0, c.getInt(6));
		c.moveToNext();
		assertEquals("2019-01-02", c.getString(0));
		assertEquals(15, c.getInt(2));
		assertEquals(1, c.getInt(7));
		assertEquals(20, c.getInt(8));
		c.close();
		assertTrue(app.isCallLogUpdate());
	}
}
