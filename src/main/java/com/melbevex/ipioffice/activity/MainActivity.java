/*
 * Hosts the app's four-tab home screen and coordinates the logged-in session. onCreate loads the
 * stored identity and settings into MainApplication, builds the tabs, registers broadcast
 * receivers, starts NotifyService, warms caches and starts token, sync and update work on
 * background threads. The activity registers itself as a listener on the shared WebSocketManager,
 * and onResponse routes incoming command codes to handlers for message delivery status, online
 * presence and contact or department sync. Pending sync is tracked by flags in the "dataversin"
 * preferences and by MainApplication's sync booleans, which the NetTask callbacks clear when a
 * sync finishes. Timers drive presence polling, login retries and periodic mail checks; onDestroy
 * cancels them and unregisters the receivers.
 */
package com.melbevex.ipioffice.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melbevex.ipimailtool.mail.exception.ConnectionException;
import com.melbevex.ipimailtool.mail.exception.LoginInvalidException;
import com.melbevex.ipimailtool.mail.exception.ServerDownException;
import com.melbevex.ipimailtool.mail.exception.SystemException;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.adapter.ChooseContactForBakAdapter;
import com.melbevex.ipioffice.backup.CallsLogAnalyser;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.dao.ClockRemindDao;
import com.melbevex.ipioffice.dao.GesturePwdDao;
import com.melbevex.ipioffice.dao.MsgDao;
import com.melbevex.ipioffice.dao.MsgRemindDao;
import com.melbevex.ipioffice.dao.UserDataCleaner;
import com.melbevex.ipioffice.dialog.ChooseBackupDialog;
import com.melbevex.ipioffice.dialog.ConfirmDialog;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.dialog.MessageDialog;
import com.melbevex.ipioffice.dialog.UpgradeDialog;
import com.melbevex.ipioffice.model.BakContact;
import com.melbevex.ipioffice.model.BaseMessage;
import com.melbevex.ipioffice.model.Chat;
import com.melbevex.ipioffice.model.ClockRemind;
import com.melbevex.ipioffice.model.GestureInfo;
import com.melbevex.ipioffice.model.GrpContact;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.receiver.HomeKeyEventReceiver;
import com.melbevex.ipioffice.service.NotifyService;
import com.melbevex.ipioffice.sync.ContactDeptSyncHandler;
import com.melbevex.ipioffice.sync.InnerTimeoutHandler;
import com.melbevex.ipioffice.sync.ServerUrlRequest;
import com.melbevex.ipioffice.sync.TokenRequest;
import com.melbevex.ipioffice.sync.UpgradeChecker;
import com.melbevex.ipioffice.util.AckManager;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.AppSessionManager;
import com.melbevex.ipioffice.util.BadgeHelper;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.ClockAlarmScheduler;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.DownloadTask;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.MessageCache;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.SyncHelper;
import com.melbevex.ipioffice.util.mail.AttendanceSettingsSync;
import com.melbevex.ipioffice.view.RoundProgressBar;
import com.melbevex.txl.protocol.message.group.GroupChatMsgRsp;
import com.melbevex.txl.protocol.message.im.ContactStatus;
import com.melbevex.txl.protocol.message.im.GetTokenReq;
import com.melbevex.txl.protocol.message.im.GetTokenRsp;
import com.melbevex.txl.protocol.message.im.NoticeContactsUpdateReq;
import com.melbevex.txl.protocol.message.im.NoticeStatusChangeReq;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.StatusBatchNoticeNewReq;
import com.melbevex.txl.protocol.message.set.ClientAutoUpdateRsp;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import statusbar.StatusBarUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class MainActivity extends TabActivity implements
		TabHost.OnTabChangeListener, ResponseListener, IWeiboHandler.Response {
	private final String TAG = MainActivity.class.getSimpleName();

	public static String BACK_ACTION = "goback";

	/**
	 * Static so the static helpers sendTokenRequest and fetchAttendanceSettings, and the static
	 * AttendanceSettingsTask, can reach the live activity; it is assigned at the start of
	 * initFields.
	 */
	public static Context activityContext;

	private LayoutInflater inflater = null;

	/**
	 * Unselected tab icons, indexed by tab position; this array, imageHighlighted and intentClass
	 * must each have one entry per tabMenu name, because setupTabs and updateTabIcons index all of
	 * them with the same counter.
	 */
	private int[] image = { R.drawable.host_msg_unselect,
			R.drawable.host_work_unselect, R.drawable.host_group_unselect,
			R.drawable.host_person_unselect };
	private int[] imageHighlighted = {
			R.drawable.host_msg_select,
			R.drawable.host_work_select, R.drawable.host_group_select,
			R.drawable.host_person_select };
	/**
	 * Activity launched as the content of each tab, in the same order as the tab names and icons.
	 */
	private Class[] intentClass = { MsgMainActivity.class,
			WorkActivity.class, GroupMainActivity.class,
			PersonMainActivity.class };

	private MessageDialog syncDialog;
	private LoadingDialog syncProgressDialog;

	/**
	 * Tab names from R.array.menuName; each name is also the tab's tag, which onTabChanged matches
	 * to find the tab's index.
	 */
	private String[] tabMenu;// 创建标签页的名称
	private TabHost tabHost;
	/**
	 * Runs the periodic mail check set up in scheduleRefresh; it is created in initFields and
	 * cancelled in onDestroy.
	 */
	private Timer timer;
	/**
	 * Repeating presence poll; schedulePresencePolling replaces it each time it runs, so at most
	 * one poll task is active.
	 */
	private Timer presenceTimer;
	/**
	 * One-shot retry of the launch requests after a failed quick login; reused across retries.
	 */
	private Timer retryTimer;
	/**
	 * Set in onDestroy so scheduleRetry stops scheduling once the activity is gone.
	 */
	private boolean destroyed;

	/**
	 * The "dataversin" preferences that hold the NEED_ENT_* sync flags.
	 */
	private SharedPreferences dataPrefs;
	private SharedPreferences configPrefs;
	private MsgDao msgDao;
	private String enterpriseIdText;

	/**
	 * Shared socket connection; static so sendTokenRequest can use it without an instance.
	 */
	private static WebSocketManager connectionManager;
	private ActionReceiver actionReceiver;
	private TabSwitchReceiver tabSwitchReceiver;
	private IntentFilter intentFilter;

	private UpgradeReceiver upgradeReceiver;// 更新广播
	private UpgradeDialog upgradeDialog;
	/**
	 * The upgrade fields below are filled by UpgradeReceiver and read by showUpgradeDialog and its
	 * listeners.
	 */
	private String downloadUrl;// 更新接口返回的下载地址
	private String newVersionCode;
	private String newFileSize;
	private String publishTime;
	private String updateContent;
	private ImageView img_tip;// 更新提示
	private ChooseBackupDialog chooseBackupDialog;
	private ConfirmDialog backupDialog;
	/**
	 * Contacts offered for backup (all unchecked at first) and the subset the user ticks; both are
	 * rebuilt in showBackupDialog.
	 */
	private List<BakContact> backupContacts = new ArrayList<BakContact>();
	private List<BakContact> selectedBackupContacts = new ArrayList<BakContact>();
	private long contactId;
	/**
	 * Static copy of the enterprise ID, read by sendTokenRequest and AttendanceSettingsTask.
	 */
	private static long enterpriseId;
	private GesturePwdDao gestureDao;
	private ClockRemindDao clockDao;
	/**
	 * Progress view and dialog that exist only after showDownloadDialog runs, which happens on the
	 * forced-update path.
	 */
	private RoundProgressBar progressBar;
	private Dialog DownLoadDialog;

	public static IWeiboShareAPI mWeiboShareAPI;
	/**
	 * Set from the attendance response; a reminder alarm is scheduled only when it is 0.
	 */
	public static int userType;

	/**
	 * Receives progress from DownloadTask during a forced update: what 0 carries a percentage in
	 * arg1, 1 means done, 2 means failed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				int tmp = msg.arg1;
				// Caps progress at 99 while downloading so the bar reaches 100 only on the
				// completion message; arg1 of 100 shows 99.
				progressBar.setProgress(tmp < 100 ? tmp : 99);
				break;

			case 1:
				progressBar.setProgress(100);
				DownLoadDialog.dismiss();
				break;

			case 2:
				DownLoadDialog.dismiss();
				Toast.makeText(activityContext, "下载失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Read from the launch intent's "isQuickLogin" extra; it selects the ExtInfoRequest path in
	 * initAfterLaunch instead of the token request.
	 */
	private boolean quickLogin;
	// 当前界面父布局
	public static ViewGroup rootLayout;
	private Intent intent_share;

	// 显示消息数目
	private TextView unreadMsgCount;

	private MainApplication application;
	// 是否首次进入应用
	public static boolean firstRun = true;

	/**
	 * Sends command 605 with the mobile number, enterprise ID and a fresh sequence number over the
	 * socket. It relies on connectionManager and enterpriseId being set by initFields. When the
	 * connection cannot be ensured, it marks HttpUtil's token as invalid and stale instead, and a
	 * later 605 response in onResponse sets it valid again.
	 */
	public static void sendTokenRequest() {
		GetTokenReq getTokenReq = new GetTokenReq();
		getTokenReq.setCmd(605);
		getTokenReq.setMobile(MainApplication.mobile);
		getTokenReq.setEntId(enterpriseId);
		getTokenReq.setSeq(SeqGenerator.getInstance().nextSeq());
		if (connectionManager.ensureConnected()) {
			connectionManager.sendText(new Gson()
					.toJson(getTokenReq));
		} else {
			HttpUtil.tokenValid = false;
			HttpUtil.tokenStale = true;
		}
	}
	/**
	 * Stays true until the first batch-status response (33066) arrives; until then each 1000 event
	 * restarts presence polling.
	 */
	private boolean statusPolling = true;
	private UserPresentReceiver userPresentReceiver = new UserPresentReceiver();
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Order matters below: initFields sets activityContext, the preferences, tabMenu, the
		// timer and the socket listener that initAfterLaunch, setupTabs, registerReceivers and
		// scheduleRefresh depend on, so it has to run first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		ActivityStack.getInstance().addActivity(this);
		// 沉浸状态栏
		StatusBarUtil.setColor(MainActivity.this,
				ContextCompat.getColor(this, R.color.all_top_bg));
		application = (MainApplication) getApplication();
		configPrefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		// positiveExit and an empty stored mobile both mean no active login; in that case the
		// background tasks are skipped and handleShareIntent sends shares to the login screen.
		boolean positiveExit = configPrefs.getBoolean("positiveExit", false);
		final String mobile = configPrefs.getString("mobile", "");
		initFields();
		initAfterLaunch();
		setupTabs();
		registerDataListeners();
		registerReceivers();
		final Intent intent = new Intent();
		intent.setClass(this, NotifyService.class);
		startService(intent);
		// Loads caches before SyncHelper starts, so the tabs have data to show while sync runs.
		cacheData();
		startDataSync();
		if (!positiveExit && StringUtil.isNotEmpty(mobile)) {
			startBackgroundTasks();
		}
		// 注册微博登录广播
		initWeibo(savedInstanceState);
		// 注册关屏广播
		registerUserPresent();
		// 定时去自动更新
		scheduleRefresh();
		// 显示省电白名单设置弹框
		showBackgroundDialog();
		// Handles a share (ACTION_SEND or ACTION_SEND_MULTIPLE) that launched this activity; later
		// shares arrive through onNewIntent.
		handleShareIntent(intent_share);
	}

	/**
	 * Listens for the device being unlocked so the socket can reconnect right away.
	 */
	private void registerUserPresent() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(userPresentReceiver, filter);
	}

	/**
	 * On each unlock it asks WebSocketManager to try a reconnect; the action check guards against
	 * other broadcasts reaching this receiver.
	 */
	private class UserPresentReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			if ("android.intent.action.USER_PRESENT".equals(action)) {
				// 关屏重连
				WebSocketManager.getInstance().tryReconnect();
			}
		}
	}
	/**
	 * 初始化
	 */
	public void initWeibo(Bundle savedInstanceState){

		//创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// When the Weibo client is not installed, a download listener is registered whose cancel
		// callback does nothing.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				@Override
				public void onCancel() {

				}
			});
		}

		//注册从第三方到微博的通知
		if (savedInstanceState != null) {
			// Runs only when the activity is recreated with saved state; responses that arrive
			// while it is running come through onNewIntent.
			mWeiboShareAPI.handleWeiboResponse(getIntent(), (IWeiboHandler.Response) activityContext);
		}
	}

	/**
	 * Also runs on the retry timer's thread through scheduleRetry, so it has to stay safe to call
	 * off the UI thread; the network work already runs on its own threads.
	 */
	public void initAfterLaunch() {
		// A quick login first fetches extended info, and QuickLoginCallback starts the token
		// request once that succeeds; a normal launch goes straight to startTokenRequest.
		if (quickLogin) {
			new Thread() {
				@Override
				public void run() {
					new ExtInfoRequest(application, new QuickLoginCallback())
							.request(null);
				}
			}.start();
		} else {
			// 获取资源token
			startTokenRequest();
		}
		// 闹钟数据
		clockDao = new ClockRemindDao(activityContext);
		// Seeds a default reminder only when none is stored: clock-in at 09:00, clock-out at
		// 18:00, both on, not manually modified. The attendance response can replace these times
		// later unless the user has edited them.
		if (!clockDao.hasClockRemind()) {
			ClockRemind clockRemind = new ClockRemind();
			clockRemind.setClockIn(1);
			clockRemind.setClockInTime("09:00");
			clockRemind.setClockOut(1);
			clockRemind.setClockOutTime("18:00");
			clockRemind.setManuallyModify(0);
			clockDao.insertClockRemind(clockRemind);
		}
	}

	@Override
	protected void onDestroy() {

		// All five receivers registered in onCreate are unregistered here.
		unregisterReceiver(actionReceiver);
		unregisterReceiver(tabSwitchReceiver);
		unregisterReceiver(upgradeReceiver);
		unregisterReceiver(userPresentReceiver);
		unregisterReceiver(homeKeyReceiver);
		timer.cancel();
		if (presenceTimer != null) {
			presenceTimer.cancel();
		}
		// Set after the timers are cancelled so any later scheduleRetry call returns early.
		destroyed = true;
		if (retryTimer != null) {
			retryTimer.cancel();
		}

		Intent toNotifyService = new Intent();
		toNotifyService.setClass(this, NotifyService.class);
		this.stopService(toNotifyService);

		// Detaches this activity so socket responses no longer reach it.
		connectionManager.removeListener(this);
		NotificationManager notificationManager = (NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications 998 and 999 when the home screen is destroyed.
		notificationManager.cancel(998);
		notificationManager.cancel(999);

		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A contactId of 0 means MainApplication lost its state, for example after the process was
		// recreated, so the ID is reloaded from preferences and the caches rebuilt.
		if (MainApplication.contactId == 0) {
			MainApplication.contactId = configPrefs
					.getLong("contactId", 0);
			cacheData();

		}
		ActivityStack.getInstance().setCurrentContext(this);
		refreshMsgCount(); // update the count displayed in the msg tab
		// After the lock screen is used, the home screen resets to the message tab and clears the
		// flag.
		if (application.isLockScreen()) {
			tabHost.setCurrentTab(0);
			application.setLockScreen(false);
		}
		((NotificationManager) application
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(1000);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code matches a gesture check started by a tab click listener; the tab opens
		// only when NexusActivity returns the paired result code, e.g. 102 with 103 selects tab 2.
		if(requestCode==102 &&resultCode==103){
			tabHost.setCurrentTab(2);
		}else if(requestCode==114 &&resultCode==115){
			tabHost.setCurrentTab(1);
		}else if(requestCode==116 &&resultCode==117){
			tabHost.setCurrentTab(3);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second child in the root layout is an overlay; Back removes it and closes
			// MsgMainActivity's search popup instead of leaving.
			if (rootLayout.getChildCount() == 2) {
				rootLayout.removeViewAt(1);
				MsgMainActivity.closeSearchPopup();
			} else {
				// Sends the task to the background instead of finishing, so the socket session and
				// timers keep running.
				moveTaskToBack(true);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Weibo share result codes: 0 success, 1 cancelled, 2 failed; other codes are ignored.
		switch (baseResp.errCode) {
		case 0:
			showToast("分享成功");
			break;
		case 1:
			showToast("分享取消");
			break;
		case 2:
			showToast("分享失败");
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the session identity and settings that the rest of onCreate relies on. configPrefs
	 * must already be set. The stored mobile is passed through StringUtil.decrypt before it goes
	 * into MainApplication.mobile. The user's name and view level are looked up from the group
	 * contact store by contactId. A default message-remind record is inserted if none exists. The
	 * activity then registers itself on the socket manager and loads the gesture-lock switches.
	 */
	private void initFields() {
		activityContext = MainActivity.this;
		gestureDao = new GesturePwdDao(activityContext);
		intent_share = getIntent();
		// The launch intent is kept in intent_share so showLoginFailed can forward its share
		// extras to the login screen.
		quickLogin = intent_share.getBooleanExtra("isQuickLogin", false);
		rootLayout = (ViewGroup) findViewById(R.id.rl_main_layout);
		inflater = LayoutInflater.from(activityContext);
		dataPrefs = getSharedPreferences("dataversin", Context.MODE_PRIVATE);
		msgDao = new MsgDao(activityContext);
		enterpriseId = configPrefs.getLong("enterpriseID", 0);
		application.setEntId(enterpriseId);
		enterpriseIdText = String.valueOf(enterpriseId);
		String mobileNumber = configPrefs.getString("mobile", "");
		MainApplication.mobile=StringUtil.decrypt("ipii314", mobileNumber);
		contactId = configPrefs.getLong("contactId", 0);
		MainApplication.contactId=contactId;
		String name = application.getGrpContactDao().getName(contactId);
		application.setUserName(name);
		int viewLev = application.getGrpContactDao().getViewLev(contactId);
		application.setViewLev(viewLev);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		application.setDeviceId(deviceId);
		tabMenu = getResources().getStringArray(R.array.menuName);
		timer = new Timer();
		MsgRemindDao msgRemindDao = new MsgRemindDao(activityContext);
		if (!msgRemindDao.hasMsgRemind()) {
			msgRemindDao.insertDefaultRemind();
		}
		application.setMsgRemind(msgRemindDao.getMsgRemind());
		connectionManager = WebSocketManager.getInstance();
		connectionManager.setApp(application);
		connectionManager.addListener(this);
		// 加载手势安全设置
		loadGestureSettings();
	}

	/**
	 * First step of the token chain: fetch server URLs on a worker thread (the argument 3 goes to
	 * requestServerUrls), then TokenCallback asks for a token, and SyncRequestCallback fetches
	 * attendance settings and connects the socket.
	 */
	private void startTokenRequest() {
		new Thread() {
			@Override
			public void run() {
				new ServerUrlRequest(application, new TokenCallback())
						.requestServerUrls(3);
			}
		}.start();
	}

	private void requestToken() {
		new Thread() {
			@Override
			public void run() {
				new TokenRequest(application, new SyncRequestCallback())
						.request();
			}
		}.start();
	}

	private void checkClientUpdate() {
		// A short client version of 0 skips the update check entirely.
		if (application.getShortClientVersion() == 0) {
			return;
		}
		new UpgradeChecker(application, new UpgradeInfoCallback()).check();
	}

	private final HomeKeyEventReceiver homeKeyReceiver = new HomeKeyEventReceiver();

	/**
	 * Registers the in-app action receivers. The upgrade receiver only accepts broadcasts from
	 * senders holding the app's APP_BROADCAST permission. The home-key receiver listens for
	 * ACTION_CLOSE_SYSTEM_DIALOGS.
	 */
	private void registerReceivers() {
		actionReceiver = new ActionReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbevex.ipioffice.action_flush_msg_count");
		intentFilter.addAction("com.melbevex.ipioffice.action_flush_work_msg_for_main");
		intentFilter.addAction("com.melbevex.ipioffice.action_show_backups_dialog");
		intentFilter.addAction("com.melbevex.ipioffice.action_quick_login_failed");
		intentFilter.addAction("com.melbevex.ipioffice.action_get_token");
		// High priority so this receiver runs early among ordered receivers for these actions.
		intentFilter.setPriority(10000);
		registerReceiver(actionReceiver, intentFilter);
		// 注册广播
		tabSwitchReceiver = new TabSwitchReceiver();
		registerReceiver(tabSwitchReceiver, new IntentFilter(
				"com.melbevex.ipioffice.action_show_receiver_tabhost"));
		// 注册升级广播
		upgradeReceiver = new UpgradeReceiver();
		// This local filter shadows the intentFilter field, so the field keeps the action filter
		// built above.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melbevex.ipioffice.action_upgrade_apk");
		intentFilter.setPriority(10000);
		registerReceiver(upgradeReceiver, intentFilter, "com.melbevex.ipioffice.permission.APP_BROADCAST", null);
		registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/**
	 * Called when the activity is brought back with a new intent: handles a fresh share and any
	 * Weibo share response carried in it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleShareIntent(intent);
		mWeiboShareAPI.handleWeiboResponse(intent, (IWeiboHandler.Response) activityContext);
	}

	// 标签事件发生改变的回调
	@Override
	public void onTabChanged(String arg0) {
		// 当前选定的标签事件
		if (StringUtil.isNotBlank(arg0)) {
			// Maps the selected tab's tag (its menu name) back to its index, then restyles the
			// icons.
			for (int i = 0; i < tabMenu.length; i++) {
				if (arg0.equals(tabMenu[i])) {
					tabHost.setCurrentTab(i);
					break;
				}
			}
			updateTabIcons(tabHost);
		}

	}

	/**
	 * Switches back to the last tab recorded by updateTabIcons and clears the showReceiverFlag.
	 */
	private class TabSwitchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppConfig.showReceiverFlag = false;
			tabHost.setCurrentTab(AppConfig.lastTab);
		}
	}

	/**
	 * Each tab gets a custom indicator from getView and an intent from getTabItemIntent. Tabs 1 to
	 * 3 get their own click listeners so a gesture-lock check can run before the switch; tab 0
	 * keeps the default behaviour.
	 */
	private void setupTabs() {
		unreadMsgCount = (TextView) findViewById(R.id.msgtab_count);

		tabHost = getTabHost();
		for (int i = 0; i < tabMenu.length; i++) {// 循环添加tab标签
			TabHost.TabSpec spec = tabHost.newTabSpec(tabMenu[i]);
			spec.setIndicator(getView(i));
			spec.setContent(getTabItemIntent(i));
			tabHost.addTab(spec);
		}

		tabHost.getTabWidget().getChildAt(1).setOnClickListener(groupTabClick);
		tabHost.getTabWidget().getChildAt(2).setOnClickListener(contactTabClick);
		tabHost.getTabWidget().getChildAt(3).setOnClickListener(personTabClick);
		tabHost.setOnTabChangedListener(this);
	}

	/** 设置每个tab里显示的内容 */
	private View getView(int i) {
		View view = inflater.inflate(R.layout.main_tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.tv_tab_mode_img);
		TextView textView = (TextView) view.findViewById(R.id.tv_tab_mode_text);
		textView.setText(tabMenu[i]);
		if (i == 1) {
			img_tip = (ImageView) view.findViewById(R.id.img_tip);
		}
		if (i == 0) {
			imageView.setBackgroundResource(imageHighlighted[i]);
			textView.setTextColor(Color.parseColor("#4576ff"));
		} else {
			imageView.setBackgroundResource(image[i]);
			textView.setTextColor(Color.parseColor("#363d48"));
		}
		view.setId(i);
		return view;

	}

	/** 设置每个TAB Item的内容 */
	private Intent getTabItemIntent(int i) {
		Intent intent = new Intent();
		intent.setClass(activityContext, intentClass[i]);
		return intent;
	}

	// 组织tabHost
	private void updateTabIcons(TabHost tabHost) {
		AppConfig.tabChangeFlag = false;
		AppConfig.currentTab = tabHost.getCurrentTab();
		if (tabHost.getCurrentTab() == 0) {
			AppConfig.lastTab = 0;
		}else if (tabHost.getCurrentTab() == 2) {
			AppConfig.lastTab = 2;
		}
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			if(i ==0|| i ==1 ||i ==2||i==3){
				View view = tabHost.getTabWidget().getChildAt(i);

				ImageView imageView = (ImageView) view
						.findViewById(R.id.tv_tab_mode_img);
				TextView textView = (TextView) view.findViewById(R.id.tv_tab_mode_text);
				if (tabHost.getCurrentTab() == i) {
					imageView.setBackgroundResource(imageHighlighted[i]);
					textView.setTextColor(Color.parseColor("#4576ff"));
				} else {
					imageView.setBackgroundResource(image[i]);
					textView.setTextColor(Color.parseColor("#363d48"));
				}
			}
		}
	}

	/**
	 * Contact tab: when safety is on and the group gesture lock is set, it asks NexusActivity for
	 * the gesture (safety_sign 5, request 102) and onActivityResult opens tab 2 on success;
	 * otherwise it switches at once.
	 */
	private View.OnClickListener contactTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (AppConfig.safetyEnabled && AppConfig.groupGestureEnabled) {
				Intent mintent = new Intent(activityContext,
						NexusActivity.class);
				mintent.putExtra("safety_sign", 5);
				startActivityForResult(mintent, 102);
			} else {
				tabHost.setCurrentTab(2);
			}
		}
	};

	/**
	 * Tab 1 is guarded by the OA gesture switch (safety_sign 7, request 114).
	 */
	private View.OnClickListener groupTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.safetyEnabled && AppConfig.oaGestureEnabled) {
				Intent mintent = new Intent(activityContext,
						NexusActivity.class);
				mintent.putExtra("safety_sign", 7);
				startActivityForResult(mintent, 114);
			} else {
				tabHost.setCurrentTab(1);
			}
		}
	};

	/**
	 * Tab 3 is guarded by the person gesture switch (safety_sign 8, request 116).
	 */
	private View.OnClickListener personTabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppConfig.safetyEnabled && AppConfig.personGestureEnabled) {

				Intent mintent = new Intent(activityContext,
						NexusActivity.class);
				mintent.putExtra("safety_sign", 8);
				startActivityForResult(mintent, 116);
			} else {
				tabHost.setCurrentTab(3);
			}
		}
	};

	private void startDataSync() {
		SyncHelper syncHelper = SyncHelper.getInstance();
		syncHelper.setApplication(application);
		syncHelper.setEnterpriseId(enterpriseIdText);
		syncHelper.start();
	}

	/**
	 * Department caching and the session-list read run on the calling thread; group contacts,
	 * message data and call-log analysis run on a worker thread. startTime is taken first so
	 * msgDataCatch receives the moment loading began. Any Throwable from the worker goes to
	 * CrashHandler instead of ending the process.
	 */
	private void cacheData() {
		application.deptCatch();

		final long startTime = System.currentTimeMillis();

		final List contacts = msgDao.getSessionList();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					application.grpContactCatch();
					application.msgDataCatch(contacts, startTime);
					new CallsLogAnalyser(activityContext).analyse();
				} catch (Throwable throwable) {
					CrashHandler.getInstance().handleException(throwable);
				}
			}
		}).start();
	}

	/**
	 * MessageCache must have its DAO and application set before any send response reaches
	 * handleMessageResponse.
	 */
	private void registerDataListeners() {
		MessageCache.getInstance().setMsgDao(msgDao);
		MessageCache.getInstance().setApplication(application);
	}

	/**
	 * Routes socket responses by command code. Status changes (260), contact updates (261),
	 * message acks (33032, 33079, 33082, 33083) and batch status (33066) each go to a handler. 999
	 * and 1000 broadcast a top-status change with topType 2 or 3. A 1000 event starts presence
	 * polling until the first 33066 batch clears statusPolling.
	 */
	@Override
	public void onResponse(int cmd, Object entity) {
		switch (cmd) {
			case -32163:
				String SSOToken = ((GetTokenRsp) entity).getToken();
				application.setSSOToken(SSOToken);
				HttpUtil.tokenValid = true;
				// The token response marks the HTTP token as both valid and stale, the same stale
				// flag sendTokenRequest sets when it cannot send.
				HttpUtil.tokenStale = true;
				break;
			case 260:
				handleStatusChange(entity);
				break;
			case 261:
				handleContactsUpdate(entity);
				break;
			case 999:
				Intent intentFail = new Intent();
				intentFail.putExtra("topType", 2);
				intentFail.setAction("com.melbevex.ipioffice.action_flush_top_status");
				sendBroadcast(intentFail);
				break;
			case 1000:
				if (statusPolling)
					schedulePresencePolling();
				Intent intent = new Intent();
				intent.putExtra("topType", 3);
				intent.setAction("com.melbevex.ipioffice.action_flush_top_status");
				sendBroadcast(intent);
				break;
			case 33032:
				handleMessageResponse(entity);
				break;
			case 33066:
				statusPolling = false;
				updateContactStatuses(entity);
				break;
			case 33079:
				handleMessageResponse(entity);
				break;
			case 33082:
				handleGroupMsgResponse(entity);
				break;
			case 33083:
				handleAck(entity);
				break;
			default:
				break;
		}
	}

	/**
	 * 更新用户在线状态
	 * @param entity 状态更新对象
	 */
	private void updateContactStatuses(Object entity) {
		StatusBatchNoticeNewReq statusBatchNoticeReq = (StatusBatchNoticeNewReq) entity;
		List<ContactStatus> contactStatus = statusBatchNoticeReq.getContactStatusList();
		for (int i=0; i<contactStatus.size(); i++){
			application.getStatusMap().put(contactStatus.get(i).getContactId(), contactStatus.get(i).getStatus());
		}
	}

	/**
	 * 定时获取所有用户的在线状态
	 * */
	private void schedulePresencePolling() {
		if (presenceTimer != null) {
			presenceTimer.cancel();
		}
		presenceTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				StatusBatchNoticeNewReq req = new StatusBatchNoticeNewReq();
				req.setCmd(298);
				req.setSeq(SeqGenerator.getInstance().nextSeq());
				connectionManager.sendText(new Gson().toJson((req)));
				LogUtil.e("===", "获取所有成员的上线状态请求："+req);
			}
		};
		presenceTimer.schedule(task, 1 * 1000, 10 * 60 * 1000);
	}


	/**
	 * Last link of the token chain: when the token request succeeds (result 1), it loads
	 * attendance settings and opens the socket connection.
	 */
	private class SyncRequestCallback extends NetTask {
		@Override
		public void run() {
			if (getResult() == 1) {
				fetchAttendanceSettings();
				connectionManager.connect();
			}
		}
	}

	/**
	 * Requests a token only when the server-URL lookup succeeded and no SSO token is held yet, so
	 * repeated launches do not fetch a second one.
	 */
	private class TokenCallback extends NetTask {
		@Override
		public void run() {
			if (getResult() == 1 && StringUtil.isEmpty(application.getSSOToken())) {
				requestToken();
			}
		}
	}

	/**
	 * Runs when a department increment sync finishes. The deptSync flag is cleared on success and
	 * failure alike so a new sync can start. On success the pending flag is cleared, command 33029
	 * with result 1 is sent back, and department screens are told to refresh.
	 */
	private class DeptSyncCallback extends NetTask {
		@Override
		public void run() {
			// 所有部门同步
			application.setDeptSync(false);
			if (isSuccess()) {
				SharedPreferences.Editor editor = dataPrefs.edit();
				editor.putBoolean(
						"NEED_ENT_DEPT_INCREMENT_SYNC_KEY", false);
				editor.commit();
				// 向服务器发送响应
				Response response = new Response();
				response.setCmd(33029);
				response.setSeq(0);
				response.setResult(1);
				connectionManager.sendText(
						new Gson().toJson(response));
				broadcastUpdates(1);
			}
		}
	}

	/**
	 * Same pattern for a contact increment sync; on success it also offers to back up contacts
	 * that the server removed.
	 */
	private class ContactIncrementCallback extends NetTask {
		@Override
		public void run() {
			application.setContactSync(false);
			if (isSuccess()) {
				SharedPreferences.Editor editor = dataPrefs.edit();
				editor.putBoolean(
						"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY", false);
				editor.commit();
				// 向服务器发送响应
				Response response = new Response();
				response.setCmd(33029);
				response.setSeq(0);
				response.setResult(1);
				connectionManager.sendText(
						new Gson().toJson(response));
				broadcastUpdates(2);
				showBackupDialog();
			}
		}
	}

	// 通讯录增量同步成功后再同步部门
	private class AllSyncCallback extends NetTask {
		@Override
		public void run() {
			application.setContactSync(false);
			if (isSuccess()) {
				new Thread() {
					@Override
					public void run() {
						if (!new ContactDeptSyncHandler(application,
								new IncrementSyncCallback()).requestDeptIncrement()) {
							application.setDeptSync(false);
						}
					}
				}.start();
			} else {
				application.setDeptSync(false);
			}
		}
	}

	/**
	 * Second stage of the combined sync; on success it clears both pending flags, replies 33029
	 * and broadcasts every dept and contact refresh (type 5).
	 */
	class IncrementSyncCallback extends NetTask {

		@Override
		public void run() {
			application.setDeptSync(false);
			// 通信录
			if (isSuccess()) {
				SharedPreferences.Editor editor = dataPrefs.edit();
				editor.putBoolean(
						"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY", false);
				editor.putBoolean(
						"NEED_ENT_DEPT_INCREMENT_SYNC_KEY", false);
				editor.commit();
				// 向服务器发送响应
				Response response = new Response();
				response.setCmd(33029);
				response.setSeq(0);
				response.setResult(1);
				connectionManager.sendText(
						new Gson().toJson(response));

				broadcastUpdates(5);
				showBackupDialog();
			}
		}
	}

	/**
	 * Turns a successful update-check reply into an upgrade broadcast, with the size formatted by
	 * formatFileSize and the release time formatted as yyyy-MM-dd, so UpgradeReceiver can show the
	 * dialog.
	 */
	class UpgradeInfoCallback extends NetTask {
		@Override
		public void run() {

			if (getResult() == 1 && getData() != null) {
				ClientAutoUpdateRsp updateResponse = (ClientAutoUpdateRsp) getData();
				Intent intent = new Intent();
				intent.setAction("com.melbevex.ipioffice.action_upgrade_apk");
				intent.putExtra("url", updateResponse.getUrl());
				intent.putExtra("version", updateResponse.getVersion());
				intent.putExtra("size", StringUtil.formatFileSize((long) updateResponse
						.getSize()));
				intent.putExtra(
						"distributeTime",
						StringUtil.formatTime(updateResponse
								.getDistributeTime(), "yyyy-MM-dd"));
				intent.putExtra("desc", updateResponse.getDesc());
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Stores the broadcast's upgrade details in the activity fields that showUpgradeDialog and its
	 * listeners read.
	 */
	class UpgradeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.melbevex.ipioffice.action_upgrade_apk")) {
				downloadUrl = intent.getStringExtra("url");
				newVersionCode = intent.getStringExtra("version");
				newFileSize = intent.getStringExtra("size");
				publishTime = intent.getStringExtra("distributeTime");
				updateContent = intent.getStringExtra("desc");
				showUpgradeDialog();
			}
		}
	}

	/**
	 * Shown only when the app needs or must take the update. The dialog text is version, release
	 * time, a blank line, then each non-empty '|'-separated piece of the description on its own
	 * line; e.g. "fix A||fix B" gives two lines.
	 */
	private void showUpgradeDialog() {
		if (application.isNeedUpdateNewApk() || application.isMustUpdate()) {
			StringBuffer textBuffer = new StringBuffer();
			textBuffer.append("版本号：").append(newVersionCode).append("\n");
			textBuffer.append("发布时间：").append(publishTime).append("\n")
					.append("\n");

			String[] split = updateContent.split("\\|");
			for (String string : split) {
				if (StringUtil.isNotEmpty(string)) {
					textBuffer.append(string).append("\n");
				}
			}
			// Line count passed to UpgradeDialog: 5 plus one for each newline in the description,
			// e.g. "a\nb" gives 6.
			int i = 5;
			for (int j = 0; j < updateContent.length(); j++) {
				String str = String.valueOf(updateContent.charAt(j));
				if (str.equals("\n")) {
					i++;
				}

			}
			// An optional update downloads without a progress dialog (no handler). A forced update
			// shows progress through mHandler, and cancelling it exits the process.
			if (!application.isMustUpdate()) {// 可选更新
				upgradeDialog = new UpgradeDialog(this, textBuffer.toString(),
						false, i);
				upgradeDialog.show();
				upgradeDialog.setCancelable(false);
				upgradeDialog
						.setListener(new UpgradeDialog.UpgradeDialogListener() {
							@Override
							public void onConfirm() {
								upgradeDialog
										.dismiss();
								new DownloadTask(activityContext,
										downloadUrl, null).start();
							}

							@Override
							public void onCancel() {
								upgradeDialog.dismiss();
							}
						});
			} else {// 强制更新
				upgradeDialog = new UpgradeDialog(this, textBuffer.toString(),
						true, i);
				upgradeDialog.show();
				upgradeDialog.setCancelable(false);
				upgradeDialog
						.setListener(new UpgradeDialog.UpgradeDialogListener() {
							@Override
							public void onConfirm() {
								upgradeDialog
										.dismiss();
								new DownloadTask(activityContext,
										downloadUrl, mHandler).start();
								showDownloadDialog();
							}

							@Override
							public void onCancel() {
								upgradeDialog.dismiss();
								System.exit(0);// 强制更新，点击取消，退出应用
							}
						});
			}

		}
	}
	/**
	 * Builds the non-cancelable progress dialog that mHandler updates and dismisses.
	 */
	private void showDownloadDialog() {
		View viewLayout = LayoutInflater.from(activityContext).inflate(R.layout.dialog_upgrade_download, null);
		progressBar = (RoundProgressBar) viewLayout.findViewById(R.id.round_progressbar);
		DownLoadDialog = new Dialog(activityContext, R.style.customDialog);
		DownLoadDialog.setContentView(viewLayout);
		DownLoadDialog.setCancelable(false);
		DownLoadDialog.show();
	}

	/**
	 * Copies the stored gesture-lock switches for the current contact into AppConfig; each is true
	 * only when the stored value is exactly 1. The tab click listeners read these switches.
	 */
	private void loadGestureSettings(){
		GestureInfo info = gestureDao
				.getGestureInfo(MainApplication.contactId);
		// 加载手势安全设置
		if(info.safety_sign == 1){
			AppConfig.safetyEnabled = true;
		}else {
			AppConfig.safetyEnabled = false;
		}
		if(info.gesture_group == 1){
			AppConfig.groupGestureEnabled = true;
		}else {
			AppConfig.groupGestureEnabled = false;
		}
		if(info.gesture_oa == 1){
			AppConfig.oaGestureEnabled = true;
		}else {
			AppConfig.oaGestureEnabled = false;
		}
		if(info.gesture_person == 1){
			AppConfig.personGestureEnabled = true;
		}else {
			AppConfig.personGestureEnabled = false;
		}

	}

	/**
	 * Second stage of a full sync. It re-fetches extended info, then requests the full department
	 * list, and ContactSyncCallback finishes the job. Every failure path shows the connection
	 * error and dismisses and nulls the progress dialog so a later full sync can show a new one.
	 * When the first request is sent, InnerTimeoutHandler is armed with NetTimeoutCallback.
	 */
	private void startContactFullSync() {
		ExtInfoRequest extInfoRequest = new ExtInfoRequest(
				application, new NetTask() {
					@Override
					public void run() {
						super.run();
						if (getResult() == 1) {
							ContactDeptSyncHandler handler = new ContactDeptSyncHandler(
									application, new ContactSyncCallback());

							if (!handler.requestDeptFull()) {
								showMessage(getString(R.string.unConnectToServer));
								if (syncProgressDialog != null) {
									syncProgressDialog.dismiss();
									syncProgressDialog = null;
								}
							}
						} else {
							showMessage(getString(R.string.unConnectToServer));
							if (syncProgressDialog != null) {
								syncProgressDialog.dismiss();
								syncProgressDialog = null;
							}
						}
					}
				});
		if (!extInfoRequest.request(this)) {
			showMessage(getString(R.string.unConnectToServer));
			if (syncProgressDialog != null) {
				syncProgressDialog.dismiss();
				syncProgressDialog = null;
			}
		} else {
			InnerTimeoutHandler.init(application,
					new NetTimeoutCallback());
		}
	}

	/**
	 * Dismisses the full-sync progress dialog and shows a network-timeout toast.
	 */
	class NetTimeoutCallback extends NetTask {
		@Override
		public void run() {
			if (syncProgressDialog != null) {
				syncProgressDialog.dismiss();
				syncProgressDialog = null;
			}
			DialogUtil.showToast(MainActivity.this, "网络连接超时！请检查您的网络状态");
		}
	}

	/**
	 * Final step of a full sync: on success it clears both full-sync flags, broadcasts every
	 * refresh, replies 33029 and shows a success toast; otherwise it shows a failure toast. The
	 * progress dialog is dismissed in both cases.
	 */
	private class ContactSyncCallback extends NetTask {
		@Override
		public void run() {
			super.run();
			if (syncProgressDialog != null) {
				syncProgressDialog.dismiss();
				syncProgressDialog = null;
			}
			if (isSuccess()) {
				SharedPreferences.Editor editor = getSharedPreferences(
						"dataversin", Context.MODE_PRIVATE)
						.edit();
				editor.putBoolean(
						"NEED_ENT_CONTACT_FULL_SYNC_KEY",
						false);
				editor.putBoolean(
						"NEED_ENT_DEPT_FULL_SYNC_KEY",
						false);
				editor.commit();
				broadcastUpdates(5);
				Response response = new Response();
				response.setCmd(33029);
				response.setSeq(0);
				response.setResult(1);
				connectionManager.sendText(new Gson().toJson(response));
				DialogUtil.showToast(MainActivity.this, "全量同步成功");
			}else {
				DialogUtil.showToast(MainActivity.this, "全量同步失败");
			}
		}
	}

	/**
	 * Progress 100 means the quick-login request finished. A failure code recorded by the
	 * application sends the user to the login screen. Result 1 starts the token chain and reports
	 * topType 3. Any other result, or an unfinished request, marks the user offline (status 0),
	 * reports topType 2 and retries after 10 seconds.
	 */
	class QuickLoginCallback extends NetTask {
		@Override
		public void run() {
			Intent intent = new Intent();
			if (getProgress() == 100) {

				if (application.isQuickLoginFailed()) {
					int failedCode = application.getQuickLoginFailedCode();
					showLoginFailed(failedCode);
					return;
				}
				if (getResult() == 1) {
					startTokenRequest();
					intent.putExtra("topType", 3);
				} else {
					application.setCurrStatus(0);
					intent.putExtra("topType", 2);
					scheduleRetry();
				}
			} else {
				intent.putExtra("topType", 2);
				application.setCurrStatus(0);
				scheduleRetry();
			}
			intent.setAction("com.melbevex.ipioffice.action_flush_top_status");
			sendBroadcast(intent);

		}
	}

	/**
	 * Codes 101 and 102 give the same wrong-credentials message, 103 login disabled, 104 dynamic
	 * password expired, and any other code a generic failure. Share extras from the launch intent
	 * are copied into the login intent so the share can continue after logging in; this activity
	 * then finishes.
	 */
	private void showLoginFailed(int code) {
		String message;
		switch (code) {
		case 101:
			message = "用户名或密码错误";
			break;
		case 102:
			message = "用户名或密码错误";
			break;
		case 103:
			message = "用户已被禁止登录";
			break;
		case 104:
			message = "动态密码已过期";
			break;
		default:
			message = "登录失败";
		}
		Toast.makeText(activityContext, message, Toast.LENGTH_SHORT).show();
		Bundle data = intent_share.getExtras();
		String action = intent_share.getAction();
		Intent intent = new Intent();
		if (Intent.ACTION_SEND.equals(action)) {
			if (data.containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = (Uri) data
							.getParcelable(Intent.EXTRA_STREAM);
					intent.putExtra("shareUri", uri);
					intent.putExtra("isOneFile", true);
				} catch (Exception e) {
					LogUtil.e(TAG, "Exception:" + e);
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Parcelable> uris = intent_share
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			intent.putParcelableArrayListExtra("shareUris", uris);
			intent.putExtra("isOneFile", false);
		}
		intent.setClass(activityContext, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * One-shot retry of initAfterLaunch after 10,000 ms. The destroyed check matters because
	 * retryTimer is cancelled in onDestroy, and scheduling on a cancelled Timer throws
	 * IllegalStateException.
	 */
	private void scheduleRetry() {
		if (destroyed) {
			return;
		}
		if (retryTimer == null) {
			retryTimer = new Timer();
		}
		retryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				initAfterLaunch();
			}
		}, 10 * 1000);
	}

	/**
	 * Dispatches the five in-app actions registered in registerReceivers to refresh the unread
	 * count, refresh the tab-1 dot, show the backup prompt, log out after a quick-login failure,
	 * or send a token request.
	 */
	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.melbevex.ipioffice.action_flush_msg_count")) {
				refreshMsgCount();
			} else if (intent.getAction().equals(
					"com.melbevex.ipioffice.action_flush_work_msg_for_main")) {
				updateUpgradeTip();
			} else if (intent.getAction().equals(
					"com.melbevex.ipioffice.action_show_backups_dialog")) {
				showBackupDialog();
			} else if (intent.getAction().equals(
					"com.melbevex.ipioffice.action_quick_login_failed")) {
				int code = application.getQuickLoginFailedCode();
				logout(code);
			} else if (intent.getAction().equals(
					"com.melbevex.ipioffice.action_get_token")) {
				sendTokenRequest();
			}

		}
	};

	/**
	 * Decides whether tab 1 shows its dot. In the foreground, a pending update shows it. In the
	 * background, the update flag is cleared. When there is no update to show, activity type 2
	 * also clears the flag and hides the dot; otherwise a new email shows it.
	 */
	private void updateUpgradeTip() {
		boolean isNeedUpgrade = false;
		if (!ActivityStack.getInstance().isInBackground()) {
			if (application.isHasUpdate()) {
				isNeedUpgrade = true;
			}
		} else {
			application.setHasUpdate(false);
			isNeedUpgrade =  false;
		}
		if (!isNeedUpgrade) {
			if (application.getType_activity() == 2) {
				application.setHasUpdate(false);
				isNeedUpgrade = false;
			} else if (application.isHasNewEmail()) {
				isNeedUpgrade = true;
			} else {
				isNeedUpgrade = false;
			}
		}

		if (isNeedUpgrade) {
			img_tip.setVisibility(View.VISIBLE);
		} else {
			img_tip.setVisibility(View.GONE);
		}
	}

	/**
	 * The tab badge hides at 0, shows the number up to 99 and shows "99+" from 100, e.g. 42 shows
	 * "42" and 150 shows "99+". The launcher badge always gets the exact count, except on devices
	 * whose manufacturer string matches the one checked below.
	 */
	private void refreshMsgCount() {
		int count = msgDao.getUnreadCount();
		if (count < 1) {
			unreadMsgCount.setVisibility(View.GONE);
		} else if (count < 100) {
			unreadMsgCount.setVisibility(View.VISIBLE);
			unreadMsgCount.setText("" + count);
		} else {
			unreadMsgCount.setVisibility(View.VISIBLE);
			unreadMsgCount.setText("99+");
		}
		if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			BadgeHelper.setBadgeCount(activityContext, count, null);
		}
	}

	private void showMessage(String message) {
		DialogUtil.showToast(this, message);
	}

	private void showToast(String message) {
		Toast.makeText(activityContext, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Combined increment sync: both sync flags are set to true after the contact request is sent
	 * and reset together if it could not be sent; AllSyncCallback then chains the department
	 * stage.
	 */
	private void syncAll() {
		new Thread() {
			@Override
			public void run() {
				AllSyncCallback callback = new AllSyncCallback();
				ContactDeptSyncHandler contactDeptSyncHandler = new ContactDeptSyncHandler(
						application, callback);
				boolean contactSyncSuc = contactDeptSyncHandler
						.requestContactIncrement();
				application.setContactSync(true);
				application.setDeptSync(true);
				if (!contactSyncSuc) {
					application.setContactSync(false);
					application.setDeptSync(false);
				}
			}
		}.start();
	}

	/**
	 * Department increment sync on a worker thread; the flag is reset when the request could not
	 * be sent, so a later notice can retry.
	 */
	private void syncDepts() {
		new Thread() {
			@Override
			public void run() {
				DeptSyncCallback callback = new DeptSyncCallback();
				ContactDeptSyncHandler deptSyncHandler = new ContactDeptSyncHandler(
						application, callback);

				boolean deptSyncSuc = deptSyncHandler.requestDeptIncrement();
				application.setDeptSync(true);
				if (!deptSyncSuc) {
					application.setDeptSync(false);
				}
			}
		}.start();
	}

	/**
	 * Contact increment sync on a worker thread with the same flag handling.
	 */
	private void syncContacts() {
		new Thread() {
			@Override
			public void run() {
				ContactIncrementCallback callback = new ContactIncrementCallback();
				ContactDeptSyncHandler contactDeptSyncHandler = new ContactDeptSyncHandler(
						application, callback);
				boolean contactSyncSuc = contactDeptSyncHandler
						.requestContactIncrement();
				application.setContactSync(true);
				if (!contactSyncSuc) {
					application.setContactSync(false);
				}
			}
		}.start();
	}

	/**
	 * Runs in order on one thread: resume pending sync, check for an update, clear web caches,
	 * refresh the access token.
	 */
	private void startBackgroundTasks() {
		new Thread() {
			@Override
			public void run() {
				checkPendingSync();
				checkClientUpdate();
				clearWebCache();
				refreshAccessToken();
			}
		}.start();
	}

	/**
	 * Fetches a new access token once the time since last_time reaches the stored expires_in. With
	 * nothing stored, both default to 0, so the first run always fetches. A reply that does not
	 * parse to an object leaves the stored values unchanged.
	 */
	private void refreshAccessToken() {
	    long currentTime = System.currentTimeMillis();
		long lastTime = configPrefs.getLong("last_time", 0);
        long expiresIn = configPrefs.getLong("expires_in", 0);
        if ((currentTime - lastTime) >= expiresIn) {
            String result = HttpUtil.fetchAccessToken();
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject != null) {
              String access_token = jsonObject.getString("access_token");
              long expires_in = jsonObject.getLong("expires_in");
              SharedPreferences.Editor editor = configPrefs.edit();
              editor.putString("access_token", access_token);
              editor.putLong("expires_in", expires_in);
              editor.putLong("last_time", currentTime);
              editor.commit();
            }
        }
    }
	/**
	 * Deletes the WebView databases, the current cache directory and the older webviewCache
	 * directory; failures while deleting the databases are ignored.
	 */
	private void clearWebCache() {
        try {
            activityContext.deleteDatabase("webview.db");
            activityContext.deleteDatabase("webviewCache.db");
        } catch (Exception exception) {
            // do nothing
        }

        File cacheDir = new File(CacheDirUtil.getInstance().getCachePath(activityContext));
        File oldCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
        if (cacheDir.exists()) {
            CacheDirUtil.getInstance().delete(cacheDir);
        }
        if (oldCacheDir.exists()) {
            CacheDirUtil.getInstance().delete(oldCacheDir);
        }
    }

    /**
     * Resumes syncs flagged as pending in a previous session, like handleContactsUpdate does for
     * live notices. Both flags pending starts a combined sync unless both syncs are already
     * running. A single flag starts only the matching increment sync.
     */
    private void checkPendingSync() {
		if (getPrefBoolean(
				"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY")
				&& getPrefBoolean(
						"NEED_ENT_DEPT_INCREMENT_SYNC_KEY")) {
			if (!application.isDeptSync()
					|| !application.isContactSync()) {
				syncByType(5);
			}
		} else if (getPrefBoolean(
				"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY")) {
			if (!application.isContactSync()) {
				syncByType(2);
			}
		} else if (getPrefBoolean(
				"NEED_ENT_DEPT_INCREMENT_SYNC_KEY")) {
			if (!application.isDeptSync()) {
				syncByType(1);
			}
		}
	}

	/**
	 * Routes a shared file or files. Without an active login (positiveExit set or no stored
	 * mobile), it disconnects, closes network handlers, opens LoginActivity and finishes.
	 * Otherwise it opens SystemShareActivity with the URIs. Errors while reading a single shared
	 * file are ignored.
	 */
	private void handleShareIntent(Intent i) {
		SharedPreferences myPrefs = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		boolean positiveExit = myPrefs.getBoolean("positiveExit", false);
		String mobile = myPrefs.getString("mobile", "");
		Bundle data = i.getExtras();
		String action = i.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (data.containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = (Uri) data
							.getParcelable(Intent.EXTRA_STREAM);
					Intent mi = new Intent();
					mi.putExtra("shareUri", uri);
					mi.putExtra("isOneFile", true);
					if (positiveExit || StringUtil.isEmpty(mobile)) {
						connectionManager.disconnect();
						BaseNetHandler.closeAll();
						mi.setClass(activityContext, LoginActivity.class);
						startActivity(mi);
						finish();
					} else {
						mi.setClass(activityContext, SystemShareActivity.class);
						startActivity(mi);
					}
				} catch (Exception e) {
				}
			}

		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Parcelable> uris = i
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			Intent si = new Intent();
			si.putParcelableArrayListExtra("shareUris", uris);
			si.putExtra("isOneFile", false);
			if (positiveExit || StringUtil.isEmpty(mobile)) {
				connectionManager.disconnect();
				BaseNetHandler.closeAll();
				si.setClass(activityContext, LoginActivity.class);
				startActivity(si);
				finish();
			} else {
				si.setClass(activityContext, SystemShareActivity.class);
				startActivity(si);
			}
		}
	}

	/**
	 * Matches a send response to the cached message by sequence number; unknown sequences are
	 * ignored. Result 1 marks the message sent (1) and anything else failed (-1). Only Chat
	 * messages are saved. The status-refresh broadcast is sent only when the app is in the
	 * foreground and the open chat is the message's conversation.
	 */
	private void handleMessageResponse(Object entity) {
		Response response = (Response) entity;
		int seq = response.getSeq();
		BaseMessage message = MessageCache.getInstance().getMessage(seq);
		if (message != null) {
			LogUtil.info(TAG, "消息发送收到服务器响应,状态status = " + message.getStatus()
					+ ",消息seq = " + message.getSeq());
			if (response.getResult() == 1) {
				message.setStatus(1);
			} else {
				message.setStatus(-1);
			}
			if (message instanceof Chat) {
				msgDao.updateChat((Chat) message);
			}
			if (!application.isInBackground()
					&& application.getChatUid() == message.getTbId()) {
				sendBroadcast(new Intent(
						"com.melbevex.ipioffice.action_flush_status"));
			}
		}
	}

	/**
	 * One group response covers several messages: its single result sets the same status on every
	 * cached message whose sequence it lists.
	 */
	private void handleGroupMsgResponse(Object entity) {
		LogUtil.info(TAG, "固定群消息发送成功:" + entity);
		GroupChatMsgRsp response = (GroupChatMsgRsp) entity;
		int status = response.getResult() == 1 ? 1
				: -1;
		int[] seqs = response.getSeqs();
		for (int i = 0; i < seqs.length; i++) {
			BaseMessage message = MessageCache.getInstance().getMessage(seqs[i]);

			if (message != null) {
				message.setStatus(status);
				if (message instanceof Chat) {
					msgDao.updateChat((Chat) message);
				}
				if (!application.isInBackground()
						&& application.getChatUid() == message.getTbId()) {
					sendBroadcast(new Intent(
							"com.melbevex.ipioffice.action_flush_status"));
				}
			}
		}
	}

	/**
	 * Only a successful ack (result 1) removes the sequence from AckManager.
	 */
	private void handleAck(Object entity) {
		Response response = (Response) entity;
		if (response.getResult() == 1) {
			AckManager.getInstance().acknowledge(response.getSeq());
		}
	}

	private boolean getPrefBoolean(String keyValue) {
		return dataPrefs.getBoolean(keyValue, false);
	}

	/**
	 * Full logout after a quick-login failure. It finishes every activity, stops NotifyService,
	 * clears the message cache, marks the session and sync helper as logged out and the user as
	 * manually offline, disconnects, opens LoginActivity, then shows the message for the failure
	 * code.
	 */
	private void logout(int code) {
		ActivityStack.getInstance().finishAll();
		Intent toNotifyService = new Intent();
		toNotifyService.setClass(this, NotifyService.class);
		activityContext.stopService(toNotifyService);
		MessageCache.getInstance().clear();
		AppSessionManager.getInstance().setLoggedOut(true);

		SyncHelper.getInstance().setLoggedOut(true);
		application.setManualOffline(true);
		MainActivity.connectionManager.disconnect();
		BaseNetHandler.closeAll();
		Intent intent = new Intent(activityContext, LoginActivity.class);
		startActivity(intent);

		String msg = "登录失败";
		if (code == 101) {
			msg = "用户名或密码错误";
		} else if (code == 102) {
			msg = "用户名或密码错误";
		} else if (code == 103) {
			msg = "用户已被禁止登录";
		} else if (code == 104) {
			msg = "动态密码已过期";
		}
		Toast.makeText(activityContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Status 0 removes the contact from the online map; any other status is stored for that
	 * contact ID.
	 */
	private void handleStatusChange(Object entity) {
		NoticeStatusChangeReq noticeReq = (NoticeStatusChangeReq) entity;
		if (noticeReq.getStatus() == 0) {
			application.getStatusMap().remove(Long.valueOf(noticeReq.getContactId()));
		} else {
			application.getStatusMap().put(noticeReq.getContactId(), noticeReq.getStatus());
		}
	}

	/**
	 * Handles a server notice of directory changes. Types 1, 2 and 5 first save the matching
	 * pending flags, so checkPendingSync can resume them after a restart, then start a sync unless
	 * one is already running. Types 7 and 8 sync without saving a flag. Type 9 asks the user to
	 * run a full sync.
	 */
	private void handleContactsUpdate(Object entity) {
		NoticeContactsUpdateReq updateRequest = (NoticeContactsUpdateReq) entity;
		SharedPreferences.Editor editor = dataPrefs.edit();

		switch (updateRequest.getUtype()) {

		case 1:
			editor.putBoolean(
					"NEED_ENT_DEPT_INCREMENT_SYNC_KEY", true);
			editor.commit();
			if (!application.isDeptSync()) {
				syncByType(1);
			}
			break;

		case 2:
			editor.putBoolean(
					"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY",
					true);
			editor.commit();
			if (!application.isContactSync()) {
				syncByType(2);
			}
			break;

		case 5:
			editor.putBoolean(
					"NEED_ENT_DEPT_INCREMENT_SYNC_KEY", true);
			editor.putBoolean(
					"NEED_ENT_CONTACT_INCREMENT_SYNC_KEY",
					true);
			editor.commit();
			if (!application.isDeptSync()
					|| !application.isContactSync()) {
				syncByType(5);
			}
			break;

		case 7:
			if (!application.isDeptSync()) {
				syncByType(7);
			}
			break;

		case 8:
			if (!application.isContactSync()) {
				syncByType(8);
			}
			break;

		case 9:

			showCloudSyncPrompt();
			break;
		}
	}

	/**
	 * Non-cancelable prompt; it has only a confirm action, which starts the full sync.
	 */
	private void showCloudSyncPrompt() {
		syncDialog = new MessageDialog(activityContext,"云端数据有更新，请同步？");
		syncDialog.show();
		syncDialog.setCancelable(false);
		syncDialog.setMessageListener(
				new MessageDialog.MessageListener() {

					@Override
					public void onConfirm() {
						syncDialog.dismiss();
						startFullSync();
					}
				});
	}

	/**
	 * Maps a sync type to a worker: 1 and 7 sync departments, 2 and 8 sync contacts, 5 syncs both;
	 * other values do nothing.
	 */
	private void syncByType(int syncType) {
		switch (syncType) {

		case 1:
		case 7:
			syncDepts();
			break;

		case 2:
		case 8:
			syncContacts();
			break;

		case 5:
			syncAll();
			break;
		}
	}

	/**
	 * First stage of a full sync. It shows the progress dialog unless one is already open, clears
	 * local department data, re-fetches extended info, then requests the full contact list, and on
	 * success continues with startContactFullSync. Failure paths show a message and dismiss and
	 * null the dialog.
	 */
	private void startFullSync() {
		if (syncProgressDialog == null) {
			syncProgressDialog = new LoadingDialog(activityContext,
					"正在全量同步数据，请稍候...",false);
			syncProgressDialog.show();
			syncProgressDialog.setCancelable(false);
		}

		new UserDataCleaner(this).clearDepartmentData();
		ExtInfoRequest extInfoRequest = new ExtInfoRequest(
				application, new NetTask() {
					@Override
					public void run() {
						super.run();
						if (getResult() == 1) {
							ContactDeptSyncHandler handler = new ContactDeptSyncHandler(
									application, new NetTask() {
										@Override
										public void run() {
											super.run();
											if (isSuccess()) {
												startContactFullSync();
											} else {
												showMessage("全量同步失败");
												if (syncProgressDialog != null) {
													syncProgressDialog
															.dismiss();
													syncProgressDialog = null;
												}
											}
										}
									});

							if (!handler.requestContactFull()) {
								showMessage("全量同步失败");
								if (syncProgressDialog != null) {
									syncProgressDialog.dismiss();
									syncProgressDialog = null;
								}
							}

						} else {
							showMessage(getString(R.string.unConnectToServer));
							if (syncProgressDialog != null) {
								syncProgressDialog.dismiss();
								syncProgressDialog = null;
							}
						}
					}

				});

		if (!extInfoRequest.request(this)) {
			showMessage(getString(R.string.unConnectToServer));
			if (syncProgressDialog != null) {
				syncProgressDialog.dismiss();
				syncProgressDialog = null;
			}
		} else {
			InnerTimeoutHandler.init(application,
					new NetTimeoutCallback());
		}
	}

	/**
	 *
	 * 显示待备份联系人
	 *
	 */
	private void showBackupDialog() {
		if (application.getBakContactMap().size() > 0) {
			selectedBackupContacts.clear();
			backupContacts.clear();
			int i = 0;
			for (GrpContact grpContact : application.getBakContactMap().values()) {
				if (grpContact != null) {
					BakContact bakContact = new BakContact(
							grpContact.get_id(), grpContact.getName(),
							grpContact.getPhone(), false);
					backupContacts.add(bakContact);
				}
				i++;
			}
			if (backupDialog != null && backupDialog.isShowing()) {
				backupDialog.dismiss();
				backupDialog = null;
			}
			if (chooseBackupDialog != null && chooseBackupDialog.isShowing()) {
				chooseBackupDialog.dismiss();
				backupDialog = null;
			}
			backupDialog = new ConfirmDialog(
					activityContext, "云端已删除部分联系人，是否将其转储到手机通讯录？", "确定", "取消");

			backupDialog.show();

			backupDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm() {
					backupDialog.dismiss();
					backupContacts();
				}

				@Override
				public void onCancel() {
					backupDialog.dismiss();
					application.getBakContactMap().clear();
				}
			});
		}
	}

	/**
	 * Lists the removed contacts with checkboxes. Tapping a row flips its checked flag based on
	 * the checkbox's current state, and the adapter redraws. On confirm, the ticked contacts are
	 * added through the personal contact DAO and the personal contact list is told to refresh. The
	 * backup map and list are then cleared.
	 */
	private void backupContacts() {
		chooseBackupDialog = new ChooseBackupDialog(activityContext,
				backupContacts);
		chooseBackupDialog.show();

		final ListView listView = (ListView) chooseBackupDialog
				.findViewById(R.id.listview_dailog);
		final ChooseContactForBakAdapter adapter = new ChooseContactForBakAdapter(
				activityContext, backupContacts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
				BakContact bc = (BakContact) parent
						.getItemAtPosition(position);
				if (cb.isChecked()) {
					bc.setCheck(false);
				} else {
					bc.setCheck(true);
				}
				adapter.notifyDataSetChanged();
			}
		});

		chooseBackupDialog
				.setListener(new ChooseBackupDialog.ChooseBackupListener() {
					@Override
					public void onConfirm() {
						chooseBackupDialog.dismiss();
						for (int i = 0; i < backupContacts.size(); i++) {
							if (backupContacts.get(i).isCheck()) {
								selectedBackupContacts
										.add(backupContacts.get(i));
							}
						}
						if (selectedBackupContacts.size() > 0) {
							application.getPerDao().addContacts(
									selectedBackupContacts);
							Intent intent = new Intent(
									"com.melbevex.ipioffice.action_action_flush_personcontact");
							sendBroadcast(intent);
						}

						application.getBakContactMap().clear();
						backupContacts.clear();
					}
				});

	}

	/**
	 * Sends refresh broadcasts by reusing one Intent and changing its action before each send.
	 * Type 1 sends the two department actions, type 2 the contact and name actions, type 5 all
	 * four.
	 */
	private void broadcastUpdates(int type) {
		Intent intent = new Intent();
		switch (type) {
		case 1:
			intent.setAction("com.melbevex.ipioffice.action_update_user_dept");
			sendBroadcast(intent);
			intent.setAction("com.melbevex.ipioffice.action_update_all_dept");
			sendBroadcast(intent);
			break;

		case 2:
			intent.setAction("com.melbevex.ipioffice.action_update_all_contact");
			sendBroadcast(intent);
			intent.setAction("com.melbevex.ipioffice.action_flush_name");
			sendBroadcast(intent);
			break;

		case 5:
			intent.setAction("com.melbevex.ipioffice.action_update_all_dept");
			sendBroadcast(intent);
			intent.setAction("com.melbevex.ipioffice.action_update_user_dept");
			sendBroadcast(intent);
			intent.setAction("com.melbevex.ipioffice.action_flush_name");
			sendBroadcast(intent);
			intent.setAction("com.melbevex.ipioffice.action_update_all_contact");
			sendBroadcast(intent);
			break;
		}
	}

	/**
	 * Runs on the refresh timer's thread. It syncs mail, then records whether new mail exists; the
	 * tip update is posted to the UI thread because it touches views. Mail-library exceptions are
	 * ignored, which leaves the new-mail flag unchanged.
	 */
	protected void checkNewEmail() {
		AttendanceSettingsSync.syncMail(enterpriseIdText,contactId,application.getVersionName(),application);
			try {
				if (AttendanceSettingsSync.hasNewMail()) {
					application.setHasNewEmail(true);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUpgradeTip();
						}
					});
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_flush_img_tip_for_email");
					application.sendBroadcast(intent);
				} else {
					application.setHasNewEmail(false);
				}
			} catch (SystemException | LoginInvalidException | ConnectionException | ServerDownException e) {
			}
	}
	/**
	 * Requests the attendance settings and applies them to the reminder alarm. It runs on the
	 * executor passed in fetchAttendanceSettings.
	 */
	private static class AttendanceSettingsTask extends AsyncTask {

		private WeakReference<MainActivity> activityRef;
        private MainActivity activity;

        AttendanceSettingsTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
			this.activity = activityRef.get();
        }

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Builds the request, signs it over the listed fields with a fixed key, and adds the
		 * signature as "sign"; if signing fails, "sign" is an empty string. The body is posted to
		 * the OA server's /oa_api path. A copy without the token is logged.
		 */
		protected String requestAttendanceSettings(Void... url) {
			String result = null;
			try {
				JSONObject param = new JSONObject();
				param.put("requestInter", "attendanceSettingSync");
				param.put("channel", "ipioa_android");
				param.put("token", activity.application.getSSOToken());
				param.put("eid", enterpriseId);
				param.put("version", activity.application.getVersionName());
				param.put("source", "wap");
				param.put("type", "0");
				try {
					result = SignUtil.sign(
							param,
							"requestInter,channel,eid,token,version,source,type",
							"YOUR_OA_SIGN_KEY");
				} catch (JSONException e) {
					LogUtil.e(activity.TAG, "JSONException" + e);
					result = "";
				} catch (Exception e) {
					LogUtil.e(activity.TAG, "Exception" + e);
					result = "";
				}
				param.put("sign", result);
				result = JSON.toJSONString(param);
				// 日志中不输出token
				JSONObject logParam = (JSONObject) param.clone();
				logParam.remove("token");
				LogUtil.e(activity.TAG, "请求参数：" + JSON.toJSONString(logParam));
				result = HttpUtil
						.post(activity.application.getOaServerUrl() + "/oa_api", result);
				LogUtil.e(activity.TAG, "获取打卡提醒信息返回结果：" + result);
				if (StringUtil.isNotEmpty(result)) {
					JSONObject resultJson = JSON.parseObject(result);
					String resultCode = resultJson.getString("resultCode");
					// userType is taken from any non-empty reply, even one whose resultCode is not
					// 200.
					userType = resultJson.getIntValue("userType");
					if (StringUtil.isNotEmpty(resultCode)) {
						if ("200".equals(resultCode)) {
							String oneStartTime = resultJson.getString("oneStartTime");
							String twoEndTime = resultJson.getString("twoEndTime");
							String workDayList = resultJson.getString("workDayList");
							// On resultCode "200" the application's clock list is replaced by
							// workDayList. The reminder times come from oneStartTime and
							// twoEndTime unless the user edited them by hand, in which case the
							// stored reminder is kept.
							List<String> list = JSONArray.parseArray(workDayList, String.class);
							activity.application.getClockList().clear();
							activity.application.getClockList().addAll(list);
							ClockRemind clockRemind;
							if (!activity.clockDao.isManuallyModified()) {
								clockRemind = new ClockRemind();
								clockRemind.setClockIn(1);
								clockRemind.setClockInTime(oneStartTime);
								clockRemind.setClockOut(1);
								clockRemind.setClockOutTime(twoEndTime);
								activity.clockDao.updateClockTimes(clockRemind);
							} else {
								clockRemind = activity.clockDao.getClockRemind();
							}
							if (userType == 0) {
								ClockAlarmScheduler.getInstance().scheduleClockReminder(activityContext, clockRemind);
							}
						}
					}
				}

			} catch (Throwable throwable) {
				CrashHandler.getInstance().handleException(throwable);
			}
			return null;
		}

		/**
		 * Checks only that the activity still exists and is not finishing; it makes no UI change.
		 */
		protected void onSettingsResult(String result) {
			MainActivity hostActivity = activityRef.get();
			if (hostActivity != null) {
				if (hostActivity.isFinishing()) {
					return;
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return requestAttendanceSettings((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSettingsResult((String) result);
		}

	}

	/**
	 * Static so SyncRequestCallback can call it. It casts activityContext, so it needs a
	 * MainActivity to have run initFields first. Each call creates a new cached thread pool to run
	 * the task.
	 */
	public static void fetchAttendanceSettings() {
		new AttendanceSettingsTask((MainActivity) activityContext).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
	}

	// 显示已打开省电白名单的弹框
	private void showBackgroundDialog() {
		// 已显示过省电白名单弹框
		boolean b = configPrefs.getBoolean(
				"showBackgroundDialog", false);
		// The flag is saved before the dialog is built, so the battery-whitelist prompt appears
		// only once per install, even if it is never dismissed.
		if (b) {
			return;
		}
		SharedPreferences.Editor edit = configPrefs.edit();
		edit.putBoolean("showBackgroundDialog", true);
		edit.commit();
		final Dialog dialog = new Dialog(activityContext, R.style.customDialog);
		View view = LayoutInflater.from(activityContext).inflate(
				R.layout.dialog_background_set, null);
		// "Details" opens RemindSetActivity; "Got it" only closes the dialog.
		view.findViewById(R.id.tv_detail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				activityContext.startActivity(new Intent(activityContext, RemindSetActivity.class));
			}
		});
		view.findViewById(R.id.tv_know).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	// 定时刷新
	private void scheduleRefresh() {
		// Interval in milliseconds fixed when the timer is scheduled, e.g. syncInterval 5 gives
		// 300,000 ms; the first run comes 10 seconds after scheduling.
		int intervel = AttendanceSettingsSync.syncInterval * 60 * 1000;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					// Waits in one-second steps until the application has a message session ID, so
					// the mail sync below does not run before the session exists.
					while (application.getMsgSessionId() == 0) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					LogUtil.info(TAG, "InterruptedException:" + e);
				}
				// The first run after process start does one mail sync before the regular check;
				// firstRun is static, so a recreated activity skips it.
				if (firstRun) {
					firstRun = false;
					AttendanceSettingsSync.syncMail(
							enterpriseIdText,contactId,
							application.getVersionName(),application);
				}
				// Later readers of syncInterval see 5 instead of 0; this timer's period was
				// already fixed when it was scheduled.
				if(AttendanceSettingsSync.syncInterval==0){
					AttendanceSettingsSync.syncInterval=5;
				}
				if(application.isCanGetEmail()){
					checkNewEmail();
				}
			}
		}, 10000, intervel);
	}

}
