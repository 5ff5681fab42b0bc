/*
 * Requests the list of enterprises tied to a mobile number, password and office type, and hands
 * the reply back through netTask. The callback registered in the constructor marks netTask with
 * state 0 or 1 and sets progress to 100. On success it also attaches the EntInfo list as data, and
 * in both cases it then posts netTask to the UI handler.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.GetEntListReq;
import com.melbevex.txl.protocol.message.login.GetEntListRsp;
import com.melbevex.txl.protocol.message.tool.EntInfo;

import java.util.List;

/**
 * 企业列表请求同步
 */
public class EntListHandler extends BaseNetHandler {
	private String entListTag;

	public EntListHandler(MainApplication application, NetTask netTask,
			String entListTag) {
		super(application, netTask);
		this.entListTag = entListTag;

		registerHandler(Integer.valueOf(-32458), new EntListCallback());
	}

	/**
	 * Returns false without sending when the readiness check fails. Otherwise it sends the mobile
	 * number, password and office type under type 310 and returns the result of send.
	 */
	public boolean requestEntList(String mobile, String pwd, String officeType) {
		// checkReady is called with false here, unlike the sync requests.
		if (checkReady(false)) {
			GetEntListReq body = new GetEntListReq();
			body.setMobile(mobile);
			body.setPassword(pwd);
			body.setType(officeType);
			return send((short) 310, body);
		}
		return false;
	}

	// 获取企业列表
	private class EntListCallback implements ResponseCallback {

		@Override
		public void onResponse(Object msg) {
			Message message = (Message) msg;
			MessageHeaderRsp header = (MessageHeaderRsp) message.getHeader();
			if (RespStatus.isFail(header.getStatus())) {
				// result 0 marks a failed response and 1 a successful one. Progress is set to
				// 100 before netTask is posted to the UI thread in both cases.
				netTask.setProgress(100);
				netTask.setState(0);
				application.getUIHandler().post(netTask);
			} else {
				netTask.setState(1);
				netTask.setProgress(100);
				GetEntListRsp response = (GetEntListRsp) message.getMbody();
				List<EntInfo> list = response.getEntInfoList();

				// The list goes onto netTask without a null check. On the failure path, netTask's
				// data is left as it was.
				netTask.setData(list);
				application.getUIHandler().post(netTask);
			}
		}
	}
}
