package com.melbevex.ipioffice.jobs.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.melbevex.ipioffice.AppTestBase;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.activity.LoginActivity;
import com.melbevex.ipioffice.db.DatabaseHelper;
import com.melbevex.ipioffice.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** the account jobs' tests: waits for the next screen, the SMS code, the confirm dialog */
public abstract class AccountTestBase extends AppTestBase {

	/** the screen {@code from} starts once its network replies are in */
	protected static <T extends Activity> T started(final Activity from, Class<T> cls) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from, cls);
	}

	/** switches the login screen to the SMS code, types the phone and asks for the code; returns the code sent */
	protected String requestCode(LoginActivity login, final String phone) throws Exception {
		login.findViewById(R.id.tv_dynamic).performClick();
		((EditText) login.findViewById(R.id.et_mobile)).setText(phone);
		login.findViewById(R.id.tv_auth_code).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.issuedCode(phone) != null;
			}
		});
		return server.issuedCode(phone);
	}

	/** the ConfirmDialog showing, or null */
	protected static Dialog confirmDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ConfirmDialog && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	protected static void confirm() {
		confirmDialog().findViewById(R.id.tv_dialog_confirm).performClick();
	}
}
