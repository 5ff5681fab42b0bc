/*
 * Sends a password reset or change with the mobile number, verification code, new password and
 * enterprise ID, and reports the server's header status back through the task.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.tool.PasswordModifyReq;

/**
 * 找回或修改密码网络请求
 * 
 *
 */
public class PasswordModifyRequest extends BaseNetHandler {
    public PasswordModifyRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32464, new PasswordModifyResponseHandler());
    }

    public boolean modifyPassword(String backPwd, String vcode, String mobile, long entId) {
        boolean isSend = false;
        // When checkReady fails nothing is sent, false is returned and the task is not posted.
        if (checkReady(false)) {
            PasswordModifyReq passwordModifyReq = new PasswordModifyReq();
            passwordModifyReq.setMobile(mobile);
            passwordModifyReq.setVcode(vcode);
            passwordModifyReq.setPassword(backPwd);
            passwordModifyReq.setEntId(entId);
            
            isSend = send((short) 304, passwordModifyReq);
        }
        return isSend;
    }
    
    class PasswordModifyResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            // The header status is passed on as the error code whatever it is, so the listener
            // must tell success from failure itself; progress and state are not set.
            task.setErrorCode(header.getStatus());
            application.getUIHandler().post(task);
        }
    }
}
