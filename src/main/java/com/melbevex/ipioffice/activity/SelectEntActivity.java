/*
 * Shows the enterprises from application.getTempEntInfo() and, for a tapped one, either returns
 * its id to the caller when started with isFromPwd, or logs in to it. LoginThread sends the login.
 * LoginCallback then saves the account to the "config" preferences and DataVersionDao and starts
 * the server-URL, token and WebSocket chain. If a full-sync flag in "dataversin" is still set, it
 * runs ExtInfoRequest, contact sync and department sync in that order before opening MainActivity.
 * Shared file URIs from the starting intent are passed on to MainActivity. loginDone, loginDialog
 * and syncDialog are shared between the login thread, the network callbacks and the timeouts
 * posted through handler.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DataVersionDao;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.model.EntLoginInfo;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;
import com.melbevex.ipioffice.sync.LoginRequest;
import com.melbevex.ipioffice.sync.ServerUrlRequest;
import com.melbevex.ipioffice.sync.TokenRequest;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.tool.EntInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import statusbar.StatusBarUtil;

public class SelectEntActivity extends Activity implements View.OnClickListener {

	private final String TAG = SelectEntActivity.class.getName();
	private Context context = this;
	private MainApplication application;
	private WebSocketManager webSocketManager;
	private SharedPreferences configPrefs, dataPrefs;
	private DataVersionDao dataVersionDao;
	/**
	 * Written by LoginThread only after login() returns and polled by LoginCallback; volatile so
	 * the write on LoginThread is seen by whichever thread runs the callback.
	 */
	private volatile boolean loginDone = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here, including both
	 * timeouts, run on the main thread.
	 */
	private Handler handler = new Handler();
	private LoadingDialog loginDialog;
	private LoadingDialog syncDialog;
	private Timer syncTimer;

	private List<EntInfo> entInfos;
	private EntAdapter entAdapter;
	private EntInfo selectedEnt;

	private String phone;
	private String password;
	private int loginType;
	/**
	 * True when DataVersionDao already holds a row for the chosen enterprise and phone; it chooses
	 * update versus insert after a successful login.
	 */
	private boolean entExists;
	private boolean fromPwd;
	/**
	 * Defaults to true, so shareUri is read unless the caller explicitly passes false.
	 */
	private boolean isOneFile;
	private Uri shareUri;
	private ArrayList<Uri> shareUris;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_ent);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		application = (MainApplication) getApplication();
		initWebSocket();
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (syncTimer != null) {
			syncTimer.cancel();
		}
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private void initWebSocket() {
		webSocketManager = WebSocketManager.getInstance();
		webSocketManager.setApp(application);
	}

	private void initData() {
		dataVersionDao = new DataVersionDao(context);
		Intent intent = getIntent();
		// In isFromPwd mode the screen only picks an enterprise, so the share extras are never
		// read.
		fromPwd = intent.getBooleanExtra("isFromPwd", false);
		if (!fromPwd) {
			isOneFile = intent.getBooleanExtra("isOneFile", true);
			if (isOneFile) {
				shareUri = intent.getParcelableExtra("shareUri");
			} else {
				shareUris = intent
						.getParcelableArrayListExtra("shareUris");
			}
		}
		configPrefs = getSharedPreferences("config", MODE_PRIVATE);
		dataPrefs = getSharedPreferences("dataversin", MODE_PRIVATE);
		entInfos = application.getTempEntInfo();
		phone = intent.getStringExtra("phone");
		password = intent.getStringExtra("password");
		loginType = intent.getIntExtra("loginType", 0);
		// The adapter and the click handler share this one list, so a position from the list view
		// indexes entInfos directly.
		entAdapter = new EntAdapter(entInfos);
	}

	private void initViews() {
		ImageView backImg = (ImageView) findViewById(R.id.iv_back);
		backImg.setOnClickListener(this);
		if (fromPwd) {
			// Hiding the back arrow pairs with onKeyDown, which swallows Back in this mode, so the
			// caller always gets a choice.
			backImg.setVisibility(View.GONE);
		}
		ListView entList = (ListView) findViewById(R.id.lv_ent);
		entList.setAdapter(entAdapter);
		entList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedEnt = entInfos.get(position);
				if (fromPwd) {
					Intent intent = new Intent();
					intent.putExtra("entId", selectedEnt.getEntId());
					// Result code 200 with the "entId" extra is the reply the isFromPwd caller
					// receives.
					setResult(200, intent);
					finish();
				} else {
					showLoginDialog();
				}
			}
		});
	}

	private void showLoginDialog() {
		loginDialog = new LoadingDialog(this, "登录中...", false);
		loginDialog.setCancelable(false);
		loginDialog.show();
		// The timeout compares against this captured dialog, so it closes only the dialog from
		// this tap. Once dismissLoginDialog nulls the field, or a newer tap replaces it, the
		// delayed runnable does nothing.
		final LoadingDialog shownDialog = loginDialog;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loginDialog == shownDialog) {
					dismissLoginDialog();
				}
			}
		}, 60 * 1000);
		// The dialog is shown before the thread starts, so the callback always has a dialog to
		// dismiss.
		new LoginThread().start();
	}

	private void dismissLoginDialog() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
			loginDialog = null;
		}
	}

	public class LoginThread extends Thread {
		@Override
		public void run() {
			// Runs on LoginThread, so the database lookup stays off the main thread.
			entExists = dataVersionDao.exists(
					selectedEnt.getEntId(), phone);
			LoginRequest loginRequest = new LoginRequest(application,
					new LoginCallback());
			// The password goes out as an upper-case MD5 hex string, never in plain text.
			loginRequest.login(phone, StringUtil.md5(password).toUpperCase(),
					loginType, selectedEnt.getEntId(), entExists);
			// Set after login() returns, whether or not the login succeeded. The callback may run
			// before this point, which is why it polls.
			loginDone = true;
		}
	}

	class LoginCallback extends NetTask {
		@Override
		public void run() {
			// Only progress 100 (a reply arrived) is handled.
			if (getProgress() == 100) {
				dismissLoginDialog();
				// Result 1 is success; any other result takes the error branch and closes this
				// screen.
				if (getResult() == 1) {
					setResult(200);

					SharedPreferences.Editor editor = configPrefs.edit();
					LoginRsp loginRsp = (LoginRsp) getData();

					application.setToken(loginRsp.getToken());
					MainApplication.contactId = loginRsp.getContactId();

					editor.putLong("contactId", loginRsp.getContactId());
					editor.putString("mobile", CryptoUtil
							.encrypt("ipii314", phone));
					// loginType 0 stores the typed password and loginType 1 stores the password
					// from the reply, both encrypted by CryptoUtil under a fixed key string; any
					// other type leaves the stored password unchanged.
					if (loginType == 0) {
						editor.putString("password", CryptoUtil.encrypt("ipii314",
								password));
					} else if (loginType == 1) {
						editor.putString("password", CryptoUtil.encrypt("ipii314",
								loginRsp.getPassword()));
					}
					editor.putLong("enterpriseID", loginRsp.getEntId());
					editor.putLong("userId", loginRsp.getUserId());
					editor.putLong("deptId", loginRsp.getDeptId());
					// SelectDeptActivity reads these two names to label its root department.
					editor.putString("entName", selectedEnt.getEntName());
					editor.putString("shortEntName", selectedEnt.getShortName());
					editor.putBoolean("savePwd", true);
					editor.putBoolean("autoSync", true);
					editor.putBoolean("firstUsed", false);
					editor.putInt("msgSoundPlayMode", 3);
					editor.putBoolean("positiveExit", false);
					editor.putBoolean("moreEnt", true);
					editor.commit();
					application.setEntId(loginRsp.getEntId());
					EntLoginInfo entLoginInfo=new EntLoginInfo();
					entLoginInfo.setEntId(loginRsp.getEntId());
					entLoginInfo.setContactId(loginRsp.getContactId());
					// Uses the same loginType rule as the stored preference, so the DAO row and
					// the preferences agree.
					entLoginInfo.setPassWord(loginType == 1 ? loginRsp.getPassword() : password);
					entLoginInfo.setLoginStatus(1);//登录状态为登录成功
					entLoginInfo.setPhone(phone);
					entLoginInfo.setUserId(loginRsp.getUserId());
					entLoginInfo.setUserName(selectedEnt.getUserName());
					entLoginInfo.setEntName(selectedEnt.getEntName());
					entLoginInfo.setShortEntName(selectedEnt.getShortName());
					if (entExists) {
						dataVersionDao.update(entLoginInfo);
					} else {
						dataVersionDao.insert(entLoginInfo);
					}
					// 等待登录线程结束
					while (!loginDone) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							LogUtil.e(TAG, "InterruptedException:" + e);
						}
					}
					application.setManualOffline(false);
					// Starts an independent chain: ServerUrlRequest, then TokenCallback, then
					// TokenRequest, then ConnectCallback, which connects the WebSocket. The sync
					// decision below does not wait for it.
					requestServerUrls();
					// Both flags default to true, so a device that has never recorded them always
					// runs the full sync after its first login.
					if (dataPrefs.getBoolean(
							"NEED_ENT_CONTACT_FULL_SYNC_KEY",
							true)
							|| dataPrefs
							.getBoolean(
									"NEED_ENT_DEPT_FULL_SYNC_KEY",
									true)) {
						startDataSync();
					} else {
						goToMain();
					}
				} else {
					// Clears the flag so a new attempt polls again rather than passing straight
					// through.
					loginDone = false;
					String reqState = String.valueOf(getErrorCode());
					String toastContent = "登录失败";
					// The error code is the login reply status. Codes 101 and 102 share one
					// message; other codes give the generic text.
					Integer code = Integer.parseInt(reqState);
					if (code == 101) {
						toastContent = "用户名或密码错误";
					} else if (code == 102) {
						toastContent = "用户名或密码错误";
					} else if (code == 103) {
						toastContent = "用户已被禁止登录";
					} else if (code == 104) {
						toastContent = "动态密码已过期";
					} else if (code == 185) {
						toastContent = "验证码错误";
					}
					DialogUtil.showToast(SelectEntActivity.this, toastContent);
					// Every failure code shows its toast and then closes the picker.
					finish();
				}
			}
		}
	}

	/**
	 * Last sync step. On success it clears the department flag and opens MainActivity with the
	 * same share extras as goToMain. On failure the flag stays set, so the next login repeats the
	 * department sync.
	 */
	private void syncDept() {
		ContactDeptSyncHandler syncHandler = new ContactDeptSyncHandler(
				application, new NetTask() {
					@Override
					public void run() {
						if (syncDialog != null) {
							syncDialog.dismiss();
							syncDialog = null;
						}
						if (isSuccess()) {
							SharedPreferences.Editor editor = dataPrefs.edit();
							editor.putBoolean(
									"NEED_ENT_DEPT_FULL_SYNC_KEY",
									false);
							editor.commit();
							Intent intent = new Intent(
									SelectEntActivity.this,
									MainActivity.class);
							if (shareUri != null || shareUris != null) {
								intent.putExtra("isOneFile", isOneFile);
								intent.setType("*/*");
								if (isOneFile) {
									intent.setAction(Intent.ACTION_SEND);
									intent.putExtra(Intent.EXTRA_STREAM,
											shareUri);
								} else {
									intent.setAction(Intent.ACTION_SEND_MULTIPLE);
									intent.putParcelableArrayListExtra(
											Intent.EXTRA_STREAM, shareUris);
								}
							}
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(SelectEntActivity.this, "全量同步失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// False means the request could not be started, so the dialog is closed here; the callback
		// above handles the answer when one arrives.
		if (!syncHandler.requestDeptFull()) {
			Toast.makeText(this, "全量同步失败", Toast.LENGTH_SHORT).show();
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
	}

	/**
	 * Fires after the server URLs are fetched; result 1 moves on to the token request, and
	 * anything else ends the chain silently.
	 */
	private class TokenCallback extends NetTask {
		@Override
		public void run() {
			if (getResult() == 1) {
				requestToken();
			}
		}
	}

	private void requestToken() {
		TokenRequest tokenRequest = new TokenRequest(application,
				new ConnectCallback());
		tokenRequest.request();
	}

	private class ConnectCallback extends NetTask {
		@Override
		public void run() {
			// After the base run, result 1 sets the application's temp status to 1 and then opens
			// the WebSocket.
			super.run();
			if (getResult() == 1) {
				application.setTempStatus((short) 1);
				webSocketManager.connect();
			}
		}
	}

	/**
	 * First sync step. Success clears the contact flag and chains into syncDept, keeping
	 * syncDialog open across both steps; failure closes the dialog.
	 */
	public void syncContacts() {
		ContactDeptSyncHandler syncHandler = new ContactDeptSyncHandler(
				application, new NetTask() {
					@Override
					public void run() {
						if (isSuccess()) {
							SharedPreferences.Editor editor = dataPrefs.edit();
							editor.putBoolean(
									"NEED_ENT_CONTACT_FULL_SYNC_KEY",
									false);
							editor.commit();
							syncDept();
						} else {
							Toast.makeText(SelectEntActivity.this, "全量同步失败",
									Toast.LENGTH_SHORT).show();
							if (syncDialog != null) {
								syncDialog.dismiss();
								syncDialog = null;
							}
						}
					}
				});
		if (!syncHandler.requestContactFull()) {
			Toast.makeText(this, "全量同步失败", Toast.LENGTH_SHORT).show();
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
		}
	}

	/**
	 * The dialog and its 60 s timer are created once; a repeat call reuses the open dialog. The
	 * TimerTask runs off the main thread, so its dialog and toast work is posted through handler.
	 */
	private void startDataSync() {
		if (syncDialog == null) {
			syncDialog = new LoadingDialog(SelectEntActivity.this, "数据同步中...", false);
			syncDialog.setCancelable(false);
			syncDialog.show();
			if (syncTimer != null) {
				syncTimer.cancel();
			}
			// The local reference lets the task cancel its own Timer, even if syncTimer is later
			// replaced.
			final Timer timer = new Timer();
			syncTimer = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The check skips the timeout toast when a sync callback has already
							// closed and nulled the dialog.
							if (syncDialog != null && syncDialog.isShowing()) {
								syncDialog.dismiss();
								syncDialog = null;
								Toast.makeText(SelectEntActivity.this, "同步超时",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					// Cancelling after the single run ends this Timer's background thread;
					// onDestroy cancels one that is still pending.
					timer.cancel();
				}
			}, 60000L);
		}
		ExtInfoRequest extInfoRequest = new ExtInfoRequest(application,
				new NetTask() {
					@Override
					public void run() {
						// On success the flags are re-read: contact sync runs if needed, and it
						// then leads into department sync; otherwise department sync runs alone.
						if (getResult() == 1) {
							if (dataPrefs
									.getBoolean(
											"NEED_ENT_CONTACT_FULL_SYNC_KEY",
											true)) {
								syncContacts();
							} else if (dataPrefs
									.getBoolean(
											"NEED_ENT_DEPT_FULL_SYNC_KEY",
											true)) {
								syncDept();
							}
						} else {
							if (syncDialog != null) {
								syncDialog.dismiss();
								syncDialog = null;
							}
							DialogUtil.showToast(SelectEntActivity.this,
									getString(R.string.unConnectToServer));
						}
					}
				});
		// False means the request was not sent, so the flow stops here with the same message as a
		// failed reply.
		if (!extInfoRequest.request(this)) {
			if (syncDialog != null) {
				syncDialog.dismiss();
				syncDialog = null;
			}
			DialogUtil.showToast(SelectEntActivity.this,
					getString(R.string.unConnectToServer));
		}
	}

	private class EntAdapter extends BaseAdapter {

		private List<EntInfo> entList;

		public EntAdapter(List<EntInfo> entList) {
			this.entList = entList;
		}

		@Override
		public int getCount() {
			return entList.size();
		}

		@Override
		public Object getItem(int position) {
			return entList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, since the list is never reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse their ViewHolder from the tag, so only new rows pay for
			// findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_ent_list, parent, false);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.tv_ent_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			EntInfo entInfo = entList.get(position);
			viewHolder.nameView.setText(entInfo.getEntName());
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void goToMain() {
		Intent intent = new Intent(SelectEntActivity.this, MainActivity.class);
		if (shareUri != null || shareUris != null) {
			intent.putExtra("isOneFile", isOneFile);
			intent.setType("*/*");
			if (isOneFile) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, shareUris);
			}
		}
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only in isFromPwd mode is Back consumed; otherwise it follows the default behaviour.
		if (KeyEvent.KEYCODE_BACK == keyCode && fromPwd) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void requestServerUrls() {
		ServerUrlRequest serverUrlRequest = new ServerUrlRequest(application,
				new TokenCallback());
		serverUrlRequest.requestServerUrls(2);
	}

	@Override
	protected void onResume() {
		ActivityStack.getInstance().setCurrentContext(this);
		super.onResume();
	}
}
