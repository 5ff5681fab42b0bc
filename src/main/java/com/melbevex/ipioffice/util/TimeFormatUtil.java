/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm" in local time, building a new SimpleDateFormat
 * per call because instances are not thread-safe; the singleton holds no state.
 */
package com.melbevex.ipioffice.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化（yyyy-MM-dd HH:mm）
 */
public class TimeFormatUtil {

	private static final TimeFormatUtil instance = new TimeFormatUtil();

	public static TimeFormatUtil getInstance() {
		return instance;
	}

	public String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}
}
