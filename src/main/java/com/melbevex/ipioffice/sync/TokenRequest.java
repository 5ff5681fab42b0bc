/*
 * Fetches the single sign-on token with command 605, whose body is empty. The response handler
 * registered in the constructor stores the token on the application when the status is not a
 * failure, sets the task's state to match, and posts the task to the UI handler.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.EmptyMessageBody;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

/**
 * 获取单点登录 token（连接消息服务器要用）：605 只有消息头，服务器按连接上登录的账号发 token，应答 -32163 {token}
 */
public class TokenRequest extends BaseNetHandler {
	public TokenRequest(MainApplication application, NetTask task) {
		super(application, task);
		// -32163 is (short)(605 | 0x8000): 605 + 32768 = 33373, and 33373 - 65536 = -32163.
		registerHandler(-32163, new TokenResponseHandler());
	}

	public boolean request() {
		if (checkReady(true)) {
			return send((short) 605, new EmptyMessageBody());
		}
		return false;
	}

	private class TokenResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
			MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			task.setProgress(100);
			// The test is isFail, so any status that RespStatus does not count as a failure leads
			// to reading the token.
			if (RespStatus.isFail(header.getStatus())) {
				task.setState(0);
			} else {
				application.setSSOToken(((TokenRsp) rsp.getMbody()).getToken());
				task.setState(1);
			}
			application.getUIHandler().post(task);
		}
	}

	/** 605 的应答消息体（JSON） */
	public static class TokenRsp extends MessageBody {
		private String token;

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		@Override
		protected int getBody_Length() {
			return 0;
		}

		@Override
		protected void readBody(byte[] data) {
		}

		@Override
		protected byte[] writeBody() {
			return null;
		}
	}
}
