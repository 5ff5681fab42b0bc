/*
 * Shows a web page in a WebView, picking its URL from the launch extras once the application
 * object holds a token. onCreate reads the intent, builds the views and the WebView, then either
 * loads at once when a token is already stored or sends a token request through the shared
 * WebSocketManager. The reply comes back in onResponse, which stores the token and makes the same
 * URL choice. If the socket is not connected, a broadcast receiver retries the request when its
 * action arrives. A 15-second timer closes the screen if the loading dialog is still up, and page
 * file-input callbacks wait in fields until onActivityResult returns the picked file.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.JsBridge;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.im.GetTokenReq;
import com.melbevex.txl.protocol.message.im.GetTokenRsp;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import statusbar.StatusBarUtil;

public class WebWorkStreamActivity extends Activity implements View.OnClickListener,ResponseListener{

	private final String logTag = WebWorkStreamActivity.class.getName();

	/**
	 * Set by the field initializer, so it already refers to this activity before onCreate runs;
	 * toasts, the loading dialog and JsBridge use it.
	 */
	private Context context = this;
	private WebView webView;
	private MainApplication app;
	private WebSocketManager sessionManager;

	/**
	 * Pending callbacks for the page's file input. onShowFileChooser sets the array form and the
	 * openFileChooser variants set the single form. onActivityResult completes and clears
	 * whichever one is set.
	 */
	private ValueCallback<Uri> fileCallback;
	private ValueCallback<Uri[]> filePathCallback;

	/*当前加载url*/
	private String currentUrl;
	/*加载页面类型--由消息跳转*/
	private int pageType;
	/*加载页面url--由push消息或广播传过来*/
	private String pushUrl;

	/**
	 * Read from the intent only when pageType is 0, to build the item URL; otherwise it stays 0.
	 */
	private long itemId;
	private int uid;

	/**
	 * Only chooses which close-button drawable initViews uses.
	 */
	private boolean isBuyPhone;
	private boolean isFromNotification;
	private LoadingDialog loadingDialog;
	/*加载超时计时器*/
	private Timer timer;

	/**
	 * Created and registered at most once, and only when a token request finds the socket
	 * disconnected; onDestroy unregisters it only if it exists.
	 */
	private TokenReceiver tokenReceiver;

	/***
	 * 请求Token
	 * */
	private void requestToken(){
		// Builds the request from cmd 605, the mobile, the enterprise id and a fresh sequence
		// number. When ensureConnected returns true, it is sent as Gson JSON and the reply reaches
		// onResponse. Otherwise it waits for the get-token broadcast, whose receiver calls this
		// method again.
		GetTokenReq req=new GetTokenReq();
		req.setCmd(605);
		req.setMobile(MainApplication.mobile);
		req.setEntId(app.getEntId());
		req.setSeq(SeqGenerator.getInstance().nextSeq());
		if(sessionManager.ensureConnected()){
			String resp=new Gson().toJson(req);
			sessionManager.sendText(resp);
		}else {
			if(tokenReceiver==null){
				tokenReceiver=new TokenReceiver();
				IntentFilter intentFilter=new IntentFilter();
				intentFilter.addAction("com.melbevex.ipioffice.action_get_token");
				registerReceiver(tokenReceiver, intentFilter);
			}
		}
	}

	/**
	 * 不显示缩放控件
	 */
	private void disableZoomControls(WebView webview) {
		try {
			// Uses reflection to replace WebView's private mZoomButtonsController with one whose
			// zoom controls are GONE. Any lookup or set failure is only logged, and the default
			// controls remain.
			Field mZoom = WebView.class.getDeclaredField(
					"mZoomButtonsController");
			mZoom.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
					webview);
			mZoomButtonsController.getZoomControls().setVisibility(
					View.GONE);
			try {
				mZoom.set(webview, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				LogUtil.e(logTag, "IllegalArgumentException:" + e);
			} catch (IllegalAccessException e) {
				LogUtil.e(logTag, "IllegalAccessException:" + e);
			}
		} catch (SecurityException e) {
			LogUtil.e(logTag, "SecurityException:" + e);
		} catch (NoSuchFieldException e) {
			LogUtil.e(logTag, "NoSuchFieldException:" + e);
		}
	}

	/***
	 * 初始化webView
	 * */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView(){
		// LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
		// network only when nothing is cached.
		WebSettings settings =webView.getSettings();
		/*允许使用支持缩放*/
		settings.setSupportZoom(true);
		/*允许使用JS脚本*/
		settings.setJavaScriptEnabled(true);
		/*允许使用内置缩放机制*/
		settings.setBuiltInZoomControls(true);
		/*不替换Cache的使用*/
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// 开启 DOM storage API 功能
		settings.setDomStorageEnabled(true);
		// 开启 database storage API 功能
		settings.setDatabaseEnabled(true);
		// The database and app cache share one directory from CacheDirUtil; the app cache is
		// capped at 2 * 1024 * 1024 = 2,097,152 bytes.
		String cacheDirPath = CacheDirUtil.getInstance().getCachePath(context);
		settings.setDatabasePath(cacheDirPath);
		settings.setAppCachePath(cacheDirPath);
		settings.setAppCacheEnabled(true);
		settings.setAppCacheMaxSize(2 * 1024 * 1024);// 设置缓冲大小，我们设定最大2M

		// From API 11, setDisplayZoomControls(false) hides the on-screen buttons while pinch zoom
		// stays on. Earlier releases take the reflection path instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			/*隐藏缩放控件*/
			settings.setDisplayZoomControls(false);
		else
			/*反射隐藏缩放控件*/
			disableZoomControls(webView);
		// Returning true consumes every long press, so the WebView shows no text-selection or
		// context menu of its own.
		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			// The three openFileChooser variants have no @Override because WebChromeClient does
			// not declare them. Each stores the callback in fileCallback and opens a chooser for
			// any openable file with request code 0.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				LogUtil.debug(logTag, "openFileChoose(ValueCallback<Uri> uploadMsg)");
				fileCallback = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(

						Intent.createChooser(i, "File Chooser"), 0);

			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				LogUtil.debug(logTag, "openFileChoose( ValueCallback uploadMsg, String acceptType )");
				fileCallback = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(

						Intent.createChooser(i, "File Browser"), 0);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
										String acceptType, String capture) {
				LogUtil.debug(logTag,
						"openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
				fileCallback = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(

						Intent.createChooser(i, "File Browser"), 0);
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
											 WebChromeClient.FileChooserParams params) {
				// A previous request still pending is completed with null first, so the page is
				// not left waiting. Returning true tells the WebView that the activity owns this
				// chooser.
				if (null != filePathCallback) {
					filePathCallback.onReceiveValue(null);
				}
				filePathCallback = filePath;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(Intent.createChooser(i, "File Chooser"), 0);
				return true;
			}

		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView arg0, String arg1) {
				// The dialog is dismissed but not nulled, so a later timer tick sees it not
				// showing and leaves the activity open. NetworkUtil returning -1 is treated as no
				// connection and only raises a toast.
				if (null != loadingDialog) {
					loadingDialog.dismiss();
				}
				webView.setVisibility(View.VISIBLE);
				int result = NetworkUtil.getNetworkType(context);
				if (result == -1) {
					Toast.makeText(context, "无法连接服务器，请检查您的网络", Toast.LENGTH_SHORT).show();
				}
				super.onPageFinished(arg0, arg1);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (null != loadingDialog) {
					loadingDialog.dismiss();
				}
				// Hides the WebView so the failed page is not shown; the dialog is dismissed as on
				// success.
				webView.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		/*设置js接口*/
        JsBridge jsBridge=new JsBridge(context);
        // Page scripts reach the JsBridge methods through the global object name "JavaScriptCall".
        webView.addJavascriptInterface(jsBridge, "JavaScriptCall");
	}

	/***
	 * 读启动该activity时intent传过来的参数
	 * */
	private void readIntent(){
		// The listener is registered here, before onCreate can send a token request, so the reply
		// always has a receiver. Missing extras default to null, 0 or false.
		app=(MainApplication)getApplication();
		sessionManager=WebSocketManager.getInstance();
		sessionManager.addListener(this);
		Intent intent=getIntent();
		pushUrl=intent.getStringExtra("pushUrl");
		pageType=intent.getIntExtra("type",0);
		isBuyPhone=intent.getBooleanExtra("isBuyPhone", false);
		isFromNotification=intent.getBooleanExtra("isFromNotification", false);
		uid=intent.getIntExtra("uid",0);
		// A launch from a notification broadcasts the uid so the unread count for that
		// notification can be reset elsewhere.
		if (isFromNotification) {
			Intent intent_reset = new Intent();
			intent_reset.putExtra("uid", uid);
			intent_reset.setAction("com.melbevex.ipioffice.action_reset_notification_msg_count");
			sendBroadcast(intent_reset);
		}
		// Records the open page type in the application; onDestroy puts it back to -1.
		app.setType_activity(pageType);

		// Only for page type 2 with the new-email flag set: the flag is cleared and a flush
		// broadcast is sent.
		if (pageType == 2 && app.isHasNewEmail()) {
			app.setHasNewEmail(false);
			Intent action = new Intent("com.melbevex.ipioffice.action_flush_work_msg_for_main");
			sendBroadcast(action);
		}

		if (pageType == 0) {
			itemId = intent.getLongExtra("itemId", 0);
		}
	}

	/***
	 * 初始化UI
	 * */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initViews() {

		ImageView closeButton=(ImageView)findViewById(R.id.close);

		RelativeLayout closeButtonLayout = (RelativeLayout) findViewById(R.id.rl_close);

		closeButton.setOnClickListener(this);

		closeButtonLayout.setOnClickListener(this);

		// readIntent must already have run for isBuyPhone to hold its real value here.
		if (isBuyPhone) {
			closeButton.setBackgroundResource(R.drawable.img_close_gray);
		}else {
			closeButton.setBackgroundResource(R.drawable.ic_close_white);
		}

		webView=(WebView)findViewById(R.id.webView);

		/*设置android3.0以上使用js的IBinder搜索接口,安全漏洞*/
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		/*下载链接交给外部应用打开*/
        webView.setDownloadListener(new DownloadHandler());

		/*初始化loading dialog*/
		loadingDialog=new LoadingDialog(context, "请稍候...",false);
		/*点击外部是否可取消 false为不可取消*/
		loadingDialog.setCancelable(false);
		// Shown before any token request, so it covers the whole wait for the token and the page.
		loadingDialog.show();

		// The task runs on the Timer's thread after 15000 ms, hence runOnUiThread for the toast
		// and finish(). Nulling loadingDialog makes the page callbacks skip dismissal afterwards.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (null != loadingDialog && loadingDialog.isShowing()){
					loadingDialog.dismiss();
					loadingDialog = null;
					WebWorkStreamActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context,"打开失败，请重试",Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		},15000);
	}
	@Override
	public void onResponse(int cmd, Object msg) {
		// Only the case cast to GetTokenRsp is handled. URL precedence matches onCreate: a
		// non-empty pushUrl first, then the item URL for pageType 0, else the type URL. For
		// example, pageType 0 with no pushUrl loads buildItemUrl(itemId).
		switch (cmd) {
			case -32163:
				/*请求Token成功，调接口*/
				GetTokenRsp rsp=(GetTokenRsp)msg;
				String ssoToken=rsp.getToken();
				/*保存SSO到全局变量中*/
				app.setSSOToken(ssoToken);

				if (StringUtil.isNotEmpty(pushUrl)) {
					/*加载PUSH传来的url*/
					currentUrl=StringUtil.buildPushUrl(pushUrl, app);
				}else if (pageType == 0) {
					currentUrl=StringUtil.buildItemUrl(itemId, app);
				}
                else {
					/*加载URL根据SSO和PageType来*/
					currentUrl=StringUtil.buildTypeUrl(pageType, app);
				}
				webView.loadUrl(currentUrl);
				break;

			default:
				break;
		}

	}

	/**
	 * All choosers use request code 0. A cancelled pick or missing data delivers null, which
	 * resets the page's input. Each callback is nulled so the next chooser starts clean.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Uri uri = null;
		if (requestCode == 0) {
			if (null != filePathCallback) {
				Uri[] results = null;
				if (intent != null && resultCode == RESULT_OK && intent.getData() != null) {
					results = new Uri[]{intent.getData()};
				}
				filePathCallback.onReceiveValue(results);
				filePathCallback = null;
			}
			if (null != fileCallback) {
				if (intent != null && resultCode == RESULT_OK) {
					uri = intent.getData();
				}
				if (null != fileCallback) {
					fileCallback.onReceiveValue(uri);
					fileCallback = null;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.close:
			case R.id.rl_close:
				finish();
				break;
			default:
				break;
		}
		
	}

	/**
	 * Order matters: readIntent sets app and isBuyPhone for initViews, and initViews finds webView
	 * before initWebView configures it. Loading waits until both are done.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_work_stream);
		ActivityStack.getInstance().addActivity(this);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		readIntent();
		initViews();
		initWebView();
		if(StringUtil.isNotEmpty(app.getSSOToken()))
		{
			if (StringUtil.isNotEmpty(pushUrl)) {
				/*加载PUSH传来的url*/
				currentUrl=StringUtil.buildPushUrl(pushUrl, app);
			}
			else if (pageType == 0) {
				currentUrl=StringUtil.buildItemUrl(itemId, app);
			} else {
				/*加载URL根据SSO和PageType来*/
				currentUrl=StringUtil.buildTypeUrl(pageType, app);
			}
			webView.loadUrl(currentUrl);
		}else {
			requestToken();
		}


	}

	/**
	 * Cancelling the timer stops a pending 15-second task from calling finish later. Removing the
	 * listener keeps socket replies from reaching this destroyed activity. clearCache(true) also
	 * deletes the disk cache files.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != timer) {
			timer.cancel();
		}
		ActivityStack.getInstance().setCurrentContext(this);
		/*关闭界面时将全局变量type_activity设置为默认值--1*/
		app.setType_activity(-1);
		/*取消WebSocketManager的界面回调*/
		sessionManager.removeListener(this);
		if (null != tokenReceiver) {
			unregisterReceiver(tokenReceiver);
		}
		/*清除Cache*/
		if (webView != null) {
			webView.clearCache(true);
			/*销毁webview*/
			webView.destroy();
		}
	}

	/**
	 * Back walks the WebView history first and finishes only on the first page. Other keys return
	 * false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(webView.canGoBack())
				webView.goBack();
			else
				finish();
			}
		else
			b = false;
		return b;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(this);
	}
	/**
	 * Every download URL goes to an ACTION_VIEW intent for another app to handle; the remaining
	 * parameters are ignored.
	 */
	private class DownloadHandler implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		}

	}
	/**
	 * Fires on the get-token action registered in requestToken and simply retries the request.
	 */
	class TokenReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			requestToken();
		}

	}

}
