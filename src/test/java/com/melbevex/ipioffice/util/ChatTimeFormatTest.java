/*
 * Runs a date string through the same three StringUtil steps the message list uses and checks the
 * text shown. Dates are built relative to now at 09:05, in 14- and 12-digit forms, so the expected
 * times stay fixed on any day the test runs.
 */
package com.melbevex.ipioffice.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The date column of the message list (MsgAdapter): formatRecentTime, else formatRecentDate, then formatShowTime.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTimeFormatTest {

	private static String listTime(String date) {
		// An empty result falls through to the date form; a non-empty one skips it.
		String shown = StringUtil.formatRecentTime(date);
		if (StringUtil.isEmpty(shown)) {
			shown = StringUtil.formatRecentDate(date);
		}
		// formatShowTime runs only on a non-empty result, so an empty string is returned
		// unchanged.
		if (StringUtil.isNotEmpty(shown)) {
			shown = StringUtil.formatShowTime(shown);
		}
		return shown;
	}

	private static String daysAgo(int days, String format) {
		// Only hour and minute are fixed, and seconds keep the current value, so the shown time is
		// always 09:05.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -days);
		c.set(Calendar.HOUR_OF_DAY, 9);
		c.set(Calendar.MINUTE, 5);
		return new SimpleDateFormat(format, Locale.CHINA).format(c.getTime());
	}

	@Test
	public void todayYesterdayAndOlder() {
		assertEquals("09:05", listTime(daysAgo(0, "yyyyMMddHHmmss")));
		assertEquals("09:05", listTime(daysAgo(0, "yyMMddHHmmss")));
		assertEquals("昨天 09:05", listTime(daysAgo(1, "yyyyMMddHHmmss")));
		assertEquals("2019-03-04 15:30", listTime("20190304153000"));
		// Yesterday in the two-digit-year form is compared with getTitleTime instead of a fixed
		// text.
		assertEquals(StringUtil.getTitleTime(daysAgo(1, "yyMMddHHmmss")), listTime(daysAgo(1, "yyMMddHHmmss")));
	}

	@Test
	public void unparsableDateShownAsIs() {
		assertEquals("abc", listTime("abc"));
	}
}
