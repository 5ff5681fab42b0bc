package com.melbevex.ipioffice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The saved phone and password in the "config" prefs: written by the login screens with CryptoUtil.encrypt,
 * read back with StringUtil.decrypt / CryptoUtil.decrypt, all under the one key "ipii314".
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsCipherTest {

	private static final String KEY = "ipii314";

	@Test
	public void savedMobileAndPasswordReadBack() {
		String mobile = CryptoUtil.encrypt(KEY, "13800138000");
		String password = CryptoUtil.encrypt(KEY, StringUtil.md5("Ab1!xyz").toUpperCase());

		assertNotEquals("13800138000", mobile);
		assertEquals("13800138000", StringUtil.decrypt(KEY, mobile));
		assertEquals(StringUtil.md5("Ab1!xyz").toUpperCase(), CryptoUtil.decrypt(KEY, password));
		assertEquals("", StringUtil.decrypt(KEY, ""));
	}

	@Test
	public void offlineLoginComparesCipherTexts() {
		// LoginActivity encrypts the typed password and compares it with the stored value.
		assertTrue(CryptoUtil.encrypt(KEY, "secret").equalsIgnoreCase(CryptoUtil.encrypt(KEY, "secret")));
		assertNotEquals("secret", CryptoUtil.decrypt("another", CryptoUtil.encrypt(KEY, "secret")));
	}
}
