/*
 * Downloads contact head pictures one request at a time and hands each result to the caller's task
 * on the UI thread. queuePhotoDownload stores the callback in a static map keyed by contact ID and
 * queues a PhotoDownloadTask on a static single-thread executor. That task calls sendPhotoRequest,
 * and the response handler takes the callback back out of the map, saves the decoded picture and
 * posts the callback. The map and executor are shared by every instance, so the pending set spans
 * all of them.
 */
package com.melbevex.ipioffice.sync;

import android.util.Base64;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.DownContactPhotoRsp;
import com.melbevex.txl.protocol.message.contact.DownPhotoReq;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactPhotoRequest extends BaseNetHandler {
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds one callback per contact with an outstanding download; an entry leaves when its send
     * fails or its response arrives.
     */
    private static Map<Long, NetTask> pendingCallbacks = new ConcurrentHashMap<Long, NetTask>();
    
    public ContactPhotoRequest(MainApplication application, NetTask task) {
        super(application, task);
        registerHandler(-32511, new ContactPhotoResponseHandler());
    }
    
    /**
     * True only when no download is outstanding in any instance.
     */
    public static boolean isPhotoQueueEmpty() {
        return pendingCallbacks.isEmpty();
    }
    
    public void queuePhotoDownload(long contactId, NetTask callback) {
        // Nothing is queued while the application's current status is 0.
        if(application.getCurrStatus() != 0) {
            // A second request for a contact that is still pending is dropped, and its callback is
            // never called.
            if(!pendingCallbacks.containsKey(contactId)) {
                pendingCallbacks.put(contactId, callback);
                executor.execute(new PhotoDownloadTask(contactId));
            }
        }
    }
    
    public boolean sendPhotoRequest(long contactId) {
        boolean isSend = false;
        if (checkReady(true)) {
            DownPhotoReq photoReq = new DownPhotoReq();
            photoReq.setContactId(contactId);
            
            isSend = send((short) 257, photoReq);
        }
        // Dropping the entry on a failed send lets a later queuePhotoDownload for the same contact
        // try again.
        if(!isSend) {
            pendingCallbacks.remove(contactId);
        }
        return isSend;
    }
    
    private class PhotoDownloadTask implements Runnable {
        private long contactId;
        public PhotoDownloadTask(long id) {
            contactId = id;
        }
        
        @Override
        public void run() {
            // Re-checks the map because the entry may already be gone by the time the executor
            // reaches this task.
            if(pendingCallbacks.containsKey(contactId)) {
                sendPhotoRequest(contactId);
            }
        }
    }

    private class ContactPhotoResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            DownContactPhotoRsp photoRsp = (DownContactPhotoRsp) rsp.getMbody();
            long contactId = photoRsp.getContactId();
            
            // The entry is removed and the handler's task replaced whatever the status, so the
            // contact can be queued again.
            task = pendingCallbacks.remove(contactId);
            if(RespStatus.isSuccess(header.getStatus())) {
                // 修改联系人头像
                if(header.getStatus() != 0) {
                    byte[] photo = Base64.decode(photoRsp.getPhoto(), Base64.DEFAULT);
                    // An empty decoded picture leaves the stored picture unchanged and posts
                    // nothing.
                    if (photo.length > 0) {
                        task.setData(photo);
                        task.setParam(contactId);
                        task.setState(1);
                        
                        // The database is updated before the task is posted, so the picture is
                        // already stored when the UI runs the task.
                        application.getGrpContactDao().updateHeadPic(contactId, photo);
                        application.getUIHandler().post(task);
                    }
                }
            }
        }
    }
}
