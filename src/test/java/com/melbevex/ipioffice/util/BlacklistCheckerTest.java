package com.melbevex.ipioffice.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melbevex.ipioffice.dao.BlackWhiteNumberDao;
import com.melbevex.ipioffice.model.BlackWhiteNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rule PhoneCallReceiver applies to a ringing call: hang up only numbers on the black list.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistCheckerTest {

	@Test
	public void onlyBlackListedNumbersAreIntercepted() {
		Context context = RuntimeEnvironment.getApplication();
		BlackWhiteNumberDao dao = new BlackWhiteNumberDao(context);
		dao.insertNumber(new BlackWhiteNumber("推销", "+86 138-0013-8000", 1));
		dao.insertNumber(new BlackWhiteNumber("同事", "139 0000 1111", 0));

		BlacklistChecker checker = new BlacklistChecker(context);
		assertTrue(checker.shouldIntercept("13800138000"));
		assertTrue(checker.shouldIntercept("+8613800138000"));
		assertFalse(checker.shouldIntercept("13900001111"));
		assertFalse(checker.shouldIntercept("13700000000"));
	}
}
