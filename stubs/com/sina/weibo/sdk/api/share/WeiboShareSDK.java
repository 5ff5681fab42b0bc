// Stand-in for the Sina Weibo share SDK. No Weibo client can be reached here: the app counts as not
// installed, and a share is answered as failed (errCode 2) the way the Weibo client answers, with an
// intent back to the activity that made the API, which passes it to handleWeiboResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	private static final String EXTRA_ERR_CODE = "weibo_share_err_code";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean isWeiboAppInstalled() {
				return false;
			}

			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
				// 没有下载提示框，所以不会有取消
			}

			public boolean checkEnvironment(boolean showDownloadDialog) {
				return false;
			}

			public boolean registerApp() {
				return false;
			}

			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				Intent answer = new Intent(context, context.getClass());
				answer.putExtra(EXTRA_ERR_CODE, 2);
				if (!(context instanceof Activity)) {
					answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(answer);
				return false;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
