/*
 * Sorts, deduplicates and parses member ids written as a type prefix, an underscore and a number.
 */
package com.melbevex.ipioffice.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * 会话成员 id（"类型_id"，如 "3_1001"）的整理
 */
public class RecipientUtil {

	/** 先按类型前缀，再按数字 id 排序 */
	private static final Comparator<String> ORDER = new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			int ia = a.indexOf('_');
			int ib = b.indexOf('_');
			// The prefix includes the underscore; an id without one has index -1, so its prefix is
			// empty and the whole string is compared as the number.
			int c = a.substring(0, ia + 1).compareTo(b.substring(0, ib + 1));
			if (c != 0) {
				return c;
			}
			try {
				// Numeric compare, so "3_9" sorts before "3_10"; a tail that is not a number falls
				// back to plain string order.
				return Long.valueOf(a.substring(ia + 1)).compareTo(Long.valueOf(b.substring(ib + 1)));
			} catch (NumberFormatException e) {
				return a.compareTo(b);
			}
		}
	};

	/**
	 * 去掉空项和重复项并排序
	 */
	public static String[] normalizeIds(String[] ids) {
		// The set deduplicates by this comparator, so "3_01" and "3_1" compare equal and only the
		// first one seen is kept.
		TreeSet<String> set = new TreeSet<String>(ORDER);
		for (String id : ids) {
			if (id != null && id.length() > 0) {
				set.add(id);
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * 成员串 "3_1001,3_1002" 中的数字 id
	 */
	public static List<Long> parseIdList(String members) {
		List<Long> list = new ArrayList<Long>();
		if (members == null) {
			return list;
		}
		// An empty item or a non-numeric tail throws NumberFormatException and is skipped, so
		// "3_1001,,x_a" gives [1001].
		for (String member : members.split(",")) {
			try {
				list.add(Long.valueOf(member.substring(member.indexOf('_') + 1)));
			} catch (NumberFormatException e) {
				// 不是 "类型_id" 形式的项不计入
			}
		}
		return list;
	}
}
