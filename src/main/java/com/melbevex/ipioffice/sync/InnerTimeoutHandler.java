/*
 * Reports an inner timeout to one task: the registered callback marks the task complete, copies
 * the status from the message body as its error code and posts the task to the UI handler.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.InnerTimeoutRsp;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;

public class InnerTimeoutHandler extends BaseNetHandler {
    private static InnerTimeoutHandler instance = null;
    
    public InnerTimeoutHandler(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-30567, new InnerTimeoutResponseHandler());
    }

    public static void init(MainApplication application, NetTask task) {
        // Each call replaces the stored instance, and the new one registers its own callback with
        // the given task.
        instance = new InnerTimeoutHandler(application, task);
    }
    
    private class InnerTimeoutResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            InnerTimeoutRsp rsp = (InnerTimeoutRsp) ((Message) obj).getMbody();
            InnerTimeoutHandler.this.task.setProgress(100);
            // The status comes from the body, not from the header as in the other handlers here.
            InnerTimeoutHandler.this.task.setErrorCode(rsp.getStatus());
            InnerTimeoutHandler.this.application.getUIHandler().post(InnerTimeoutHandler.this.task);
        }
    }
}
