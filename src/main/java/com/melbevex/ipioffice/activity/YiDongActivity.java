/*
 * Shows a mobile service hall web page inside a WebView, reached with a signed URL that needs the
 * app's SSO token. On every resume it loads the page directly when a token is stored, otherwise it
 * asks for one over the shared WebSocketManager; the reply reaches onResponse, which stores the
 * token and loads the page. If the socket is not connected, a TokenReceiver waits for a broadcast
 * and retries the request. The WebViewClient drives the header: the back and close controls are
 * hidden on the home page and shown, with click handlers, on every other page.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.WebSocketManager;
import com.melbevex.ipioffice.net.ResponseListener;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.CacheDirUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.NetworkUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.SignUtil;
import com.melbevex.ipioffice.util.StringUtil;
import statusbar.StatusBarUtil;
import com.melbevex.txl.protocol.message.im.GetTokenReq;
import com.melbevex.txl.protocol.message.im.GetTokenRsp;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * 移动营业厅页面 功能:提供移动网上营业厅服务
 **/
@SuppressWarnings("deprecation")
public class YiDongActivity extends Activity implements ResponseListener
{
	private static final String TAG = YiDongActivity.class.getName();
	/**
	 * Passed as the third argument to SignUtil.sign, alongside the signed field list.
	 */
	private final String sourceTag = "TXL_APP_HTML5";
	private String pageUrl;                                             //服务器地址
	private String sign;                                                //用于认证的有效签名
	private WebView webView;                                            //用户浏览页面
	private TextView titleView;                                         //activity标题
	private TextView rightText;                                         //右侧关闭按钮
	private ImageView backButton;                                       //activity返回按钮
	private ProgressBar progressBar;                                    //加载进度条
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;
	private MainApplication app;
	private Context context = this;
	private TokenReceiver tokenReceiver;
	private WebSocketManager connectionManager;

	/**
	 * The listener is registered here and removed in onDestroy, so token replies only reach this
	 * activity while it exists.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yidong);      //绑定布局,activity_yidong为当前布局
		ActivityStack.getInstance().addActivity(this);        //把当前对象加入到ActivityStack 用于页面管理
		StatusBarUtil.setColor(this, ContextCompat.getColor(this,R.color.all_top_bg));
		this.app = (MainApplication) getApplication();
		this.connectionManager = WebSocketManager.getInstance();
		this.connectionManager.addListener(this);
		initViews();
		initWebSettings();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		this.connectionManager.removeListener(this);
		// The receiver is only created when a token request found no connection, so it may still
		// be null here.
		if (tokenReceiver != null)
		{
			unregisterReceiver(tokenReceiver);
		}
	}

	/**
	 * 用户点击时执行的操作
	 */
	private class ButtonClickListener implements View.OnClickListener
	{
		/**
		 * Back steps one entry through the WebView history, while close keeps stepping back until
		 * there is no history left, returning to the first page loaded.
		 */
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.img_activity_left:
				case R.id.rl_left:
					if (webView.canGoBack())
					{
						webView.goBack();
					}
					break;
				case R.id.rl_right:
				case R.id.tv_activity_right:
					while (webView.canGoBack())
					{
						webView.goBack();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 添加页面元素控件
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initViews()
	{
		// The back and close controls start hidden and get no click listener here; onPageFinished
		// decides per page whether to show and wire them.
		backButton = (ImageView) findViewById(R.id.img_activity_left);
		backButton.setImageResource(R.drawable.back_selector);
		backButton.setVisibility(View.GONE);
		leftLayout = (RelativeLayout) findViewById(R.id.rl_left);

		rightText = (TextView) findViewById(R.id.tv_activity_right);
		rightText.setText("关闭");
		rightText.setVisibility(View.GONE);
		rightLayout = (RelativeLayout) findViewById(R.id.rl_right);

		titleView = (TextView) findViewById(R.id.tv_activity_title);
		titleView.setText("移动营业厅");
		webView = (WebView) findViewById(R.id.wv_yidong);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Removed on API 11 and later only, because removeJavascriptInterface is not available
			// below that level.
			this.webView.removeJavascriptInterface("searchBoxJavaBridge_");//避免安全漏洞
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * 拼接页面url
	 */
	private void loadPage()
	{
		//计算签名
		JSONObject json = new JSONObject();
		json.put("id", MainApplication.contactId);
		json.put("token", app.getSSOToken());
		json.put("channel", "sx_txl_android");
		json.put("version", app.getVersionName());
		try
		{
			// If signing throws, the exception is only logged and sign keeps whatever value it
			// held before, which is null on the first load.
			sign = SignUtil.sign(json, "id,token,channel,version", sourceTag);
		}
		catch (JSONException e)
		{
			LogUtil.e(TAG, "JSONException:" + e);
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, "Exception:" + e);
		}
		JSONObject object = new JSONObject();
		// This JSON is appended to the URL as raw text, for example
		// {"eparchy_code":"","serial_number":"..."}, with no encoding step in this method.
		object.put("eparchy_code", "");
		object.put("serial_number", MainApplication.mobile);
		String strBody = JSON.toJSONString(object);
		// The query repeats the same id, token, channel and version that were signed, so they must
		// stay in step with the JSONObject above. The trailing t is a fresh random int, possibly
		// negative such as -12345, so consecutive loads use different URLs.
		pageUrl = new StringBuffer().append(app.getWebServerUrl()).append("?id=").append(MainApplication.contactId)
				.append("&body=").append(strBody).append("&token=").append(app.getSSOToken())
				.append("&channel=sx_txl_android&version=").append(app.getVersionName()).append("&sign=").append(sign)
				.append("&t=").append(new Random().nextInt()).toString();
		webView.loadUrl(pageUrl);
	}

	/**
	 * 设置webView配置
	 */
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	private void initWebSettings()
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);               //支持缩放
		webSettings.setJavaScriptEnabled(true);         //可执行js
		webSettings.setBuiltInZoomControls(true);       //使用内置变焦api
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认缓存策略
		webSettings.setDomStorageEnabled(true);         //启用DOM缓存
		webSettings.setDatabaseEnabled(true);           //启用数据库
		String dir = CacheDirUtil.getInstance().getCachePath(context);       //获取缓存路径
		// The database path and the app cache path share one directory from CacheDirUtil.
		webSettings.setDatabasePath(dir);               //设置数据库路径
		webSettings.setAppCachePath(dir);
		webSettings.setAppCacheEnabled(true);
		// 1024 * 1024 * 2 gives a limit of 2,097,152 bytes, that is 2 MB.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 2);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			webSettings.setDisplayZoomControls(false);//隐藏缩放控制
		} else
		{
			hideZoomControls(webView);                  //版本小于11使用此方法来隐藏缩放按钮
		}
		webView.setWebViewClient(new WebViewClient()        //为webView添加一个加载监听
		{
			public void onPageFinished(WebView view, String url)//页面加载完成时执行
			{
				progressBar.setVisibility(View.GONE);       //加载进度条消失
				// This makes the WebView visible again after onReceivedError has hidden it, once a
				// later load finishes.
				webView.setVisibility(View.VISIBLE);        //webView 可见
				if (StringUtil.isNotEmpty(webView.getTitle()))//判断标题是否为空,不为空则设为activity标题
				{
					titleView.setText(webView.getTitle());
				}
				int type = NetworkUtil.getNetworkType(context);
				if (type == -1)//无网络情况
				{
					Toast.makeText(context, "无法连接服务器，请检查您的网络", Toast.LENGTH_SHORT).show();
				}
				// The home page hides both controls and clears their listeners, so a tap there
				// does nothing. Every other URL shows them and attaches new ButtonClickListener
				// instances.
				if(url.contains("/page/cmcc/home?")){
					backButton.setVisibility(View.GONE);
					leftLayout.setOnClickListener(null);
					rightText.setVisibility(View.GONE);
					rightLayout.setOnClickListener(null);
				}else{
					backButton.setVisibility(View.VISIBLE);
					leftLayout.setOnClickListener(new ButtonClickListener());
					rightText.setVisibility(View.VISIBLE);
					rightLayout.setOnClickListener(new ButtonClickListener());
				}
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progressBar.setVisibility(View.VISIBLE);//加载进度条可见
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// The WebView is hidden on error and stays hidden until a later load reaches
				// onPageFinished.
				progressBar.setVisibility(View.GONE);//加载进度条消失
				webView.setVisibility(View.GONE);   //webView 不可见
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	/**
	 * 低于11版本的设备,隐藏缩放按钮
	 */
	private void hideZoomControls(WebView webView)
	{
		try
		{
			// get mZoomButtonsController
			Field field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController zoomButtonsController = new ZoomButtonsController(webView);
			zoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try
			{
				field.set(webView, zoomButtonsController);
			}
			catch (IllegalArgumentException e)
			{
				LogUtil.e(TAG, "IllegalArgumentException:" + e);
			}
			catch (IllegalAccessException e)
			{
				LogUtil.e(TAG, "IllegalAccessException:" + e);
			}
		}
		catch (SecurityException e)
		{
			LogUtil.e(TAG, "SecurityException:" + e);
		}
		catch (NoSuchFieldException e)
		{
			LogUtil.e(TAG, "NoSuchFieldException:" + e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back with WebView history goes one page back and consumes the key. With no history it
		// finishes the activity. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
			if (!webView.canGoBack())
			{
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityStack.getInstance().setCurrentContext(context);
		// With a stored token the page loads at once; otherwise the page only loads after
		// onResponse receives the token.
		if(StringUtil.isNotEmpty(app.getSSOToken())) {
			loadPage();
		}else{
			requestToken();
		}
	}

	/**
	 * Sends the request only when ensureConnected returns true. Otherwise it registers, at most
	 * once, a receiver for com.melbevex.ipioffice.action_get_token that calls this method again when
	 * that broadcast arrives.
	 */
	private void requestToken(){
		GetTokenReq req = new GetTokenReq();
		req.setCmd(605);
		req.setMobile(MainApplication.mobile);
		req.setEntId(app.getEntId());
		req.setSeq(SeqGenerator.getInstance().nextSeq());
		// The request is serialized with Gson and sent as text only while ensureConnected reports
		// a connection.
		if(this.connectionManager.ensureConnected()){
			Gson gson = new Gson();
			String jsonString = gson.toJson(req);
			this.connectionManager.sendText(jsonString);
		}else {
			if(tokenReceiver==null) {
				tokenReceiver = new TokenReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.melbevex.ipioffice.action_get_token");
				registerReceiver(tokenReceiver, filter);
			}
		}
	}

	/**
	 * Responses reach this activity through the listener registered in onCreate. The -32163 case
	 * casts msg to GetTokenRsp, stores its token in the application so later resumes load
	 * directly, and then loads the page.
	 */
	@Override
	public void onResponse(int cmd, Object msg) {
		switch (cmd) {
			case -32163:
				GetTokenRsp rsp = (GetTokenRsp) msg;
				String token = rsp.getToken();
				app.setSSOToken(token);
				loadPage();
				break;
		}
	}

	/**
	 * Registered by requestToken and unregistered in onDestroy. Each matching broadcast in between
	 * triggers another token request.
	 */
	class TokenReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			requestToken();
		}
	}
}
