/*
 * Shows a web page in a WebView, with the title taken from the "title" extra and the URL built by
 * StringUtil.buildTypeUrl from the "type" extra (0 if missing). JavaScript is on, and a plain
 * WebViewClient keeps link navigation inside this view. Back walks the page history first and
 * closes the screen only when no history is left; the title-bar button closes it at once.
 */
package com.melbevex.ipioffice.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.base.BaseActivity;
import com.melbevex.ipioffice.util.StringUtil;

import statusbar.StatusBarUtil;

/**
 * 简单网页页面：标题取 "title"，地址为 OA 服务的 "type" 页面（如 888 适配说明）
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.all_top_bg));
		getLeftImageView().setOnClickListener(this);
		findViewById(R.id.rl_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_activity_title)).setText(getIntent().getStringExtra("title"));
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(StringUtil.buildTypeUrl(getIntent().getIntExtra("type", 0), app));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
