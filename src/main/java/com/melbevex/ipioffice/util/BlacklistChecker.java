/*
 * Looks a number up in the black/white list table and reports whether it is marked black.
 */
package com.melbevex.ipioffice.util;

import android.content.Context;

import com.melbevex.ipioffice.dao.BlackWhiteNumberDao;
import com.melbevex.ipioffice.model.BlackWhiteNumber;

/**
 * 来电拦截判断：号码在黑名单中时拦截，在白名单中或不在名单中时放行
 */
public class BlacklistChecker {

	private final BlackWhiteNumberDao dao;

	public BlacklistChecker(Context context) {
		dao = new BlackWhiteNumberDao(context);
	}

	public boolean shouldIntercept(String number) {
		BlackWhiteNumber entry = dao.findByPhone(number);
		// Only isBlackNumber == 1 intercepts; white entries and unknown numbers pass.
		return entry != null && entry.getIsBlackNumber() == 1;
	}
}
