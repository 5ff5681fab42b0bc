/*
 * Follows the two links under the login form. The register test reads the URL loaded into the
 * WebView and checks it against the register_url resource and the login port plus three. It then
 * fetches the same path from the running server's HTTP side and looks for the registration title.
 * The password test asks for a code and picks one of two enterprises, passing the picker's result
 * back by hand. It then sets a new password and logs in with it.
 */
package com.melbevex.ipioffice.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.activity.ModifyPasswordActivity;
import com.melbevex.ipioffice.activity.RegisterActivity;
import com.melbevex.ipioffice.activity.SelectEntActivity;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Register and forgot password, from the login screen */
public class RegisterAndPasswordJobTest extends AccountTestBase {

	@Test
	public void registerLinkOpensTheStandInsPage() throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.layout_register).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		// Robolectric records the last URL given to the WebView, so the test reads the URL without
		// the page being loaded.
		String url = shadowOf((WebView) register.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(login.getString(R.string.register_url), url);
		// config.xml points it at the stand-in's HTTP side (login port + 3); here the stand-in runs on free ports
		Uri uri = Uri.parse(url);
		assertEquals(login.getResources().getInteger(R.integer.login_server_port) + 3, uri.getPort());
		// Only the path is taken from the configured URL. Host and port come from the server
		// actually running, whose HTTP side is its port plus three.
		Scanner page = new Scanner(new URL("http://127.0.0.1:" + (server.getPort() + 3) + uri.getPath()).openStream(), "UTF-8");
		// The delimiter \A matches only at the start of input, so next() returns the whole page as
		// one token.
		assertTrue(page.useDelimiter("\\A").next().contains("企业注册"));
	}

	@Test
	public void forgotPasswordWithTheCodeThenTheNewPasswordLogsIn() throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.tv_forgetPwd).performClick();
		final ModifyPasswordActivity reset = next(login, ModifyPasswordActivity.class);
		((EditText) reset.findViewById(R.id.et_mobile)).setText("13800000002");
		reset.findViewById(R.id.tv_get_code).performClick();
		// The code is issued by the server asynchronously, so the test polls until the server has
		// recorded one for this phone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.issuedCode("13800000002") != null;
			}
		});
		((EditText) reset.findViewById(R.id.et_code)).setText(server.issuedCode("13800000002"));
		// The phone is in two enterprises, so this first tap of tv_finish leads to the enterprise
		// picker.
		reset.findViewById(R.id.tv_finish).performClick(); // 下一步: the phone is in two enterprises
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(reset).peekNextStartedActivity() != null;
			}
		});
		// The intent is peeked before next consumes it, because receiveResult needs the original
		// request intent to find the reset screen's request code.
		Intent pick = shadowOf(reset).peekNextStartedActivity();
		SelectEntActivity select = next(reset, SelectEntActivity.class);
		shadowOf((ListView) select.findViewById(R.id.lv_ent)).performItemClick(1);
		// Robolectric does not deliver the picker's result on its own. This hands
		// SelectEntActivity's result code and intent to the reset screen, which then shows the
		// new-password row.
		shadowOf(reset).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(View.VISIBLE, reset.findViewById(R.id.rl_pwd).getVisibility());
		((EditText) reset.findViewById(R.id.et_pwd)).setText("New@2024");
		// The same button now submits the new password. started waits for the reply, which returns
		// to LoginActivity.
		reset.findViewById(R.id.tv_finish).performClick();
		LoginActivity again = started(reset, LoginActivity.class);
		// The new password works, and it leads to SelectEntActivity because this phone is in two
		// enterprises.
		next(signIn(again, "13800000002", "New@2024"), SelectEntActivity.class);
	}
}
