/*
 * Sends the login request and, on a successful reply, decides which enterprise contact and
 * department data must be synced. login fills a LoginReq with the credentials, client details and
 * the data versions kept in the "dataversin" preferences. The response handler records upgrade
 * needs on the application, rebuilds NetTask.syncFlags, writes full or incremental sync flags back
 * to the same preferences and posts the task with the LoginRsp as its data.
 */
package com.melbevex.ipioffice.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.LoginReq;
import com.melbevex.txl.protocol.message.login.LoginRsp;

/**
 * 登录网络请求
 */
public class LoginRequest extends BaseNetHandler {
    public LoginRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32655, new LoginResponseHandler());
    }

    public boolean login(String mobile, String password, int type, long ent_Id, boolean isChanged) {
        boolean isSend = false;
        SharedPreferences sharedPreferences = application.getSharedPreferences("dataversin", Context.MODE_PRIVATE);
        if (checkReady(false)) {
            LoginReq loginReq = new LoginReq();
            loginReq.setMobile(mobile);
            loginReq.setPassword(password);
            loginReq.setStatus(application.getTempStatus());
            loginReq.setClientVersion(application.getShortClientVersion());
            loginReq.setMobileModel(Build.MODEL);
            // Stored versions are sent only when the clear-data flag is off and isChanged is true;
            // otherwise all four are 0, and a version never stored also reads as 0.
            if (!application.isClearDataFlag() && isChanged) {
                loginReq.setEntDeptVer(sharedPreferences.getLong("entDeptDataVersion", 0));
                loginReq.setEntVer(sharedPreferences.getLong("entContactDataVersion", 0));
                loginReq.setPersonGroupVer(sharedPreferences.getLong("perGroupDataVersion", 0));
                loginReq.setPersonVer(sharedPreferences.getLong("perContactDataVersion", 0));
            } else {
                loginReq.setEntDeptVer(0);
                loginReq.setEntVer(0);
                loginReq.setPersonGroupVer(0);
                loginReq.setPersonVer(0);
            }
            // The type goes out as its decimal text, e.g. 2 becomes "2".
            loginReq.setType(String.valueOf(type));
            loginReq.setEntId(ent_Id);
            isSend = send((short) 113, loginReq);
        }
        return isSend;
    }

    private class LoginResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            // A status that RespStatus reports as neither failure nor success posts nothing, so
            // the task's listener is not called.
            if (RespStatus.isFail(header.getStatus())) {
                task.setProgress(100);
                task.setState(0);
                task.setErrorCode(header.getStatus());
                application.getUIHandler().post(task);
            } else if (RespStatus.isSuccess(header.getStatus())) {
                
            	// Status 3 sets only the need-update flag; status 4 sets it and the must-update
            	// flag as well; both still go on to complete the login.
            	if(header.getStatus() == 3 || header.getStatus() == 4){
            		application.setNeedUpdateNewApk(true);//需要软件升级
            		if(header.getStatus() == 4){
            			application.setMustUpdate(true);
            		}
            	}
            	task.setState(1);
                task.setProgress(100);
                // Clearing first means that after this reply the map holds only the keys set
                // below, each false, for the data that needs a sync.
                NetTask.syncFlags.clear();
                SharedPreferences.Editor peer = application.getSharedPreferences("dataversin", Context.MODE_PRIVATE).edit();

                LoginRsp loginRsp = (LoginRsp) rsp.getMbody();
                task.setData(loginRsp);
                //集团通讯录：1:全量同步。
                if (loginRsp.getEnt_utype() == 1) {
                    peer.putBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", true);
                    NetTask.syncFlags.put("SYNC_ENT_CONTACT_KEY", false);
                    LogUtil.info("LoginManager", "<---------登录返回全量同步集团联系人-------->");
                } else {
                    peer.putBoolean("NEED_ENT_CONTACT_FULL_SYNC_KEY", false);
                }
                //集团通讯录：0且有变更数据:增量同步。
                if (loginRsp.getEnt_utype() == 0 && loginRsp.getEntCount() > 0) {
                    peer.putBoolean("NEED_ENT_CONTACT_INCREMENT_SYNC_KEY", true);
                    NetTask.syncFlags.put("SYNC_ENT_CONTACT_KEY", false);
                } else {
                    peer.putBoolean("NEED_ENT_CONTACT_INCREMENT_SYNC_KEY", false);
                }
                //集团部门：1:全量同步。
                if (loginRsp.getEntDept_utype() == 1) {
                    peer.putBoolean("NEED_ENT_DEPT_FULL_SYNC_KEY", true);
                    NetTask.syncFlags.put("SYNC_ENT_DEPTS_KEY", false);
                    LogUtil.info("LoginManager", "<---------登录返回全量同步集团部门-------->");
                } else {
                    peer.putBoolean("NEED_ENT_DEPT_FULL_SYNC_KEY", false);
                }
                //集团部门：0且有变更数据:增量同步。
                if (loginRsp.getEntDept_utype() == 0 && loginRsp.getEntDeptCount() > 0) {
                    peer.putBoolean("NEED_ENT_DEPT_INCREMENT_SYNC_KEY", true);
                    NetTask.syncFlags.put("SYNC_ENT_DEPTS_KEY", false);
                } else {
                    peer.putBoolean("NEED_ENT_DEPT_INCREMENT_SYNC_KEY", false);
                }
                // commit writes synchronously, so the flags are stored before the task is posted
                // to the UI handler.
                peer.commit();
                application.getUIHandler().post(task);
            }
        }
    }
}
