/*
 * Shows a registration web page in a WebView, loading the URL from the launching Intent's "url"
 * extra. onCreate reads the extra, then builds the title bar and a blocking loading dialog with a
 * 30-second timeout, then configures the WebView and starts the load. This order matters because
 * initWebView loads the url field and its callbacks dismiss the dialog that initViews creates. The
 * page callbacks and the timer share loadingDialog, and the timer closes the screen only if the
 * dialog is still showing when it fires. The back key and the left title-bar button share one
 * navigation rule, and downloads are handed to other apps.
 */
package com.melbevex.ipioffice.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.dialog.LoadingDialog;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import statusbar.StatusBarUtil;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity implements View.OnClickListener {
	private final String tag = RegisterActivity.class.getName();
	/**
	 * 上下文
	 */
	private Context context;

	/**
	 * 注册地址
	 */
	private String url;

	/**
	 * 网页浏览器
	 */
	private WebView webView;

	/**
	 * 加载对话框
	 */
	private LoadingDialog loadingDialog;

	/**
	 * 网页回退是否可用
	 */
	private boolean webBackEnabled;

	/**
	 * 加载超时计时器
	 */
	private Timer timer;

	public RegisterActivity() {
		context = this;
	}

	/**
	 * 初始化视图
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initViews() {
		// 返回按钮
		ImageView closeImg = (ImageView) findViewById(R.id.img_activity_left);
		closeImg.setImageResource(R.drawable.back_selector);
		// Each title-bar icon and the layout around it both listen, so a tap on the icon or on its
		// padding area reaches onClick.
		closeImg.setOnClickListener(this);
		// 返回按钮背景区域
		RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.rl_left);
		closeLayout.setOnClickListener(this);

		// 标题
		TextView titleTxt = (TextView) findViewById(R.id.tv_activity_title);
		titleTxt.setText("用户注册");

		// 关闭按钮
		ImageView shareImg = (ImageView) findViewById(R.id.img_activity_right);
		shareImg.setImageResource(R.drawable.ic_close_white);
		shareImg.setOnClickListener(this);
		// 关闭按钮背景区域
		RelativeLayout shareLayout = (RelativeLayout) findViewById(R.id.rl_right);
		shareLayout.setOnClickListener(this);

		// 网页浏览器
		webView = (WebView) findViewById(R.id.webView);

		// 禁用JS拓展接口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		// 注册下载事件(下载链接交给外部应用打开，不在当前界面预览)
		webView.setDownloadListener(new DownloadStartListener());

		// 加载框
		loadingDialog = new LoadingDialog(context, "请稍候...", false);
		// The dialog can't be cancelled, so back does not close it; it stays up until the page
		// finishes, fails, or the timeout fires.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		// 30秒内未加载完成则提示失败并关闭界面
		timer = new Timer();
		// The task runs on the Timer's background thread, so the toast and finish are posted to
		// the UI thread. It acts only while the dialog is still showing, so once onPageFinished or
		// onReceivedError has dismissed it, the task does nothing. Nulling loadingDialog also
		// makes later page callbacks skip their dismiss.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (null != loadingDialog && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, "打开失败，请重试", Toast.LENGTH_SHORT)
									.show();
							finish();
						}
					});
				}
			}
		}, 30000);
	}

	/**
	 * 禁用缩放按钮
	 */
	private void disableZoomButtons(WebView webView) {
		// Runs only below Honeycomb, where setDisplayZoomControls is not called. It swaps the
		// WebView's private zoom controller for a new one whose controls are hidden. Any
		// reflection failure is only logged, and the WebView then keeps its default controls.
		try {
			// 通过反射获取WebView中的mZoomButtonsController属性
			Field field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController zbc = new ZoomButtonsController(webView);
			zbc.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(webView, zbc);
			} catch (IllegalArgumentException e) {
				LogUtil.e(tag, "IllegalArgumentException:" + e);
			} catch (IllegalAccessException e) {
				LogUtil.e(tag, "IllegalAccessException:" + e);
			}
		} catch (SecurityException e) {
			LogUtil.e(tag, "SecurityException:" + e);
		} catch (NoSuchFieldException e) {
			LogUtil.e(tag, "NoSuchFieldException:" + e);
		}
	}

	/**
	 * 读取Intent中携带的数据
	 */
	private void readUrlExtra() {
		Intent intent = getIntent();
		// url is null when the extra is absent, and initWebView passes it unchanged to loadUrl.
		url = intent.getStringExtra("url");
	}

	/**
	 * 初始化网页浏览器控件
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initWebView() {
		WebSettings webViewSetting = webView.getSettings();
		
		//设置支持缩放并显示缩放按钮，是否显示取决于SetBuiltInZoomControls(boolean enabled)
		webViewSetting.setSupportZoom(true);
		//设置支持JavaScript脚本
		webViewSetting.setJavaScriptEnabled(true);
		//设置内建缩放机制
		webViewSetting.setBuiltInZoomControls(true);

		// 开启数据库
		webViewSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		webViewSetting.setDomStorageEnabled(true);
		webViewSetting.setDatabaseEnabled(true);
		String dbPath = CacheDirUtil.getInstance().getCachePath(context);
		webViewSetting.setDatabasePath(dbPath);
		// 开启H5缓存
		webViewSetting.setAppCachePath(dbPath);
		webViewSetting.setAppCacheEnabled(true);
		// App cache shares the database directory from CacheDirUtil and is capped at 2 * 1024 *
		// 1024 = 2,097,152 bytes.
		webViewSetting.setAppCacheMaxSize(2 * 1024 * 1024);

		// 禁用缩放按钮
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webViewSetting.setDisplayZoomControls(false);
		} else {
			disableZoomButtons(webView);
		}

		// Both success and failure dismiss the dialog without nulling it, and that dismissal is
		// what stops the timeout task from closing the screen.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				webView.setVisibility(View.VISIBLE);
				if (NetworkUtil.getNetworkType(context) == -1) {
					Toast.makeText(context, "无法连接服务器，请检查您的网络",
							Toast.LENGTH_SHORT).show();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// On error the WebView is hidden, and because the dialog is dismissed the screen
				// stays open instead of timing out.
				webView.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// 打开请求地址
		webView.loadUrl(url);
	}

	private class DownloadStartListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_left:
		case R.id.img_activity_left:
			// This is the same rule as the back key. With webBackEnabled, a tap steps back through
			// page history and closes only when there is none; otherwise it closes at once.
			if (webBackEnabled) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		case R.id.rl_right:
		case R.id.img_activity_right:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// 入栈
		ActivityStack.getInstance().addActivity(this);
		
		// 设置状态栏的颜色
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));

		readUrlExtra();
		initViews();
		initWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the pending timeout stops its task from calling finish or touching the dialog
		// after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
		}

		// 出栈
		ActivityStack.getInstance().removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webBackEnabled) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			// The back key is consumed, so the framework's default back handling does not also run
			// after the history handling.
			return true;
		}
		// Other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 设置运行上下文
		ActivityStack.getInstance().setCurrentContext(this);
	}
}
