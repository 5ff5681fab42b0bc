/*
 * Requests a verification code for a phone number and passes the server's header status back
 * through the task as its error code.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.tool.VcodeGetReq;

/**
 * 获取验证码网络请求
 * 
 *
 */
public class VcodeRequest extends BaseNetHandler {
    public VcodeRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32465, new VcodeResponseHandler());
    }

    public boolean requestVcode(String phoneNumber) {
        boolean isSend = false;
        // When checkReady fails nothing is sent and false is returned.
        if (checkReady(false)) {
            VcodeGetReq vcodeGetReq = new VcodeGetReq();
            vcodeGetReq.setMobile(phoneNumber);
            
            isSend = send((short) 303, vcodeGetReq);
        }
        return isSend;
    }
    
    class VcodeResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
			MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			// Every status, success or not, becomes the error code; progress and state are left
			// unset, so the listener decides from the code alone.
			task.setErrorCode(header.getStatus());
			application.getUIHandler().post(task);
		}
    }
}
