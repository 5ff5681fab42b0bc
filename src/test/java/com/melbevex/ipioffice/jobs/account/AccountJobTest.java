/*
 * Drives the account screens end to end against the server. The first test logs one phone into its
 * two enterprises in turn, first by SMS code and then by password. It then switches between the
 * two saved logins and clears one. The second test connects another client as the same account and
 * checks the kick-out dialog. Each step takes its screen from the intent the previous screen
 * started, so the steps only work in this order.
 */
package com.melbevex.ipioffice.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.ImPeerHelper;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.AccountManageActivity;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.SelectEntActivity;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DataVersionDao;

import org.junit.Test;

import java.util.concurrent.Callable;

/** Saved enterprise logins in AccountManageActivity (from Me); kick-out */
public class AccountJobTest extends AccountTestBase {

	/** picks the enterprise at this position; returns MainActivity */
	private static MainActivity choose(SelectEntActivity select, int position) throws Exception {
		// Robolectric's shadow fires the list's item-click listener for this position. started
		// then polls until SelectEntActivity has queued its next activity, which gives the caller
		// the MainActivity opened for that enterprise.
		shadowOf((ListView) select.findViewById(R.id.lv_ent)).performItemClick(position);
		return started(select, MainActivity.class);
	}

	/** Me's 账号管理 */
	private static AccountManageActivity accounts(MainActivity main) {
		// Index 3 is the fourth tab. MainActivity hosts each tab as a child activity, so the tab's
		// screen is read from the local activity manager.
		main.getTabHost().setCurrentTab(3);
		Activity me = main.getLocalActivityManager().getCurrentActivity();
		// next is used here rather than started, because the click itself starts the screen and no
		// network reply is awaited.
		me.findViewById(R.id.manage_layout).performClick();
		return next(me, AccountManageActivity.class);
	}

	@Test
	public void logOutThenSwitchToTheOtherSavedLoginAndClearOne() throws Exception {
		LoginActivity login = launch(); // 13800000002 is in two enterprises: by SMS code into the first
		((EditText) login.findViewById(R.id.et_password)).setText(requestCode(login, "13800000002"));
		login.findViewById(R.id.tv_login).performClick();
		// The phone is in two enterprises, so SMS login stops at SelectEntActivity. Position 0
		// picks the first enterprise, and the Me tab then opens account management.
		AccountManageActivity accounts = accounts(choose(started(login, SelectEntActivity.class), 0));
		// Exit asks first. confirm taps the showing ConfirmDialog's confirm button, after which
		// the app returns to LoginActivity.
		accounts.findViewById(R.id.tv_exit).performClick();
		confirm();
		login = next(accounts, LoginActivity.class);
		// A password login into position 1 adds the second enterprise. That leaves one saved login
		// per enterprise, which the count of 2 checks.
		accounts = accounts(choose(next(signIn(login, "13800000002", PASSWORD), SelectEntActivity.class), 1));
		final MainApplication app = (MainApplication) accounts.getApplication();
		ListView list = (ListView) accounts.findViewById(R.id.lv_login_ent);
		assertEquals(2, list.getCount());
		// Tapping the other saved row and confirming switches to it. The wait passes once the
		// global contactId is 1002 and the app reaches the same status value 1 that the kick-out
		// test waits for after login.
		shadowOf(list).performItemClick(1);
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MainApplication.contactId == 1002 && app.getCurrStatus() == 1;
			}
		});
		// getView builds row 1 afresh. Its second child holds the hidden action buttons, and the
		// first of them is clicked directly instead of swiping.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list); // swiped open: 清除
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		// Clearing removes both the list row and the stored record, so queryLoginInfos(1) drops to
		// one entry.
		assertEquals(1, list.getCount());
		assertEquals(1, new DataVersionDao(accounts).queryLoginInfos(1).size());
	}

	@Test
	public void aSecondLoginElsewhereKicksThisOneOut() throws Exception {
		// The test signs in and waits for status 1 before the second client connects, so that a
		// session already exists to be displaced.
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		final MainApplication app = (MainApplication) main.getApplication();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getCurrStatus() == 1;
			}
		});
		// The helper connects as soon as it is built. The app learns of it asynchronously, hence
		// the wait for the dialog.
		ImPeerHelper elsewhere = new ImPeerHelper(server.getPort() + 1, 1001); // the same account, the same client type
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return confirmDialog() != null;
			}
		});
		assertEquals("您的账号在另外的设备上登录，是否重新登录？", ((TextView) confirmDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
		// Cancel declines logging in again and sends the app back to LoginActivity.
		confirmDialog().findViewById(R.id.tv_dialog_cancel).performClick();
		LoginActivity login = next(main, LoginActivity.class);
		long end = System.currentTimeMillis() + 1500; // it doesn't log in again by itself
		// The main looper is drained every 50 ms for 1.5 s. Any delayed re-login posted there
		// would therefore run and queue an activity before the null check.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		// The login screen keeps the kicked-out phone filled in.
		assertEquals(PHONE, ((EditText) login.findViewById(R.id.et_mobile)).getText().toString());
		// The second connection stays open until the end, so it cannot end the kick-out before the
		// dialog is checked.
		elsewhere.close();
	}
}
