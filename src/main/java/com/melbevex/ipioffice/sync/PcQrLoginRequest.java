/*
 * Sends a scanned QR code to the server for the PC login and reports the result through the task,
 * with state 0 on failure and state 1 on success.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.NotifyPCQRCodeLoginReq;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

/**
 * pc端扫一扫登录
 * 
 */
public class PcQrLoginRequest extends BaseNetHandler {
    public PcQrLoginRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32656, new PcQrLoginResponseHandler());
    }

    public boolean notifyPcQrCodeLogin(String qrCode) {
        boolean isSend = false;
        // When checkReady fails nothing is sent and false is returned.
        if (checkReady(false)) {
            NotifyPCQRCodeLoginReq norifyPCQRCodeLoginReq = new NotifyPCQRCodeLoginReq();
            norifyPCQRCodeLoginReq.setQrCode(qrCode);
            
            isSend = send((short) 112, norifyPCQRCodeLoginReq);
        }
        return isSend;
    }
    
    private class PcQrLoginResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object object) {
			Message rsp = (Message) object;
			MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			if (RespStatus.isFail(header.getStatus())
					) {
				// No error code is set on failure, so the listener sees only state 0.
				task.setProgress(100);
				task.setState(0);
				application.getUIHandler().post(task);
				
			} else if (RespStatus.isSuccess(header.getStatus())) {
				// The success status is kept on the application as the PC login status before the
				// task is posted, so the listener can read it there; a status that is neither
				// failure nor success posts nothing.
				application.setPcLoginStatus(header.getStatus());
				task.setProgress(100);
				task.setState(1);
				application.getUIHandler().post(task);
			}
		}
    }
}
