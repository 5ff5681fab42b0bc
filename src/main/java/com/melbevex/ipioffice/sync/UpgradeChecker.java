/*
 * Asks the server whether a newer client exists, using command 305 with an empty body. The handler
 * registered in the constructor sets the task's state to 1 and puts the ClientAutoUpdateRsp in its
 * data only when the status is success and a download url is present; it then posts the task to
 * the UI handler.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.EmptyMessageBody;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.set.ClientAutoUpdateRsp;

/**
 * 客户端升级检查：305 只有消息头（服务器按登录时上报的客户端版本判断），应答 -32463 ClientAutoUpdateRsp。
 * 有新版本时任务结果为 1，数据为 ClientAutoUpdateRsp
 */
public class UpgradeChecker extends BaseNetHandler {
	public UpgradeChecker(MainApplication application, NetTask task) {
		super(application, task);
		// -32463 is (short)(305 | 0x8000): 305 + 32768 = 33073, and 33073 - 65536 = -32463.
		registerHandler(-32463, new UpgradeResponseHandler());
	}

	public void check() {
		// check returns nothing; when not ready, nothing is sent and the task is never posted.
		if (checkReady(true)) {
			send((short) 305, new EmptyMessageBody());
		}
	}

	private class UpgradeResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
			MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			ClientAutoUpdateRsp update = (ClientAutoUpdateRsp) rsp.getMbody();
			task.setProgress(100);
			// A success response without a url counts as "no new version", state 0.
			if (RespStatus.isSuccess(header.getStatus()) && update.getUrl() != null) {
				task.setData(update);
				task.setState(1);
			} else {
				task.setState(0);
			}
			application.getUIHandler().post(task);
		}
	}
}
