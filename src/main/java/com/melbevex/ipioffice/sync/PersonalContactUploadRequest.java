/*
 * Uploads the full personal contact list and records the data version the server returns. On
 * success the version is written to the "dataversin" preferences under "perContactDataVersion",
 * which LoginRequest reads and sends on the next login, and to DataVersionDao for the current
 * enterprise ID, before the task is posted with state 1.
 */
package com.melbevex.ipioffice.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.DataVersionDao;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.PerContactFullToSrvReq;
import com.melbevex.txl.protocol.message.contact.PerContactFullToSrvRsp;
import com.melbevex.txl.protocol.message.contact.PersonalContactFull;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

import java.util.List;

/**
 * 上传个人联系人网络请求
 * 
 *
 */
public class PersonalContactUploadRequest extends BaseNetHandler {
    public PersonalContactUploadRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32547, new PersonalContactUploadResponseHandler());
    }

    public boolean uploadPersonalContacts(List<PersonalContactFull> list) {
        boolean isSend = false;
        // When checkReady fails the list is not sent and false is returned.
        if (checkReady(true)) {
            PerContactFullToSrvReq perContactFullToSrvReq = new PerContactFullToSrvReq();
            perContactFullToSrvReq.setPersonalContactList(list);
            
            isSend = send((short) 221, perContactFullToSrvReq);
        }
        return isSend;
    }
    
    private class PersonalContactUploadResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            // Failure leaves both stored versions unchanged and sets no error code.
            if (RespStatus.isFail(header.getStatus())) {
                task.setProgress(100);
                task.setState(0);
                application.getUIHandler().post(task);
            } else if (RespStatus.isSuccess(header.getStatus())) {
                PerContactFullToSrvRsp perContactFullToSrvRsp = (PerContactFullToSrvRsp) rsp.getMbody();
                SharedPreferences.Editor peer = application.getSharedPreferences("dataversin", Context.MODE_PRIVATE).edit();
                peer.putLong("perContactDataVersion", perContactFullToSrvRsp.getDataVersion());
                // commit writes synchronously, and the DAO update follows before the post, so both
                // writes are made before the listener runs.
                peer.commit();
                new DataVersionDao(application.getApplicationContext()).updateDataVersion(application.getEntId(), perContactFullToSrvRsp.getDataVersion());
                task.setProgress(100);
                task.setState(1);
                application.getUIHandler().post(task);
            }
        }
    }
}
