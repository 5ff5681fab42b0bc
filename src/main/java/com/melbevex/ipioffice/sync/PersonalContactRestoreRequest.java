/*
 * Asks the server to restore personal contacts from the backup made at a given time and returns
 * the restored data through the task. restoreContacts sends the backup time with mode 0, and the
 * response handler posts the task with state 0 on failure, or state 1 with or without the response
 * body depending on the status.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.PerRestoreContactReq;
import com.melbevex.txl.protocol.message.contact.PerRestoreContactRsp;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

/**
 * 从服务器恢复个人联系人数据网络请求
 *
 */
public class PersonalContactRestoreRequest extends BaseNetHandler {
    public PersonalContactRestoreRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32538, new PersonalContactRestoreResponseHandler());
    }

    public boolean restoreContacts(String backUpTime) {
        boolean isSend = false;
        // When checkReady fails nothing is sent and false is returned.
        if (checkReady(true)) {
            PerRestoreContactReq perRestoreContactReq = new PerRestoreContactReq();
            perRestoreContactReq.setBackupTime(backUpTime);
            perRestoreContactReq.setMode((byte)0);
            
            isSend = send((short) 230, perRestoreContactReq);
        }
        return isSend;
    }
    class PersonalContactRestoreResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            if (RespStatus.isFail(header.getStatus())) {
                // No error code is stored on failure.
                task.setProgress(100);
                task.setState(0);
                application.getUIHandler().post(task);
            } else {
                // Status 0 completes with no data attached, so the listener must not expect a
                // PerRestoreContactRsp then.
                if(header.getStatus() == 0) {
                    task.setProgress(100);
                    task.setState(1);
                    application.getUIHandler().post(task);
                }
                // Only status 1 attaches the body; any other non-failure status posts nothing.
                if (header.getStatus() == 1) {
                    PerRestoreContactRsp perRestoreContactRsp = (PerRestoreContactRsp) rsp.getMbody();
                    task.setData(perRestoreContactRsp);
                    task.setProgress(100);
                    task.setState(1);
                    application.getUIHandler().post(task);
                }
            }
        }
    }
}
