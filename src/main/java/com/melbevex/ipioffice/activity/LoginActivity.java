/*
 * Runs the login screen for either a password or an SMS verification code, signs the user in, and
 * brings local data up to date before opening the main screen. A tap on login goes through
 * doLogin, which takes one of three paths: it wipes local state for a different account, logs in
 * offline against stored settings, or starts LoginThread. LoginThread asks for the user's
 * enterprise list; a single enterprise leads to EntLoginThread and LoginCallback, while several
 * open a selection screen. After a successful login, saved sync flags decide between entering the
 * main screen directly and a chain of extra-info, contact and department full syncs. Background
 * threads and NetTask callbacks share the password, entInfo, loginDone and dialog fields, so the
 * order of their steps matters.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import statusbar.StatusBarUtil;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dao.DataVersionDao;
import com.melbevex.ipioffice.model.EntLoginInfo;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;
import com.melbevex.ipioffice.sync.EntListHandler;
import com.melbevex.ipioffice.sync.LoginRequest;
import com.melbevex.ipioffice.sync.VcodeRequest;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.tool.EntInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private final String tag = LoginActivity.class.getName();
	private EditText mobileEdit, passwordEdit;
	/**
	 * configPrefs holds the account settings in the "config" file and dataPrefs holds the
	 * full-sync flags in the "dataversin" file; both are opened in loadSettings.
	 */
	private SharedPreferences configPrefs, dataPrefs;
	private boolean savePwd = false;
	/**
	 * savedMobile and savedPassword are the decrypted values read from config; password is the
	 * form of the typed credential that LoginThread builds and that later threads and callbacks
	 * reuse.
	 */
	private String savedMobile, savedPassword, password;
	private Context context = this;
	private WebSocketManager netManager;
	/**
	 * Created during construction on the main thread, so runnables posted here from the SMS
	 * observer and the timeouts run on the UI thread.
	 */
	private Handler handler = new Handler();
	private LoadingDialog syncDialog, verifyDialog, loginDialog;
	/**
	 * Enterprise taken from a one-item list response; it is set before EntLoginThread starts and
	 * read again in LoginCallback.
	 */
	private EntInfo entInfo;
	private MainApplication app;
	private VcodeRequest authCodeRequester = null;
	private AuthCodeCallback authCodeCallback = null;
	/**
	 * Set by AuthCodeCallback on every result and polled by DialogWaitThread, which clears it
	 * after closing the verify dialog.
	 */
	private boolean authCodeReady;
	/**
	 * Must match the case handled in onCreateDialog.
	 */
	private final int verifyDialogId = 1;
	private TextView forgetPwdView, authCodeView, dynamicView;
	private LinearLayout registerLayout;
	/**
	 * Tells whether the launching intent carried one shared file (shareUri) or several
	 * (shareUris); both are passed on to SelectEntActivity or MainActivity.
	 */
	private boolean isOneFile;
	private Uri shareUri;
	private ArrayList<Uri> shareUris;
	/**
	 * True when the last session was ended by the user; the stored password is then not filled in
	 * and offline login is refused.
	 */
	private boolean positiveExit;
	private ImageView backButton, userIcon, pwdIcon, clearMobileButton, clearPwdButton;
	private View userLine, pwdLine;
	/** loginType 0:密码,1:验证码 */
	private int loginType;
	private DataVersionDao loginInfoDao;
	/**
	 * Whether loginInfoDao already has a row for this enterprise and phone, which decides between
	 * update and insert after login.
	 */
	private boolean loginInfoExists;
	private boolean needSync;
	/**
	 * Written by EntLoginThread after LoginRequest.login returns and polled by LoginCallback;
	 * volatile so the polling thread sees the write.
	 */
	private volatile boolean loginDone = false;
	/**
	 * True when a nonzero contactId was saved, meaning an earlier login completed.
	 */
	private boolean hasContact = false;
	/**
	 * Read from config; every successful login stores true, and while it is true onResume does not
	 * log in automatically.
	 */
	private boolean moreEnt = false;
	private SmsObserver smsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_main);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setLightMode(this, true);
		app = (MainApplication) getApplication();
		initNetwork();
		// Must run before loadSettings, which writes into the edit fields and clear buttons found
		// here.
		bindViews();
		loadSettings();
		// The default true means a fresh install shows the guide; the activity then finishes even
		// though loadSettings has already filled the fields and registered the SMS observer.
		if (configPrefs.getBoolean("firstUsed", true)) {// 首次使用先看引导页
			startActivity(new Intent(this, GuideActivty.class));
			finish();
		}
	}
	/**
	 * 初始化Socket网络连接对象
	 */
	private void initNetwork() {
		// The shared WebSocketManager receives the application object before any request is made
		// from this screen.
		netManager = WebSocketManager.getInstance();
		netManager.setApp(app);
	}

	/**
	 * 获取保存的配置并设置
	 */
	private void loadSettings() {
		loginInfoDao = new DataVersionDao(context);
		Intent intent = getIntent();
		// Defaults to true, so a plain launch without share extras leaves shareUri null, which
		// enterMain treats as nothing to forward.
		isOneFile = intent.getBooleanExtra("isOneFile", true);
		if (isOneFile) {
			shareUri = (Uri) intent.getParcelableExtra("shareUri");
		} else {
			shareUris = intent.getParcelableArrayListExtra("shareUris");
		}
		configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		dataPrefs = getSharedPreferences("dataversin", Context.MODE_PRIVATE);
		savePwd = configPrefs.getBoolean("savePwd", false);
		positiveExit = configPrefs.getBoolean("positiveExit", false);
		savedMobile = configPrefs.getString("mobile", "");
		// The stored mobile and password are kept encrypted in config and decrypted here with the
		// same key string used when LoginCallback saves them; the password is read back only when
		// savePwd is set.
		savedMobile = StringUtil.decrypt("ipii314", savedMobile);
		// Both branches restore the mobile number; only the handling of the password differs.
		if (!positiveExit) {// 上次不是用户主动退出
			mobileEdit.setText(savedMobile);
			if (savePwd) {
				savedPassword = configPrefs.getString("password", null);
				savedPassword = CryptoUtil.decrypt("ipii314", savedPassword);
				passwordEdit.setText(savedPassword);
			}
		} else {// 上次是用户主动退出，不填入密码
			mobileEdit.setText(savedMobile);
			passwordEdit.setText("");
		}
		// Zero is the default when no contactId was ever stored.
		long contactId = configPrefs.getLong("contactId", 0L);
		if (contactId == 0L) {
			hasContact = false;
		} else {
			hasContact = true;
		}
		moreEnt = configPrefs.getBoolean("moreEnt", false);
		// Puts the cursor at the end of any restored text.
		mobileEdit.setSelection(mobileEdit.getText().length());
		passwordEdit.setSelection(passwordEdit.getText().length());
		// Clear buttons start hidden for empty fields; the text watchers keep them in step from
		// then on.
		if (mobileEdit.getText().length() == 0) {
			clearMobileButton.setVisibility(View.GONE);
		}
		if (passwordEdit.getText().length() == 0) {
			clearPwdButton.setVisibility(View.GONE);
		}
		smsObserver = new SmsObserver(handler);
		Uri uri = Uri.parse("content://sms");
		// 注册短信变化监听
		this.getContentResolver().registerContentObserver(uri, true, smsObserver);
	}

	/**
	 * 绑定界面按钮
	 */
	private void bindViews() {
		clearMobileButton = (ImageView) findViewById(R.id.iv_clear);
		clearMobileButton.setOnClickListener(this);
		clearPwdButton = (ImageView) findViewById(R.id.iv_clear_pwd);
		clearPwdButton.setOnClickListener(this);
		mobileEdit = (EditText) findViewById(R.id.et_mobile);
		// Swaps the user icon and underline colour between the focused and unfocused states.
		mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					userIcon.setImageResource(R.drawable.login_user);
					userLine.setBackgroundResource(R.color.line_background_focused);
				} else {
					userIcon.setImageResource(R.drawable.login_user_un);
					userLine.setBackgroundResource(R.color.line_background);
				}
			}
		});
		mobileEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mobileEdit.getText().length() > 0)
					clearMobileButton.setVisibility(View.VISIBLE);
				else {
					clearMobileButton.setVisibility(View.GONE);
				}
			}
		});
		passwordEdit = (EditText) findViewById(R.id.et_password);
		// The icon depends on loginType, so the same field shows either the password artwork or
		// the code artwork.
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (loginType == 0) {
						pwdIcon.setImageResource(R.drawable.login_pwd);
					} else {
						pwdIcon.setImageResource(R.drawable.login_dynamic);
					}
					pwdLine.setBackgroundResource(R.color.line_background_focused);
				} else {
					if (loginType == 0) {
						pwdIcon.setImageResource(R.drawable.login_pwd_un);
					} else {
						pwdIcon.setImageResource(R.drawable.login_dynamic_un);
					}
					pwdLine.setBackgroundResource(R.color.line_background);
				}
			}
		});
		passwordEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text that reaches exactly 31 characters empties the field, which runs this
				// watcher once more with length 0.
				if (s.toString().length() == 31) {
					passwordEdit.setText("");
				}
				if (passwordEdit.getText().length() > 0) {
					// While the code button is visible (code mode), the clear button stays hidden
					// even when the field has text.
					if (authCodeView.getVisibility() == View.VISIBLE) {
						clearPwdButton.setVisibility(View.GONE);
					} else {
						clearPwdButton.setVisibility(View.VISIBLE);
					}
				} else {
					clearPwdButton.setVisibility(View.GONE);
				}
			}
		});
		TextView loginView = (TextView) findViewById(R.id.tv_login);
		loginView.setOnClickListener(this);
		forgetPwdView = (TextView) findViewById(R.id.tv_forgetPwd);
		forgetPwdView.setOnClickListener(this);
		dynamicView = (TextView) findViewById(R.id.tv_dynamic);
		dynamicView.setOnClickListener(this);
		registerLayout = (LinearLayout) findViewById(R.id.layout_register);
		registerLayout.setOnClickListener(this);
		authCodeView = (TextView) findViewById(R.id.tv_auth_code);
		authCodeView.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);
		TextView topView = (TextView) findViewById(R.id.tv_top);
		topView.setOnClickListener(this);
		userIcon = (ImageView) findViewById(R.id.iv_user);
		pwdIcon = (ImageView) findViewById(R.id.iv_pwd);
		userLine = findViewById(R.id.login_user_line);
		pwdLine = findViewById(R.id.login_pwd_line);
	}

	/**
	 * 点击获取验证码按钮
	 */
	private boolean requestAuthCode() {
		// Returns true only when the code request was handed off; an empty mobile or no network
		// shows a toast and returns false.
		boolean res = false;
		String mobile = mobileEdit.getText().toString();
		if (StringUtil.isEmpty(mobile.trim())) {
			DialogUtil.showToast(this, "\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801");
			mobileEdit.requestFocus();
		} else {
			// A network type of -1 is treated as no connection, here and in doLogin.
			if (-1 == NetworkUtil.getNetworkType(this)) {// 无网络
				DialogUtil.showToast(this, "\u6ca1\u6709\u7f51\u7edc\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
			} else {
				// A new callback and requester are created for each tap; the server's answer
				// arrives in AuthCodeCallback.run.
				authCodeCallback = new AuthCodeCallback();
				authCodeRequester = new VcodeRequest(app, authCodeCallback);
				res = authCodeRequester.requestVcode(mobile);
				if (!res) {
					DialogUtil.showToast(this, "\u8bf7\u6c42\u53d1\u9001\u5931\u8d25");
				} else {
					// Opens the waiting dialog through onCreateDialog case 1, then starts a thread
					// that closes it once the callback has answered.
					showDialog(verifyDialogId);
					Thread waitThread = new DialogWaitThread();
					waitThread.start();
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * 等待获取验证码对话框
	 */
	class DialogWaitThread extends Thread {
		@Override
		public void run() {
			// Polls every 2 seconds and exits only after it sees authCodeReady true while the
			// verify dialog is showing. A response that arrives within 2 seconds therefore closes
			// the dialog on the first check, and the flag is reset for the next request.
			while (true) {
				try {
					Thread.sleep(2000);
					if (authCodeReady && verifyDialog != null && verifyDialog.isShowing()) {
						dismissDialog(verifyDialogId);
						authCodeReady = false;
						break;
					}
				} catch (InterruptedException e) {
					LogUtil.e(tag, "InterruptedException:" + e);
				}
			}
		}
	}

	/**
	 * 获取验证码回调
	 */
	class AuthCodeCallback extends NetTask {
		@Override
		public void run() {
			// Code 0 starts the countdown; each other code shows its own toast, and every branch
			// sets authCodeReady so DialogWaitThread can close the dialog.
			switch (getErrorCode()) {
			case 0:
				DialogUtil.showToast(LoginActivity.this, "\u52a8\u6001\u5bc6\u7801\u5c06\u4ee5\u77ed\u4fe1\u65b9\u5f0f\u53d1\u9001\uff0c\u8bf7\u6ce8\u610f\u63a5\u6536");
				authCodeReady = true;
				// The button stays unclickable until countdownHandler receives 0.
				authCodeView.setClickable(false);
				new Thread() {
					// Sends 120, 119 and so on down to 0, one per second, so 121 messages reach
					// countdownHandler over about two minutes; the post-decrement ends the loop
					// once 0 has been sent.
					int secondsLeft = 120;

					@Override
					public void run() {
						while (secondsLeft > -1) {
							countdownHandler.sendEmptyMessage(secondsLeft--);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								LogUtil.e(tag, "InterruptedException:" + e);
							}
						}
					}
				}.start();
				break;
			case 55:
				DialogUtil.showToast(LoginActivity.this, "\u52a8\u6001\u5bc6\u7801\u83b7\u53d6\u5931\u8d25");
				authCodeReady = true;
				break;
			case 180:
				DialogUtil.showToast(LoginActivity.this, "\u6ca1\u6709\u627e\u5230\u8be5\u53f7\u7801\u7684\u6ce8\u518c\u4fe1\u606f\uff0c\u8bf7\u786e\u8ba4");
				authCodeReady = true;
				break;
			case 187:
				DialogUtil.showToast(LoginActivity.this, "\u52a8\u6001\u9a8c\u8bc1\u7801\u83b7\u53d6\u8fc7\u9891\uff0c\u8bf730\u5206\u949f\u540e\u518d\u8bd5");
				authCodeReady = true;
				break;
			default:
				DialogUtil.showToast(LoginActivity.this, "\u52a8\u6001\u5bc6\u7801\u83b7\u53d6\u5931\u8d25");
				authCodeReady = true;
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Case 1 is verifyDialogId; the dialog is shown here and also kept in verifyDialog so
		// DialogWaitThread can check it.
		case 1:
			verifyDialog = new LoadingDialog(this, "\u6b63\u5728\u9a8c\u8bc1\u624b\u673a\u53f7\u7801\uff0c\u8bf7\u7a0d\u5019...", false);
			verifyDialog.show();
			dialog = verifyDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 执行登录
	 */
	private void doLogin() {
		// The loading dialog cannot be cancelled by the user; it is closed by the callbacks, by
		// the failure branches below, or by the 60-second timer.
		loginDialog = new LoadingDialog(LoginActivity.this, "\u767b\u5f55\u4e2d...", false);
		loginDialog.setCancelable(false);
		loginDialog.show();
		// The timer only closes the dialog it was created for: if a later doLogin has replaced
		// loginDialog, the identity check fails and the newer dialog stays open.
		final LoadingDialog shownDialog = loginDialog;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loginDialog == shownDialog) {
					dismissLoginDialog();
				}
			}
		}, 1000 * 60);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if (validateInput()) {
			// Local data is wiped when a mobile was saved and either the typed number differs from
			// it (ignoring case) or no contactId was saved. In that case pending tasks, the sync
			// counter, both preference files and the app's file and notice maps are cleared before
			// LoginThread starts.
			if (StringUtil.isNotEmpty(savedMobile) && (!mobileEdit.getText().toString().equalsIgnoreCase(savedMobile) || hasContact == false)) {
				// 本地已保存登录信息，但是输入的手机号码与保存的不相同
				// 用户前后登录的手机号码不一样，则清除数据
				NetTask.pendingTasks.clear();
				GlobalState.pendingSyncRequests = 0;
				app.setClearDataFlag(true);
				SharedPreferences dataPrefs = getSharedPreferences("dataversin", Context.MODE_PRIVATE);
				SharedPreferences.Editor dataEditor = dataPrefs.edit();
				dataEditor.clear();
				dataEditor.commit();
				SharedPreferences configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
				SharedPreferences.Editor configEditor = configPrefs.edit();
				// After config is cleared, firstUsed is written false again so the guide page is
				// not shown on the next launch.
				configEditor.clear();
				configEditor.putBoolean("firstUsed", false);
				configEditor.putBoolean("showBackgroundDialog", true);
				configEditor.commit();
				app.getMyFileMap().clear();
				app.getNoticeSeq().clear();
				Thread loginThread = new LoginThread();
				loginThread.start();
			} else if (-1 == NetworkUtil.getNetworkType(this)) {// 无网络
				dismissLoginDialog();
				if (StringUtil.isEmpty(savedMobile)) {
					// 第一次登录，网络不可用
					NetworkUtil.promptNetworkSettings(this, this.getString(R.string.setnetwork));
				} else {
					if (positiveExit) {// 保存了登录信息，但退出时用户主动退出
						// 提示打开网络后重新登录
						NetworkUtil.promptNetworkSettings(this, this.getString(R.string.setnetwork));
					} else { // 登录退出后非用户主动退出, 则使用本地配置，进入离线模式
						// Status 0 is set before the password is checked for offline use.
						app.setCurrStatus(0);
						String inputPwd = passwordEdit.getText().toString();
						// The saved password is already in its stored hashed form, so input equal
						// to it is kept as typed; any other input is turned into an uppercase MD5
						// first, the same way LoginThread builds the value.
						if (!inputPwd.equals(savedPassword)) {
							inputPwd = StringUtil.md5(inputPwd).toUpperCase();
						}
						String encryptedPwd = CryptoUtil.encrypt("ipii314", inputPwd);// 加密用户输入的密码
						String savedPwd = configPrefs.getString("password", "");// 获取保存的密码
						SharedPreferences.Editor configEditor = configPrefs.edit();
						// The encrypted input must equal the stored value, ignoring case, to open
						// MainActivity without contacting the server.
						if (encryptedPwd.equalsIgnoreCase(savedPwd)) {
							// 密码相同，保存密码设置，进入离线模式
							configEditor.putBoolean("savePwd", savePwd);
							configEditor.commit();
							Intent intent = new Intent(this, MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							DialogUtil.showToast(this, this.getString(R.string.wrongpwd));
						}
					}
				}
			} else {
				// Online path, taken for the same account with a network or for a first login.
				Thread loginThread = new LoginThread();
				loginThread.start();
			}
		} else { // 输入框验证失败
			dismissLoginDialog();
		}
	}

	/**
	 * 取消登录框
	 */
	private void dismissLoginDialog() {
		// Clearing loginDialog after dismissal means the 60-second timer's identity check can no
		// longer match this dialog.
		if (loginDialog != null) {
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
				loginDialog = null;
			}
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// peekDecorView returns null when the window has no decor yet; nothing is done in that
		// case.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear:
			mobileEdit.setText("");
			break;
		case R.id.iv_clear_pwd:
			passwordEdit.setText("");
			break;
		case R.id.tv_top:
			hideKeyboard();
			break;
		// Hides the keyboard, requests a code and empties the field, whatever the result of the
		// request.
		case R.id.tv_auth_code:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mobileEdit.getWindowToken(), 0);
			requestAuthCode();
			passwordEdit.setText("");
			break;
		case R.id.layout_register:
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			intent.putExtra("url", getString(R.string.register_url));
			this.startActivity(intent);
			break;
		case R.id.tv_forgetPwd:
			Intent pwdIntent = new Intent(this, ModifyPasswordActivity.class);
			pwdIntent.putExtra("isFromLogin", true);
			startActivity(pwdIntent);
			break;
		// Switches to code mode: shows the back and code buttons, hides the password links and the
		// register row, and turns the field into plain text with the code hint.
		case R.id.tv_dynamic:
			backButton.setVisibility(View.VISIBLE);
			authCodeView.setVisibility(View.VISIBLE);
			forgetPwdView.setVisibility(View.GONE);
			dynamicView.setVisibility(View.GONE);
			registerLayout.setVisibility(View.GONE);
			loginType = 1;
			if (passwordEdit.hasFocus()) {
				pwdIcon.setImageResource(R.drawable.login_dynamic);
			} else {
				pwdIcon.setImageResource(R.drawable.login_dynamic_un);
			}
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			passwordEdit.setText("");
			passwordEdit.setHint(getResources().getString(R.string.auth_code));
			break;
		// Returns to password mode and restores the masked input type and the password hint.
		case R.id.iv_back:
			backButton.setVisibility(View.GONE);
			authCodeView.setVisibility(View.GONE);
			forgetPwdView.setVisibility(View.VISIBLE);
			dynamicView.setVisibility(View.VISIBLE);
			registerLayout.setVisibility(View.VISIBLE);
			loginType = 0;
			if (passwordEdit.hasFocus()) {
				pwdIcon.setImageResource(R.drawable.login_pwd);
			} else {
				pwdIcon.setImageResource(R.drawable.login_pwd_un);
			}
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit.setText("");
			passwordEdit.setHint(getResources().getString(R.string.password));
			break;
		// Clears the quick-login failure flag before a manual attempt.
		case R.id.tv_login:
			app.setQuickLoginFailed(false);
			doLogin();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { // 按下BACK，同时没有重复
			// The first press of Back kills the app's own process instead of just finishing this
			// activity.
			Process.killProcess(Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the SelectEntActivity launch in EntListCallback; a result code of 200
		// closes this screen.
		if (requestCode == 1 && resultCode == 200) {
			finish();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------
	// 登录入口
	// ------------------------------------------------------------------------------------------------------------------------
	/**
	 * 登录进程
	 */
	public class LoginThread extends Thread {
		@Override
		public void run() {
			// Builds password from the field. In password mode, input equal to the saved password
			// for the same mobile is kept because it is already hashed, and other input becomes
			// its uppercase MD5. In code mode the code is lowercased.
			password = passwordEdit.getText().toString();
			if (savedMobile.equals(mobileEdit.getText().toString())) {
				// 与上次登陆信息相同
				if (loginType == 0) {
					if (password.equals(savedPassword)) {// 输入的密码与上次保存的密码相同
					} else {// 密码与saved不相同 则MD5一下
						password = StringUtil.md5(password).toUpperCase();
					}
				} else if (loginType == 1) {
					password = password.toLowerCase();
				}
			} else {
				// 新登陆信息
				if (loginType == 0) {
					password = StringUtil.md5(password).toUpperCase();
				} else if (loginType == 1) {
					password = password.toLowerCase();
				}
			}

			// The request sends the uppercase MD5 of password, so a freshly typed password reaches
			// it as the uppercase MD5 of its uppercase MD5.
			String phone = mobileEdit.getText().toString();
			EntListHandler entListHandler = new EntListHandler(app, new EntListCallback(), phone);
			entListHandler.requestEntList(phone, StringUtil.md5(password).toUpperCase(), String.valueOf(loginType));
		}
	}

	/**
	 * 企业列表查询回调
	 */
	class EntListCallback extends NetTask {
		@Override
		public void run() {
			// Only the final callback with progress 100 is acted on; result 1 means the list
			// arrived.
			if (getProgress() == 100) {
				if (getResult() == 1) {
					List<EntInfo> list = (List<EntInfo>) getData();
					// Exactly one enterprise logs in directly; any other size, zero included,
					// hands the list to SelectEntActivity together with the share extras and the
					// prepared password.
					if (list.size() == 1) {
						// 只包含一条企业信息
						// 进入企业登录
						entInfo = list.get(0);
						Thread entLogThread = new EntLoginThread();
						entLogThread.start();
					} else {
						// 包含多条企业信息
						// 进入企业选择界面
						dismissLoginDialog();
						app.setTempEntInfo(list);
						Intent intent = new Intent();
						intent.putExtra("isOneFile", isOneFile);
						if (isOneFile) {
							intent.putExtra("shareUri", shareUri);
						} else {
							intent.putParcelableArrayListExtra("shareUris", shareUris);
						}
						intent.putExtra("phone", mobileEdit.getText().toString());
						intent.putExtra("password", password);
						intent.putExtra("loginType", loginType);
						intent.setClass(LoginActivity.this, SelectEntActivity.class);
						startActivityForResult(intent, 1);
					}
				} else {
					// Any failure closes the dialog and shows a toast worded for the current login
					// type.
					dismissLoginDialog();
					if (loginType == 0) {
						Toast.makeText(context, "\u624b\u673a\u53f7\u7801\u6216\u5bc6\u7801\u9519\u8bef", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "\u624b\u673a\u53f7\u7801\u6216\u9a8c\u8bc1\u7801\u9519\u8bef", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * 企业登陆进程
	 */
	public class EntLoginThread extends Thread {
		@Override
		public void run() {
			// 判断是否存在
			loginInfoExists = loginInfoDao.exists(entInfo.getEntId(), mobileEdit.getText().toString());
			LoginRequest loginRequest = new LoginRequest(app, new LoginCallback());
			// The password is hashed again here, as in LoginThread. The return value is only
			// logged, and loginDone is set afterwards to release LoginCallback's wait.
			needSync = loginRequest.login(mobileEdit.getText().toString(), StringUtil.md5(password).toUpperCase(), loginType, entInfo.getEntId(),
					loginInfoExists);
			LogUtil.debug(tag, "<---------------login\u8fd4\u56de--------------->" + needSync);
			loginDone = true;
		}
	}

	/**
	 * 登录回调
	 */
	class LoginCallback extends NetTask {
		@Override
		public void run() {
			if (getProgress() == 100) {
				SharedPreferences.Editor configEditor;
				// The login dialog is closed on both success and failure.
				dismissLoginDialog();
				if (getResult() == 1) {
					configEditor = configPrefs.edit();
					LoginRsp loginRsp = (LoginRsp) getData();
					// The token and contactId go to the application; the same contactId, plus the
					// mobile, password, enterprise and user ids, is committed to config.
					app.setToken(loginRsp.getToken());
					MainApplication.contactId = loginRsp.getContactId();
					configEditor.putLong("contactId", loginRsp.getContactId());
					configEditor.putString("mobile", CryptoUtil.encrypt("ipii314", mobileEdit.getText().toString()));
					if (loginType == 0) {
						configEditor.putString("password", CryptoUtil.encrypt("ipii314", password));
					} else if (loginType == 1) {
						configEditor.putString("password", CryptoUtil.encrypt("ipii314", loginRsp.getPassword()));
					}
					configEditor.putLong("enterpriseID", loginRsp.getEntId());
					configEditor.putString("entName", entInfo.getEntName());
					configEditor.putString("shortEntName", entInfo.getShortName());
					configEditor.putLong("userId", loginRsp.getUserId());
					configEditor.putLong("deptId", loginRsp.getDeptId());
					// Every successful login forces savePwd, autoSync and moreEnt to true and
					// positiveExit to false.
					configEditor.putBoolean("savePwd", true);
					configEditor.putBoolean("autoSync", true);
					configEditor.putBoolean("firstUsed", false);
					// 设置消息提示模式
					configEditor.putInt("msgSoundPlayMode", 3);
					// 设置正常退出
					configEditor.putBoolean("positiveExit", false);
					// 设置多企业
					configEditor.putBoolean("moreEnt", true);
					configEditor.commit();
					app.setEntId(loginRsp.getEntId());
					EntLoginInfo entLoginInfo = new EntLoginInfo();
					entLoginInfo.setEntId(loginRsp.getEntId());
					entLoginInfo.setContactId(loginRsp.getContactId());
					if (loginType == 0) {
						entLoginInfo.setPassWord(password);
					} else if (loginType == 1) {
						entLoginInfo.setPassWord(loginRsp.getPassword());
					}
					entLoginInfo.setLoginStatus(1);
					entLoginInfo.setPhone(mobileEdit.getText().toString());
					entLoginInfo.setUserId(loginRsp.getUserId());
					entLoginInfo.setUserName(entInfo.getUserName());
					entLoginInfo.setEntName(entInfo.getEntName());
					entLoginInfo.setShortEntName(entInfo.getShortName());
					if (loginInfoExists) {
						loginInfoDao.update(entLoginInfo);
					} else {
						loginInfoDao.insert(entLoginInfo);
					}
					// 等待登录线程结束
					while (!loginDone) {
						// Blocks this callback, polling every 500 ms, until EntLoginThread sets
						// loginDone after login returns.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							LogUtil.e(tag, "InterruptedException:" + e);
						}
					}

					app.setManualOffline(false);
					// Direct entry needs a saved mobile, no clear-data flag and both full-sync
					// flags false; the flags default to true, so a missing key forces syncAllData.
					if (!StringUtil.isEmpty(savedMobile) && !app.isClearDataFlag()) {
						if (!dataPrefs.getBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", true) && !dataPrefs.getBoolean("NEED_ENT_DEPT_FULL_SYNC_KEY", true)) {
							enterMain();
						} else {
							syncAllData();
						}
					} else {// 首次登录或已清除数据，强制同步
						syncAllData();
					}
				} else {// 登录失败
					// Resets loginDone so a later attempt waits again; each listed error code
					// picks its own message, and any other code keeps the generic one.
					loginDone = false;
					Integer errorCode = getErrorCode();
					String msg = "\u767b\u5f55\u5931\u8d25";
					if (errorCode == 101) {// 用户名与密码错误
						msg = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef";
					} else if (errorCode == 102) {// 用户名与密码错误
						msg = "\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef";
					} else if (errorCode == 103) {
						msg = "\u7528\u6237\u5df2\u88ab\u7981\u6b62\u767b\u5f55";
					} else if (errorCode == 104) {
						msg = "\u52a8\u6001\u5bc6\u7801\u5df2\u8fc7\u671f";
					} else if (errorCode == 185) {// 验证码错误
						msg = "\u9a8c\u8bc1\u7801\u9519\u8bef";
					}
					DialogUtil.showToast(LoginActivity.this, msg);
				}
			}
		}
	}

	/**
	 * 全量同步企业联系人
	 */
	public void syncContacts() {
		// Runs after syncAllData's extra-info request; on success it clears the contact flag and
		// moves on to syncDepts, so departments always sync after contacts.
		ContactDeptSyncHandler deptHandler = new ContactDeptSyncHandler(app, new NetTask() {
			@Override
			public void run() {
				// 修改同步标志
				if (isSuccess()) {
					SharedPreferences.Editor editor = dataPrefs.edit();
					editor.putBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", false);
					editor.commit();
					syncDepts();
				} else {
					Toast.makeText(LoginActivity.this, "\u5168\u91cf\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT).show();
					// 同步动画消失
					if (syncDialog != null) {
						syncDialog.dismiss();
						syncDialog = null;
					}
				}
			}
		});
		// A request that cannot be sent is handled like a failed sync: a toast is shown and the
		// sync dialog is closed.
		if (!deptHandler.requestContactFull()) {
			Toast.makeText(LoginActivity.this, "\u5168\u91cf\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT).show();
			// 同步动画消失
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
	}

	/**
	 * 全量同步部门信息
	 */
	private void syncDepts() {
		ContactDeptSyncHandler deptHandler = new ContactDeptSyncHandler(app, new NetTask() {
			@Override
			public void run() {
				// 同步完成，进入主界面
				// 修改同步标志
				if (syncDialog != null) {
					syncDialog.dismiss();
					syncDialog = null;
				}
				if (isSuccess()) {
					SharedPreferences.Editor editor = dataPrefs.edit();
					editor.putBoolean("NEED_ENT_DEPT_FULL_SYNC_KEY", false);
					editor.commit();
					enterMain();
				} else {
					Toast.makeText(LoginActivity.this, "\u5168\u91cf\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			}
		});
		if (!deptHandler.requestDeptFull()) {
			Toast.makeText(LoginActivity.this, "\u5168\u91cf\u540c\u6b65\u5931\u8d25", Toast.LENGTH_SHORT).show();
			// 同步动画消失
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
	}

	/**
	 * 执行全量同步服务器数据
	 */
	private void syncAllData() {
		// The dialog and its timer are created only when no sync dialog is open, so repeated calls
		// share one dialog.
		if (syncDialog == null) {
			syncDialog = new LoadingDialog(LoginActivity.this, "\u6570\u636e\u540c\u6b65\u4e2d...", false);
			syncDialog.setCancelable(false);
			syncDialog.show();
			// 新建定时器，2分钟同步超时，自动取消同步提示框
			final Timer timer = new Timer();
			final LoadingDialog shownDialog = syncDialog;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The identity check keeps this timeout from closing a newer dialog
							// made by a later sync.
							if (syncDialog != null && syncDialog == shownDialog && syncDialog.isShowing()) {
								syncDialog.dismiss();
								syncDialog = null;
								Toast.makeText(LoginActivity.this, "\u540c\u6b65\u8d85\u65f6", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			};
			timer.schedule(task, 2 * 60 * 1000);
		}
		ExtInfoRequest extInfoRequest = new ExtInfoRequest(app, new NetTask() {
			@Override
			public void run() {
				// Result 1 starts the contact sync if its flag is set, otherwise the department
				// sync if that flag is set.
				if (getResult() == 1) {
					// 同步企业信息
					if (dataPrefs.getBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", true)) {
						syncContacts();
					} else if (dataPrefs.getBoolean("NEED_ENT_DEPT_FULL_SYNC_KEY", true)) {
						syncDepts();
					}
				} else {
					if (syncDialog != null) {
						syncDialog.dismiss();
						syncDialog = null;
					}
					DialogUtil.showToast(LoginActivity.this, LoginActivity.this.getString(R.string.unConnectToServer));
				}
			}
		});
		// When request returns false, the dialog is closed and the same message as for a server
		// error is shown.
		if (!extInfoRequest.request(this)) {
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
			DialogUtil.showToast(LoginActivity.this, getString(R.string.unConnectToServer));
		}
	}

	/**
	 * 验证密码输入框
	 * 
	 * @return 手机号和密码均已输入时为true
	 */
	public boolean validateInput() {
		boolean successful = false;
		// The mobile is checked after trimming, so spaces alone count as empty; the password is
		// checked exactly as typed.
		String mobile = mobileEdit.getText().toString();// 输入的手机号
		// 验证手机号
		if (StringUtil.isEmpty(mobile.trim())) {
			Toast.makeText(this, this.getString(R.string.mobileHint), Toast.LENGTH_SHORT).show();
			return successful;
		}
		// 验证密码
		String pwd = passwordEdit.getText().toString();
		if (StringUtil.isEmpty(pwd)) {
			if (loginType == 0) {
				Toast.makeText(this, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			}
			return successful;
		}
		successful = true;
		return successful;
	}

	/**
	 * 执行登录跳转
	 */
	public void enterMain() {
		Intent intent = new Intent(this, MainActivity.class);
		// Share extras are forwarded only when the launch intent carried them, using SEND for one
		// file and SEND_MULTIPLE for several; isQuickLogin is always set.
		if (shareUri != null || shareUris != null) {
			intent.putExtra("isOneFile", isOneFile);
			intent.setType("*/*");
			if (isOneFile) {
				intent.setAction("android.intent.action.SEND");
				intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			} else {
				// 多个文件时需要使用不同的action
				intent.setAction("android.intent.action.SEND_MULTIPLE");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
			}
		}
		intent.putExtra("isQuickLogin", true);
		startActivity(intent);
		finish();
	}

	/** 验证码倒计时显示 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				String countdown = msg.what + "\u79d2";
				authCodeView.setText(countdown);
			} else {
				authCodeView.setText(R.string.get_dynamic_state_pwd);
				authCodeView.setClickable(true);
			}
		}
	};

	/**
	 * 监听收到的短信，自动填入验证码
	 */
	class SmsObserver extends ContentObserver {
		private Cursor cursor = null;

		public SmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Changes are ignored outside code mode.
			if (loginType != 1) {
				return;
			}
			try {
				// Newest inbox message first, ordered by _id descending; only the first row's body
				// is read.
				cursor = managedQuery(Uri.parse("content://sms/inbox"), new String[] { "_id", "address", "read", "body" }, null, null, "_id desc");
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToNext(); // 游标移动到第一项
					int indexBody = cursor.getColumnIndex("body");
					final String body = cursor.getString(indexBody);
					// The extracted code is written on the handler's thread, and the cursor is
					// moved to its end.
					handler.post(new Runnable() {
						@Override
						public void run() {
							passwordEdit.setText(StringUtil.extractAuthCode(body));
							passwordEdit.setSelection(passwordEdit.getText().length());
						}
					});
				}
			} catch (Exception e) {
				LogUtil.e(tag, "Exception:" + e.getMessage());
			}
			// On API levels below 14 the cursor is closed here.
			if (android.os.Build.VERSION.SDK_INT < 14 && cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
		// When a password was saved and moreEnt is false, login starts automatically every time
		// the screen resumes.
		if (savePwd && !moreEnt) {
			doLogin();
		}
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		// Pairs with the registration in loadSettings.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
}
