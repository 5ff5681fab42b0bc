/*
 * Exposes a close method to page scripts that finishes the hosting activity.
 */
package com.melbevex.ipioffice.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * OA 网页可调用的本地方法，以 "JavaScriptCall" 名注册到 WebView：网页调用 JavaScriptCall.close() 关闭页面
 */
public class JsBridge {

	private final Context context;

	public JsBridge(Context context) {
		this.context = context;
	}

	@JavascriptInterface
	public void close() {
		// A context that is not an Activity makes close a no-op.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
