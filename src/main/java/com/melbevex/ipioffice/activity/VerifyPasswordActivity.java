/*
 * Asks the user to type their password again and finishes with result code 200 when it matches the
 * stored one. onCreate reads the encrypted password from the "config" preferences and decrypts it
 * with CryptoUtil into expectedPassword. On finish, the MD5 of the input is upper-cased and
 * compared with it. A separate row switches the field between plain and masked text.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;

public class VerifyPasswordActivity extends Activity implements
		View.OnClickListener {
	private MainApplication app;
	private SharedPreferences prefs;
	private CheckBox cbShow;
	private EditText etPassword;

	private TextView tvFinish;
	/**
	 * Set once in onCreate and compared with the upper-cased MD5 of each attempt.
	 */
	private String expectedPassword;

	private void initViews() {
		cbShow = (CheckBox) findViewById(R.id.cb_show);
		cbShow.setChecked(false);

		RelativeLayout rlShow = (RelativeLayout) findViewById(R.id.rl_show);
		rlShow.setOnClickListener(this);

		tvFinish = (TextView) findViewById(R.id.tv_finish);
		tvFinish.setOnClickListener(this);

		etPassword = (EditText) findViewById(R.id.et_pwd);

		ImageView ivLeft = (ImageView) findViewById(R.id.img_activity_left);
		ivLeft.setImageResource(R.drawable.back_selector);
		ivLeft.setOnClickListener(this);

		RelativeLayout rlLeft = (RelativeLayout) findViewById(R.id.rl_left);
		rlLeft.setOnClickListener(this);

		((TextView) findViewById(R.id.tv_activity_title)).setText(getString(R.string.verify_password));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_activity_left:
		case R.id.rl_left:
			this.finish();
			break;
		case R.id.rl_show:
			// The checkbox is flipped first, and its new state picks the input type: checked shows
			// plain text, unchecked masks it.
			cbShow.setChecked(!cbShow.isChecked());
			if (cbShow.isChecked()) {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Changing the input type can move the cursor, so it is put back at the end of the
			// text.
			etPassword.setSelection(etPassword.getText().length());
			break;
		case R.id.tv_finish:
			String input = etPassword.getText().toString();
			// Empty input stops with a toast before any hashing.
			if(StringUtil.isEmpty(input)) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// The stored password is kept as an upper-case digest
			String midExpected = StringUtil.md5(etPassword.getText()
					.toString());
			midExpected = midExpected.toUpperCase();
			if (!midExpected.equals(expectedPassword)) {
				Toast.makeText(this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
			} else {
				// Callers receive result code 200 on a match. A wrong password keeps the screen
				// open for another try.
				setResult(200);
				this.finish();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_verify_password);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		app = ((MainApplication) getApplication());
		prefs = super.getSharedPreferences("config", Context.MODE_PRIVATE);
		String key = prefs.getString("password", null);
		expectedPassword = CryptoUtil.decrypt("ipii314", key);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// The activity is taken off ActivityStack before the superclass teardown.
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}
}
