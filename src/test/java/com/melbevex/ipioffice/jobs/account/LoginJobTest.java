/*
 * Covers the login screen's paths into MainActivity. Password login is checked through the four
 * tab titles and the synced directory. A second launch pre-fills the saved phone and waits for a
 * tap. In the SMS-code path the code is read from the inbox and one of two enterprises is picked.
 * Further cases are a rejected password, offline login with the saved password, and a crash report
 * upload. Waits go through started when a network reply must come first, and next when the start
 * is immediate.
 */
package com.melbevex.ipioffice.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.MainActivity;
import com.melbevex.ipioffice.activity.SelectEntActivity;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.jobs.contacts.PhoneProvidersHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Logging in from the launcher to the four tabs */
public class LoginJobTest extends AccountTestBase {

	@Test
	public void passwordLoginSyncsAndTheNextStartShowsTheSavedLogin() throws Exception {
		// PHONE is in one enterprise, so signing in goes straight to MainActivity without the
		// enterprise picker.
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		String[] titles = { "消息", "工作", "通讯录", "我的" };
		// Each of the four tab views carries its title in tv_tab_mode_text, checked against titles
		// in order.
		for (int i = 0; i < 4; i++) {
			View tab = main.getTabHost().getTabWidget().getChildTabViewAt(i);
			assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tv_tab_mode_text)).getText().toString());
		}
		// Contact 1002's name is read from the local directory store, which shows that login
		// already synced the enterprise directory.
		assertEquals("李娜", ((MainApplication) main.getApplication()).getGrpContactDao().getName(1002));
		// A freshly built LoginActivity plays the next app start. It reads the saved login, so the
		// phone field is already filled.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(PHONE, ((EditText) again.findViewById(R.id.et_mobile)).getText().toString());
		assertNull(shadowOf(again).getNextStartedActivity()); // it waits for a tap
		// The tap submits the saved credentials. started waits for the server's reply before
		// MainActivity appears.
		again.findViewById(R.id.tv_login).performClick();
		started(again, MainActivity.class);
	}

	@Test
	public void smsCodeFromTheInboxThenOneOfSeveralEnterprises() throws Exception {
		final LoginActivity login = launch();
		// requestCode leaves the screen in SMS-code mode, so et_password is where the code lands.
		String code = requestCode(login, "13800000002");
		ContentValues sms = new ContentValues(); // the code arrives in the phone's inbox
		sms.put("address", "10690000");
		sms.put("body", "验证码" + code + "，5分钟内有效");
		Uri inbox = Uri.parse("content://sms/inbox");
		// The row goes into the SMS provider PhoneProvidersHelper installs. notifyChange on the
		// inbox URI then wakes the app's observer, which copies the code out of the body into the
		// field.
		PhoneProvidersHelper.install().insert(inbox, sms);
		login.getContentResolver().notifyChange(inbox, null);
		final EditText codeEdit = (EditText) login.findViewById(R.id.et_password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return codeEdit.getText().length() > 0;
			}
		});
		assertEquals(code, codeEdit.getText().toString());
		login.findViewById(R.id.tv_login).performClick();
		SelectEntActivity select = started(login, SelectEntActivity.class);
		ListView ents = (ListView) select.findViewById(R.id.lv_ent);
		// The code's phone belongs to two enterprises, so the picker lists two rows, and position
		// 1 picks the second.
		assertEquals(2, ents.getCount());
		shadowOf(ents).performItemClick(1);
		started(select, MainActivity.class);
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() throws Exception {
		LoginActivity login = launch();
		((EditText) login.findViewById(R.id.et_mobile)).setText(PHONE);
		((EditText) login.findViewById(R.id.et_password)).setText("654321");
		login.findViewById(R.id.tv_login).performClick();
		// The error toast comes from the server's asynchronous reply, so the test polls for it.
		// Afterwards no activity may be queued.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("手机号码或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** after an exit the user didn't choose, with no network, the saved password, or the same one typed, opens MainActivity at once */
	@Test
	public void offlineTheSavedPasswordOpensMain() throws Exception {
		MainActivity main = next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		// With no active network info the app is offline. The password check must then happen
		// locally against the saved login.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Nothing is typed: the password saved from the earlier login is used.
		again.findViewById(R.id.tv_login).performClick();
		next(again, MainActivity.class);
		LoginActivity typed = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) typed.findViewById(R.id.et_password)).setText(PASSWORD);
		// The second case types the same password. In both cases MainActivity starts at once,
		// which is why next is used without waiting.
		typed.findViewById(R.id.tv_login).performClick();
		next(typed, MainActivity.class);
	}

	/** a crash report, once the server has it, is not sent again */
	@Test
	public void aSentCrashReportIsDropped() throws Exception {
		next(signIn(launch(), PHONE, PASSWORD), MainActivity.class);
		final CrashHandler crashes = CrashHandler.getInstance();
		// saveCrashLog writes exactly one file into logDir. reportPending uploads it, and the file
		// disappears once the server has it, so the wait ends on an empty directory.
		crashes.saveCrashLog(new IllegalStateException("同步失败"));
		assertEquals(1, new File(crashes.logDir).list().length);
		crashes.reportPending(RuntimeEnvironment.getApplication());
		waitFor(() -> new File(crashes.logDir).list().length == 0);
	}
}
