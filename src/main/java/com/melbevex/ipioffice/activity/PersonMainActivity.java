/*
 * Shows the signed-in user's personal menu: name, position, avatar and presence status, with rows
 * that open other screens and a panel for sharing the app. onCreate calls initData before
 * initViews because the views read the app object, the repository, contactId, userName and
 * position that initData fills in. Tapping the avatar opens a status popup. A choice either sends
 * a status change through the shared WebSocketManager or, when the current status is 0, first runs
 * QuickLoginThread. The status icon and text are redrawn in onResponse, which this activity
 * receives as a listener it adds in initData and removes in onDestroy.
 */
package com.melbevex.ipioffice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.sync.ContactPhotoRequest;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.ContactDao;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.net.ExtInfoRequest;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.AvatarCache;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.StorageUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.AppHelper;
import com.melbevex.ipioffice.util.AvatarUtil;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.constant.DefaultResources;
import com.melbevex.ipioffice.constant.AppConfig;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.view.RoundedImageView.RoundedImageView;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.StatusChangeReq;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人菜单主页
 * 
 */
public class PersonMainActivity extends Activity implements View.OnClickListener,
		ResponseListener {
	/**
	 * Kept as a field so the inner classes and listeners can build toasts, intents and inflaters
	 * from this activity.
	 */
	private Context context = this;
	/**
	 * Created during field initialisation on the UI thread, so runnables that QuickLoginThread
	 * posts to it run on the UI thread.
	 */
	private Handler handler = new Handler();
	private MainApplication app;
	private RoundedImageView avatarImage; // 头像
	private ImageView statusIcon; // 用户当前状态图标
	private TextView initialText; // 头像上的姓名
	private ContactChangeReceiver receiver; // 广播接收器
	private String userName;
	private TextView positionText; // 职位
	private String position;
	private TextView nameText; // 用户姓名
	// 状态菜单窗口
	private PopupWindow statusPopup;
	private View statusDialog;
	private ContactDao contactRepository;
	// 分享控件
	private IWXAPI wxApi; // 微信API
	private Tencent tencent;
	private ViewGroup rootView;
	/**
	 * Inflated once on first use by showShareMenu and then reused; it is attached to and detached
	 * from rootView rather than shown as a dialog.
	 */
	private View shareView;
	/**
	 * Copied from MainApplication.contactId in initData and copied again when the name-change
	 * broadcast arrives.
	 */
	private long contactId;
	private Bitmap avatarBitmap; // 头像

	/**
	 * Must run before any share to WeChat, since wxApi stays null until here; onCreate calls it
	 * last, and share clicks can only come after onCreate.
	 */
	private void registerWeChat() {
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * The app status is set before the request is built, so the status sent always equals the
	 * argument. The icon and text change only when the reply arrives in onResponse.
	 */
	private void changeStatus(int status) {
		app.setCurrStatus(status);
		StatusChangeReq statusChangeReq = new StatusChangeReq();
		statusChangeReq.setCmd(0x010a);
		// Each request takes the next number from the shared SeqGenerator, so every request sent
		// through the socket gets its own sequence value.
		statusChangeReq.setSeq(SeqGenerator.getInstance().nextSeq());
		statusChangeReq.setContactId(contactId);
		statusChangeReq.setStatus(app.getCurrStatus());
		statusChangeReq.setToken(app.getMsgSessionId());
		WebSocketManager.getInstance().sendText(
				new Gson().toJson(statusChangeReq));
	}

	// 加载头像
	private void loadAvatar(long contactId) {
		// Runs on the background threads started by initViews and onResume; when the download
		// finishes, the queued AvatarLoadTask receives the result and updates the views.
		ContactPhotoRequest photoRequest = new ContactPhotoRequest(app, null);
		photoRequest.queuePhotoDownload(contactId, new AvatarLoadTask());
	}

	/**
	 * Builds a webpage message with the logo thumbnail from getLogoBytes; true sends it to the
	 * timeline scene, false to a chat session.
	 */
	private void shareToWeChat(boolean isFriendCircle) {
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = "http://www.share-site.example";
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = "艾办－企业办公专家";
		msg.description = app.getShareInfoMore();
		msg.thumbData = getLogoBytes();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage";
		req.message = msg;
		if (isFriendCircle) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		wxApi.sendReq(req);
		// The installed check runs after sendReq, so it only adds a toast and does not decide
		// whether the request is sent.
		if (!isWeChatInstalled(context)) {
			Toast.makeText(context, "未安装微信，请先安装", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Scans every installed package for an exact name match. It returns false when the package
	 * list is null or empty, or when no entry matches.
	 */
	public static boolean isWeChatInstalled(Context context) {
		final String tag = "com.tencent.mm";
		List<PackageInfo> pinfo = context.getPackageManager()
				.getInstalledPackages(0);
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				if (pn.equals(tag)) {
					return true;
				}
			}
		}

		return false;
	}

	// 注册广播
	private void registerContactReceiver() {
		// Listens only for the name-flush action; onDestroy unregisters this same receiver field,
		// so the receiver must be created here before it is destroyed.
		receiver = new ContactChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevex.ipioffice.action_flush_name");
		registerReceiver(receiver, filter);
	}

	/**
	 * Uses the application context so the SDK instance does not hold this activity.
	 */
	private Tencent startQQ() {
		return Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
	}

	/* 分享到QQ好友或QQ空间 */
	private void shareToQq(boolean isToQzone) {
		// The keys are the Tencent SDK's bundle keys. The Qzone branch adds the local logo PNG
		// that initData writes and the longer share text, and the friend branch uses the shorter
		// text; each branch sets its own cflag value.
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "艾办－企业办公专家");
		params.putString("targetUrl", "http://www.share-site.example");
		if (!isToQzone) {
			params.putString("summary", app.getShareInfo());
			params.putInt("cflag", 2);
		} else {
			params.putString("imageUrl", logoPath);
			params.putString("summary", app.getShareInfoMore());
			params.putInt("cflag", 1);
		}
		tencent.shareToQQ((Activity) context, params,
				new ShareListener());
	}

	/**
	 * All three callbacks are empty, so success, error and cancel of a QQ share make no visible
	 * change.
	 */
	private class ShareListener implements IUiListener {

		@Override
		public void onComplete(Object arg0) {
		}

		@Override
		public void onError(UiError arg0) {
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * Set in initData to the app's main directory plus logo.png; shareToQq passes this path as the
	 * image for Qzone shares.
	 */
	private String logoPath;

	/**
	 * Every menu row, and later the avatar, routes its taps to this activity's onClick; name and
	 * position come from the values initData loaded.
	 */
	private void initViews() {
		rootView = (ViewGroup) findViewById(R.id.rl_main);
		LinearLayout myInfoLayout = (LinearLayout) findViewById(R.id.myinfo_layout);
		myInfoLayout.setOnClickListener(this);
		LinearLayout contactPersonLayout = (LinearLayout) findViewById(R.id.contact_person_layout);
		contactPersonLayout.setOnClickListener(this);
		LinearLayout buyPhoneLayout = (LinearLayout) findViewById(R.id.buy_phone_layout);
		buyPhoneLayout.setOnClickListener(this);
		LinearLayout specialityLayout = (LinearLayout) findViewById(R.id.specialty_layout);
		specialityLayout.setOnClickListener(this);
		LinearLayout safetyLayout = (LinearLayout) findViewById(R.id.safety_layout);
		safetyLayout.setOnClickListener(this);
		LinearLayout setLayout = (LinearLayout) findViewById(R.id.set_layout);
		setLayout.setOnClickListener(this);
		LinearLayout manageLayout = (LinearLayout) findViewById(R.id.manage_layout);
		manageLayout.setOnClickListener(this);
		LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
		aboutLayout.setOnClickListener(this);
		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		shareLayout.setOnClickListener(this);
		positionText = (TextView) findViewById(R.id.tv_position);
		positionText.setText(position);
		nameText = (TextView) findViewById(R.id.tv_person_name);
		nameText.setText(userName);
		// 设置头像
		avatarImage = (RoundedImageView) findViewById(R.id.img_person_photo);
		initialText = (TextView) findViewById(R.id.tv_img_name);
		// The repository photo decides the first image. When it is null, a default avatar chosen
		// from the mobile number is shown, and the download result later replaces it through
		// AvatarLoadTask.
		avatarBitmap = contactRepository.queryPhoto(contactId);

		if (avatarBitmap == null) { // 头像还未加载，显示默认头像
			avatarImage.setImageResource(AvatarUtil
					.getDefaultAvatar(MainApplication.mobile));
			new Thread(new Runnable() {
				public void run() {
					loadAvatar(contactId);
				}
			}).start();
		} else { // 头像已加载，显示头像
			avatarImage.setImageBitmap(avatarBitmap);
		}
		avatarImage.setOnClickListener(this);
		statusIcon = (ImageView) findViewById(R.id.iv_group_contact_state);
		// The shown status is set to the current status so the app-wide shown value matches the
		// icon drawn below.
		app.setShowStatus(app.getCurrStatus());
		statusIcon.setImageResource(AppHelper.getStatusIcon(app
				.getCurrStatus()));
		statusText = (TextView) findViewById(R.id.tv_status);
		statusText.setText(AppHelper.getStatusText(app.getCurrStatus()));
	}

	private TextView statusText;

	private void initData() {
		// The listener is added before initViews assigns statusIcon, so a message that arrives in
		// between finds statusIcon null; cases 999 and 1000 check for that.
		WebSocketManager.getInstance().addListener(this);
		app = (MainApplication) getApplication();
		contactRepository = new ContactDao(this);
		userName = app.getUserName();
		contactId = MainApplication.contactId;
		position = contactRepository.getPosition(contactId);
		tencent = startQQ();
		// 保存logo到本地，分享到QQ空间时使用
		logoPath = StorageUtil.getMainDir(context) + "logo.png";
		File logoFile = new File(logoPath);
		if (!logoFile.exists()) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo);
			try {
				// The stream is closed in the finally block even when compress returns false or
				// throws; open and write errors are caught and ignored, so a failure leaves no
				// logo file at logoPath.
				FileOutputStream out = new FileOutputStream(logoFile);
				try {
					if (bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
						out.flush();
					}
				} finally {
					out.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes the logo resource again on each call and returns the compressed bytes from
	 * AvatarUtil, which the WeChat and Weibo messages use as their thumbnail.
	 */
	private byte[] getLogoBytes() {
		Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo);
		return AvatarUtil.compressBitmap(logoBitmap, 30);
	}

	/* 分享到新浪微博 */
	private void shareToWeibo() {
		// Relies on MainActivity's static mWeiboShareAPI having been created already. registerApp
		// runs only when checkEnvironment passes, but the request below is sent in both cases.
		boolean flag = MainActivity.mWeiboShareAPI.checkEnvironment(true);

		if (flag) {
			MainActivity.mWeiboShareAPI.registerApp();
		}

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); // 初始化微博的分享消息
		WebpageObject url = new WebpageObject();
		url.description = app.getShareInfoMore();
		url.title = "艾办－企业办公专家";
		url.actionUrl = "http://www.share-site.example";
		url.thumbData = getLogoBytes();
		url.identify = "webpage";
		weiboMessage.mediaObject = url;

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as this request's transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		MainActivity.mWeiboShareAPI.sendRequest(request);
	}

	private void showShareMenu() {
		// The panel is built and its click listeners wired only once, and each later call reuses
		// the same view.
		if (shareView == null) {
			shareView = LayoutInflater.from(context).inflate(
					R.layout.view_share, null);
			RelativeLayout rlWeiXin = (RelativeLayout) shareView
					.findViewById(R.id.rl_weixin);
			rlWeiXin.setOnClickListener(this);
			RelativeLayout rlPYQ = (RelativeLayout) shareView
					.findViewById(R.id.rl_pyq);
			rlPYQ.setOnClickListener(this);
			RelativeLayout rlQQ = (RelativeLayout) shareView
					.findViewById(R.id.rl_qq);
			rlQQ.setOnClickListener(this);
			RelativeLayout rlKJ = (RelativeLayout) shareView
					.findViewById(R.id.rl_qzone);
			rlKJ.setOnClickListener(this);
			RelativeLayout rlWeibo = (RelativeLayout) shareView
					.findViewById(R.id.rl_weibo);
			rlWeibo.setOnClickListener(this);
			RelativeLayout rlCopy = (RelativeLayout) shareView
					.findViewById(R.id.rl_copy);
			rlCopy.setOnClickListener(this);
			RelativeLayout rlSms = (RelativeLayout) shareView
					.findViewById(R.id.rl_sms);
			rlSms.setOnClickListener(this);
			TextView tvCancel = (TextView) shareView
					.findViewById(R.id.tv_cancel);
			tvCancel.setOnClickListener(this);
			View viewGray = shareView.findViewById(R.id.view_gray);
			viewGray.setOnClickListener(this);
		}
		// Every share item, cancel and the gray backdrop remove the panel again in onClick; the
		// back key also removes it.
		rootView.addView(shareView);
	}

	// 弹出或关闭状态切换窗口
	private void toggleStatusPopup() {
		// A second tap while the popup shows closes it; otherwise a new PopupWindow is built each
		// time around the one statusDialog view.
		if (statusPopup != null && statusPopup.isShowing()) {
			statusPopup.dismiss();
		} else {
			statusPopup = new PopupWindow(this);
			// With a background drawable set, outside-touchable and focusable let taps outside the
			// popup dismiss it.
			statusPopup.setBackgroundDrawable(new BitmapDrawable());
			statusPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			statusPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			statusPopup.setOutsideTouchable(true);
			statusPopup.setFocusable(true);
			statusPopup.setContentView(statusDialog);
			statusPopup.setAnimationStyle(R.style.status_animation_preview);
			statusPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			statusPopup.showAtLocation(statusIcon, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			statusPopup.update();
		}
	}

	/**
	 * Disables avatar taps on the UI thread, runs the blocking ExtInfoRequest on this worker
	 * thread, then posts a runnable that re-enables taps and resets the status to 0 if the request
	 * failed. QuickLoginCallback can also re-enable taps.
	 */
	class QuickLoginThread extends Thread {
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					avatarImage.setClickable(false);
				}
			});
			ExtInfoRequest request = new ExtInfoRequest(app,
					new QuickLoginCallback());
			// Blocks this worker thread until the request returns; success is final so the posted
			// runnable can read it.
			final boolean success = request.request(null);

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!success) {
						app.setCurrStatus(0);
					}
					avatarImage.setClickable(true);
				}
			});
		}
	}

	/**
	 * The list rows come from buildStatusList, and the keys "image" and "text" map each row's icon
	 * and label into status_item.
	 */
	private void initStatusDialog() {
		statusDialog = LayoutInflater.from(this).inflate(
				R.layout.status_dialog, null);
		Button statusCanle = (Button) statusDialog
				.findViewById(R.id.status_cancle);
		statusCanle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
			}
		});
		final ListView statusList = (ListView) statusDialog
				.findViewById(R.id.status_list);
		statusList.setAdapter(new SimpleAdapter(this, buildStatusList(),
				R.layout.status_item, new String[] { "image", "text" },
				new int[] { R.id.iv_status_icon, R.id.tv_status_text }));
		statusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (statusPopup != null && statusPopup.isShowing()) {
					statusPopup.dismiss();
				}
				// The network counts as available whenever getNetworkType returns anything other
				// than -1.
				boolean networkAvailable = (-1 != NetworkUtil.getNetworkType(context) ? true
						: false);
				int newStatus = 0;
				// Row 0 maps to status 1 and row 1 to status 2; any other row leaves 0. For
				// example, tapping the second row gives 2, and nothing is sent if the current
				// status is already 2.
				switch (position) {
				case 0:
					newStatus = 1;
					break;
				case 1:
					newStatus = 2;
					break;
				default:
					break;
				}

				if (newStatus != app.getCurrStatus()) {
					if (networkAvailable) {
						// 当前为离线状态时需先快速登录
						if (app.getCurrStatus() == 0) {
							app.setTempStatus((short) newStatus);
							QuickLoginThread thread = new QuickLoginThread();
							thread.start();
						} else {
							changeStatus(newStatus);
						}
					} else {
						Toast.makeText(context, "当前网络不可用，更改状态失败",
								Toast.LENGTH_SHORT).show();
						app.setCurrStatus(0);
						statusIcon.setImageResource(R.drawable.status_l_free);
					}
				}
			}
		});
	}

	/**
	 * Builds one row per entry of statusIcons, reading statusTexts at the same index, so
	 * statusTexts must be at least as long. Row order fixes the position-to-status mapping in
	 * onItemClick.
	 */
	private List<Map<String, Object>> buildStatusList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < DefaultResources.statusIcons.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", DefaultResources.statusIcons[i]);
			map.put("text", DefaultResources.statusTexts[i]);
			list.add(map);
		}
		return list;
	}

	@Override
	public void onResponse(int status, Object data) {
		switch (status) {
		case 33034:
			Response resp = (Response) data;
			// On result 1, the status set in changeStatus is recorded in the app's status map for
			// this contact and drawn. Any other result or a null reply resets the status to 0 and
			// draws that instead.
			if (resp != null && resp.getResult() == 1) { // 修改状态成功
				int iconResId = AppHelper.getStatusIcon(app.getCurrStatus());
				app.getStatusMap().put(contactId, app.getCurrStatus());

				app.setShowStatus(app.getCurrStatus());
				statusIcon.setImageResource(iconResId);
				statusText
						.setText(AppHelper.getStatusText(app.getCurrStatus()));
			} else {
				app.setCurrStatus(0);
				int iconResId = AppHelper.getStatusIcon(0);
				app.setShowStatus(0);
				statusIcon.setImageResource(iconResId);
				statusText
						.setText(AppHelper.getStatusText(app.getCurrStatus()));
			}
			break;
		// The status map entry for this contact becomes 0, while the icon and text show whatever
		// the current status is.
		case 999:
			app.getStatusMap().put(contactId, 0);
			if (statusIcon != null) {
				app.setShowStatus(app.getCurrStatus());
				statusIcon.setImageResource(AppHelper.getStatusIcon(app
						.getCurrStatus()));
				statusText
						.setText(AppHelper.getStatusText(app.getCurrStatus()));
			}
			break;
		case 1000:
			int iconResId = AppHelper.getStatusIcon(app.getCurrStatus());
			app.getStatusMap().put(contactId, app.getCurrStatus());
			if (statusIcon != null) {
				app.setShowStatus(app.getCurrStatus());
				statusIcon.setImageResource(iconResId);
				statusText
						.setText(AppHelper.getStatusText(app.getCurrStatus()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * At progress 100, a failed quick login is reported by broadcast, and avatar taps are left for
	 * QuickLoginThread's posted runnable to restore. Otherwise result 1 reconnects the WebSocket,
	 * and any other result or progress resets the status to 0 and re-enables taps.
	 */
	class QuickLoginCallback extends NetTask {
		@Override
		public void run() {
			if (getProgress() == 100) {
				if (app.isQuickLoginFailed()) {
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_quick_login_failed");
					context.sendBroadcast(intent);
				} else {
					if (getResult() == 1) {
						WebSocketManager.getInstance().connect();
					} else {
						app.setCurrStatus(0);
					}
					avatarImage.setClickable(true);
				}
			} else {
				app.setCurrStatus(0);
				avatarImage.setClickable(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves the menu rows, the avatar and the share panel items, and a fresh
		// Intent is built for each tap.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.myinfo_layout: // 我的信息页面
			intent.setClass(context, MyInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.contact_person_layout: // 联系人页面
			intent.setClass(context, PersonContactActivity.class);
			startActivity(intent);
			break;
		case R.id.buy_phone_layout: // 申请电话号码页面
			// This row and the personalisation row open the same web screen and differ only in the
			// type extra, 103 or 104.
			intent.putExtra("type", 103);
			intent.putExtra("isBuyPhone", true);
			intent.setClass(context, WebWorkStreamActivity.class);
			startActivity(intent);
			break;
		case R.id.specialty_layout: // 个性化设置
			intent.putExtra("type", 104);
			intent.putExtra("isBuyPhone", true);
			intent.setClass(context, WebWorkStreamActivity.class);
			startActivity(intent);
			break;
		case R.id.safety_layout: // 安全中心页面
			intent.setClass(context, SafetyMainActivity.class);
			startActivity(intent);
			break;
		case R.id.set_layout: // 设置页面
			intent.setClass(context, SetMainActivity.class);
			startActivity(intent);
			break;
		case R.id.manage_layout: // 账号管理页面
			intent.setClass(context, AccountManageActivity.class);
			startActivity(intent);
			break;
		case R.id.about_layout: // 关于我们页面
			intent.setClass(context, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.share_layout:
			showShareMenu();
			break;
	    case R.id.img_person_photo:
	    	// 点击头像，弹出状态切换窗口
	    	toggleStatusPopup();
	    	break;
		case R.id.rl_weixin: // 分享到微信好友
			shareToWeChat(false);
			rootView.removeView(shareView);
			break;
		case R.id.rl_pyq: // 分享到朋友圈
			shareToWeChat(true);
			rootView.removeView(shareView);
			break;
		case R.id.rl_qq: // 分享到QQ好友
			shareToQq(false);
			rootView.removeView(shareView);
			break;
		case R.id.rl_qzone: // 分享到QQ空间
			shareToQq(true);
			rootView.removeView(shareView);
			break;
		case R.id.rl_weibo: // 分享到新浪微博
			shareToWeibo();
			rootView.removeView(shareView);
			break;
		case R.id.rl_copy:
			ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText("http://www.share-site.example");
			Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
			rootView.removeView(shareView);
			break;
		case R.id.rl_sms:
			// With the safety setting on, the SMS share first goes through NexusActivity for a
			// result with request code 106; otherwise it opens contact selection directly with the
			// share-SMS flag.
			boolean isSafeMode = AppConfig.safetyEnabled;
			if (isSafeMode) {
				Intent intentSms = new Intent(this, NexusActivity.class);
				intentSms.putExtra("safety_sign", 106);
				startActivityForResult(intentSms, 106);
			} else {
				Intent smsIntent = new Intent(this, ChooseContactActivity.class);
				smsIntent.putExtra("choose_type", 3);
				smsIntent.putExtra("msg_type", 3);
				smsIntent.putExtra(DefaultResources.SHARE_SMS_KEY, true);
				startActivity(smsIntent);
			}
			rootView.removeView(shareView);
			break;
		// A tap on the gray backdrop and a tap on cancel both just close the share panel.
		case R.id.view_gray:
		case R.id.tv_cancel:
			rootView.removeView(shareView);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initData must fill app, the repository and user fields before
		// initViews reads them, and initStatusDialog must build statusDialog before the avatar
		// popup can show it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_person_main);
		ActivityStack.getInstance().addActivity(this);
		initData(); // 取用户数据
		initViews(); // 初始化主界面布局
		registerContactReceiver(); // 注册广播
		initStatusDialog(); // 初始化状态dialog
		registerWeChat(); // 注册微信
	}

	@Override
	protected void onDestroy() {
		// Undoes the stack entry, the receiver and the socket listener added during creation, so
		// this instance gets no further broadcasts or socket callbacks.
		ActivityStack.getInstance().removeActivity(this);
		unregisterReceiver(receiver);
		WebSocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes statusDialog if it is attached to rootView, then the share panel, and
		// returns true so nothing else happens. In every other case the method returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (statusDialog != null) {
				if (rootView.indexOfChild(statusDialog) != -1) {
					rootView.removeView(statusDialog);
					return true;
				}
			}
			if (shareView != null) {
				if (rootView.indexOfChild(shareView) != -1) {
					rootView.removeView(shareView);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(context);
		// Counts as logged in only when contactId is nonzero and the mobile number is non-empty;
		// otherwise the avatar views are left as they are.
		if (MainApplication.contactId != 0 && StringUtil.isNotEmpty(MainApplication.mobile)) { // 已登录
			// Checks the in-memory bitmap cache on every resume. On a miss, initials on a
			// background picked from the mobile number stand in until the download finishes.
			avatarBitmap = app.getBitmapFromMemCache(contactId);
			if (avatarBitmap == null) { // 头像还未加载，显示默认头像
				initialText.setBackgroundResource(AvatarUtil.getAvatarBackground(MainApplication.mobile));
				initialText.setText(StringUtil.getShortName(userName));
				initialText.setVisibility(View.VISIBLE);
				// Any throwable from the download is passed to CrashHandler, so it does not end
				// this worker thread uncaught.
				new Thread(new Runnable() {
					public void run() {
						try {
							loadAvatar(contactId);
						} catch (Throwable t) {
							CrashHandler.getInstance().handleException(t);
						}
					}
				}).start();
			} else { // 头像已加载，显示头像
				initialText.setVisibility(View.GONE);
				avatarImage.setImageBitmap(avatarBitmap);
			}
		}
	}

	// 头像下载后设置头像
	class AvatarLoadTask extends NetTask {
		/**
		 * Acts only when the download result is 1: it shows the decoded avatar, hides the
		 * initials, and stores a second decoded bitmap in AvatarCache under the contact id as a
		 * string. Other results leave the default image shown.
		 */
		@Override
		public void run() {
			if (getResult() == 1) { // 头像下载成功
				byte[] avatar = (byte[]) getData();
				Bitmap avatarBitmap = AvatarUtil.toBitmap(avatar);
				avatarImage.setImageBitmap(avatarBitmap);
				initialText.setVisibility(View.GONE);

				AvatarCache.getInstance().put(String.valueOf(contactId),
						BitmapFactory.decodeByteArray(avatar, 0, avatar.length));
			}
		}
	}

	// 广播接收器，用户资料变化时触发
	class ContactChangeReceiver extends BroadcastReceiver {
		/**
		 * Re-reads contactId and the user name from the app, updates the name and initials, and
		 * queries the position again, changing the position text only when the value differs.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.melbevex.ipioffice.action_flush_name")) {
				contactId = MainApplication.contactId;
				userName = app.getUserName();
				nameText.setText(userName); // 设置用户名
				initialText.setText(StringUtil.getShortName(userName));
				String newPosition = contactRepository.getPosition(contactId);
				if (!position.equals(newPosition)) {
					positionText.setText(newPosition);
					position = newPosition;
				}
			}
		}
	}
}
