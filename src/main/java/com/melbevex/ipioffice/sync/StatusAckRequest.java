/*
 * Turns the server's reply to a status acknowledgement into a task result: status 0 posts the task
 * with state 1, any other status with state 0, with progress 100 in both cases. The class only
 * registers this response callback.
 */
package com.melbevex.ipioffice.sync;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

public class StatusAckRequest extends BaseNetHandler {
	public StatusAckRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-31913, new StatusAckResponseHandler());
    }
    
	class StatusAckResponseHandler implements ResponseCallback {
		@Override
		public void onResponse(Object obj) {
			Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
			if(header.getStatus() != 0){
				task.setProgress(100);
				task.setState(0);
                application.getUIHandler().post(task);
			} else if(header.getStatus() == 0){
				task.setProgress(100);
				task.setState(1);
                application.getUIHandler().post(task);
			}
		}
	}

	
}
