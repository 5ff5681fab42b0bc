/*
 * Looks up the conversation thread id for one or more addresses by querying the mms-sms threadID
 * URI, which has the system provider create the thread when none exists.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.Set;

/**
 * 短信会话 thread_id 的查询（没有时由系统新建）
 */
public class SmsThreadUtil {

	private static final Uri THREAD_ID_URI = Uri.parse("content://mms-sms/threadID");

	public static long getThreadId(Context context, String address) {
		return getThreadId(context, Collections.singleton(address));
	}

	/**
	 * @throws IllegalArgumentException 取不到 thread_id 时
	 */
	public static long getThreadId(Context context, Set<String> addresses) {
		Uri.Builder builder = THREAD_ID_URI.buildUpon();
		for (String address : addresses) {
			// Each address becomes a repeated recipient parameter, so one query covers a group
			// thread.
			builder.appendQueryParameter("recipient", address);
		}
		Cursor cursor = context.getContentResolver().query(builder.build(), new String[] { "_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		// Reached when the query returns null or an empty cursor; the cursor was already closed in
		// finally, even on the early return.
		throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}
}
