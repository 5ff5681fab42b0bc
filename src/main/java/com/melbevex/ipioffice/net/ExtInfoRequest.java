/*
 * Logs in again with the credentials saved in the "config" preferences, or reports success at once
 * if the session is already up. request builds the LoginReq and registers QuickLoginCallback
 * before sending command 113. That callback, run when the response arrives, sets the task's
 * progress, state and error code, stores the token on success, and posts the task to the UI
 * handler.
 */
package com.melbevex.ipioffice.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.LoginReq;
import com.melbevex.txl.protocol.message.login.LoginRsp;

/**
 * 快速登录：用保存的登录信息（config 中加密的手机号和密码、enterpriseID）在连接上重新登录，
 * 之后才能做同步、取地址、取 token 等需要会话的请求。连接已登录时直接回调成功。
 * 任务：进度 100，结果 1 成功 0 失败；用户名密码错、禁止登录、动态密码过期（101~104）时
 * 另置 application 的快速登录失败标志和错误码。
 */
public class ExtInfoRequest extends BaseNetHandler {

	public ExtInfoRequest(MainApplication application, NetTask task) {
		super(application, task);
	}

	/**
	 * context 为 null 或调用的 Activity；返回请求是否已发出（或会话已在）
	 */
	public boolean request(Context context) {
		// When checkReady(true) succeeds, nothing is sent and the task is posted as successful
		// straight away.
		if (checkReady(true)) {
			task.setProgress(100);
			task.setState(1);
			application.getUIHandler().post(task);
			return true;
		}
		SharedPreferences prefs = application.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The password and the mobile are each decrypted from their saved form before use; a
		// missing entry is passed in as an empty string.
		String password = CryptoUtil.decrypt("ipii314", prefs.getString("password", ""));
		LoginReq loginReq = new LoginReq();
		loginReq.setMobile(StringUtil.decrypt("ipii314", prefs.getString("mobile", "")));
		// 保存的是 md5(密码) 大写，与登录页一样再做一次
		loginReq.setPassword(StringUtil.md5(password).toUpperCase());
		loginReq.setStatus(application.getTempStatus());
		loginReq.setClientVersion(application.getShortClientVersion());
		loginReq.setMobileModel(Build.MODEL);
		loginReq.setType("0");
		// enterpriseID is 0 when it was never saved.
		loginReq.setEntId(prefs.getLong("enterpriseID", 0));
		// The handler is registered before send so the response cannot arrive unhandled. -32655 is
		// (short)(113 | 0x8000): 113 + 32768 = 32881, and 32881 - 65536 = -32655.
		registerHandler(-32655, new QuickLoginCallback());
		return send((short) 113, loginReq);
	}

	private class QuickLoginCallback implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
			short status = ((MessageHeaderRsp) rsp.getHeader()).getStatus();
			task.setProgress(100);
			if (RespStatus.isSuccess(status)) {
				application.setToken(((LoginRsp) rsp.getMbody()).getToken());
				task.setState(1);
			} else {
				// Only statuses 101 to 104 inclusive set the application's quick-login failure
				// flag and code; any other failure is reported on the task alone.
				if (status >= 101 && status <= 104) {
					application.setQuickLoginFailed(true);
					application.setQuickLoginFailedCode(status);
				}
				task.setState(0);
				task.setErrorCode(status);
			}
			// Posting runs the task on the UI handler's thread, whatever thread delivered the
			// response.
			application.getUIHandler().post(task);
		}
	}
}
