/*
 * Opens settings from the Me tab and turns auto-sync off in the "config" preferences. A manual
 * sync is then run after setting the stored contact data version to 0, and the test waits for the
 * success toast. Finally the data is cleared, which must start LoginActivity, finish both screens,
 * drop the stored mobile number and remove the synced contact.
 */
package com.melbevex.ipioffice.jobs.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.SetMainActivity;
import com.melbevex.ipioffice.dao.ContactDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Auto-sync, a manual sync from the stand-in, clearing the data and logging out */
public class SettingsTest extends AppTestBase {

	@Test
	public void syncClearAndLogOut() throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		me.findViewById(R.id.set_layout).performClick();
		final SetMainActivity set = next(me, SetMainActivity.class);
		SharedPreferences config = set.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Each getBoolean default is the opposite of the expected value, so a missing key fails
		// the check.
		assertTrue(config.getBoolean("autoSync", false));
		set.findViewById(R.id.linear_set_group_automate).performClick();
		assertFalse(config.getBoolean("autoSync", true));

		final SharedPreferences versions = set.getSharedPreferences("dataversin", Context.MODE_PRIVATE);
		// Resetting the version to 0 lets the check below see the sync store version 1.
		versions.edit().putLong("entContactDataVersion", 0).commit();
		set.findViewById(R.id.linear_set_group_manual).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "同步成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(1, versions.getLong("entContactDataVersion", 0));
		// The synced contact 1002 is now in the local table.
		assertEquals("李娜", new ContactDao(set).getContactById(1002).getName());

		set.findViewById(R.id.linear_set_clear_data).performClick();
		// The confirm dialog must be accepted before anything is cleared.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
		// Waits for the login screen to be started, since the clear finishes after the click
		// returns.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(set).peekNextStartedActivity() != null;
			}
		});
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertTrue(set.isFinishing() && main.isFinishing());
		assertFalse(config.contains("mobile"));
		assertEquals(null, new ContactDao(set).getContactById(1002));
	}
}
