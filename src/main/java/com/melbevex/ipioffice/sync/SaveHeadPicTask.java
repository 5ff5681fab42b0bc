/*
 * Uploads the user's own avatar with command 258. upload Base64-encodes the JPEG into a
 * DownContactPhotoRsp body, and the handler registered in the constructor copies the response
 * status into the task's error code and posts the task to the UI handler.
 */
package com.melbevex.ipioffice.sync;

import android.util.Base64;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.contact.DownContactPhotoRsp;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

/**
 * 上传自己的头像：258，消息体与头像下载应答相同（contactId + Base64 的 JPEG），应答 -32510 只有消息头。
 * 任务的错误码为应答状态，0 为上传成功
 */
public class SaveHeadPicTask extends BaseNetHandler {
	public SaveHeadPicTask(MainApplication application, NetTask task) {
		super(application, task);
		// -32510 is (short)(258 | 0x8000): 258 + 32768 = 33026, and 33026 - 65536 = -32510.
		registerHandler(-32510, new SaveHeadPicResponseHandler());
	}

	public boolean upload(long contactId, byte[] jpeg) {
		if (checkReady(true)) {
			DownContactPhotoRsp body = new DownContactPhotoRsp();
			body.setContactId(contactId);
			// NO_WRAP gives one Base64 string with no line breaks.
			body.setPhoto(Base64.encodeToString(jpeg, Base64.NO_WRAP));
			return send((short) 258, body);
		}
		return false;
	}

	private class SaveHeadPicResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			MessageHeaderRsp header = (MessageHeaderRsp) ((Message) obj).getHeader();
			task.setProgress(100);
			// The handler sets only progress and error code and never sets a state, so callers
			// read the result from the error code.
			task.setErrorCode(header.getStatus());
			application.getUIHandler().post(task);
		}
	}
}
