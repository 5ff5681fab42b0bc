/*
 * Looks up the marks for a phone number in the number-marking SDK after normalizing the number.
 */
package com.melbevex.ipioffice.util;

import com.aspire.strangecallssdk.StrangeCallsManager;
import com.aspire.strangecallssdk.bean.MarkNumber;

/**
 * 陌生号码标记（号码标记 SDK）
 */
public class MarkNumberUtils {

	/**
	 * 号码的标记信息，没有标记时为 null
	 */
	public static MarkNumber getMarkNumber(String number) {
		return StrangeCallsManager.getMarkNumber(StringUtil.normalizePhoneNumber(number));
	}

	/**
	 * 号码被标记的内容（如"骚扰电话"），没有标记时为空串
	 */
	public static String getMarkName(String number) {
		MarkNumber mark = getMarkNumber(number);
		// A missing mark and missing mark content both give an empty string.
		return mark == null || mark.markContent == null ? "" : mark.markContent;
	}
}
