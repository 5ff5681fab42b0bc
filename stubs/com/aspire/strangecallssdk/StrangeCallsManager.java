// Stand-in for the strange-calls number-marking SDK. Its mark database is not available here, so
// init has nothing to load and a lookup finds no mark (null), which callers show as an unmarked number.
package com.aspire.strangecallssdk;

import android.content.Context;

import com.aspire.strangecallssdk.bean.MarkNumber;

public class StrangeCallsManager {
	public static void init(Context context) {
	}

	public static MarkNumber getMarkNumber(String number) {
		return null;
	}
}
