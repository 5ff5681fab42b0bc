/*
 * Fetches the addresses of the message, file, web and other servers and stores them on the
 * application. requestServerUrls first counts calls in a two-minute window and, past 100, posts
 * the collected log to the message server from a background thread. It then either answers at once
 * under a four-second throttle or sends the encrypted mobile number and enterprise ID. The
 * response handler copies each known URL entry into the application and saves the message server
 * IP and port to preferences, where the report thread reads them. The counters are static, so they
 * span all instances.
 */
package com.melbevex.ipioffice.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.CrashHandler;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.net.BaseNetHandler;
import com.melbevex.ipioffice.net.ResponseCallback;
import com.melbevex.ipioffice.util.HttpUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewReq;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewRsp;
import com.melbevex.txl.protocol.message.tool.Url;

import java.util.List;

/**
 * 获取聊天服务器IP和port地址网络请求
 * 
 *
 */
public class ServerUrlRequest extends BaseNetHandler {
    /**
     * Shadows the inherited application field with the same object.
     */
    private MainApplication application;
    private SharedPreferences prefs;
    /**
     * Collects one "--count:N,type:S" entry per counted call in the current window.
     */
    private static StringBuffer exceptionLog = new StringBuffer();
    private static int failCount = 0;
    private static long windowStartTime = 0;
    /**
     * Takes the result of the report post; once true, calls are no longer counted in this process.
     */
    private static boolean clientExceptionReported = false;

    public ServerUrlRequest(MainApplication application, NetTask task) {
        super(application, task);
        this.application = application;
        this.prefs = application.getSharedPreferences("dataversin", Context.MODE_PRIVATE);
        registerHandler(-32657, new ServerUrlResponseHandler());
    }

    public boolean requestServerUrls(int status) {
        boolean isSend = false;
        
        if(!clientExceptionReported) {
            // windowStartTime starts at 0, so the first call falls to the else branch and opens a
            // window without being counted. Calls within 120000 ms of the window start are
            // counted; the 101st counted call starts the report, and each further counted call
            // starts another until a post returns true.
            if(System.currentTimeMillis() - windowStartTime < 120000) {
                failCount ++;
                exceptionLog.append("--count:" + failCount + ",type:" + status);
                if(failCount > 100) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The report goes to the message server last saved by the response
                            // handler, or to the default host resource and port 8080 when none is
                            // saved.
                            String ip = prefs.getString("msg_ip", application.getString(com.melbevex.ipioffice.R.string.msg_server_default_host));
                            String port = prefs.getString("msg_port", "8080");
                            String url = "http://" + ip + ":" + port + "/IMServer/clientException";
                            // The log is read when the thread runs, so entries appended in the
                            // meantime are included.
                            String json = CrashHandler.getInstance().buildReportJson(exceptionLog.toString());
                            //上报日志
                            clientExceptionReported = HttpUtil.getInstance().postMessage(url, "message", json);
                        }
                    }).start();
                }
                
            } else {
                windowStartTime = System.currentTimeMillis();
                failCount = 0;
                exceptionLog.delete(0, exceptionLog.length());
            }
        }
        
        long lastTime = application.getLastTime();
        long now = System.currentTimeMillis();
        //四秒钟之内最多只获取一次地址
        if(now - lastTime < 4000) {
            task.setProgress(100);
            task.setState(1);
            application.getUIHandler().post(task);
            isSend = true;
        } else if (checkReady(true)) {
            // The time is recorded before send, so a failed send still blocks another request for
            // four seconds.
            application.setLastTime(System.currentTimeMillis());
            GetServerUrlNewReq serverUrlReq = new GetServerUrlNewReq();
            String mobile = application.getSharedPreferences("config", Context.MODE_PRIVATE).getString("mobile", "");
            // The saved mobile number is encrypted with StringUtil.encrypt under a fixed key
            // before it is sent.
            serverUrlReq.setMobile(StringUtil.encrypt("<ENCRYPTION_KEY>", mobile));
            serverUrlReq.setEntId(application.getEntId());
            isSend = send((short) 111, serverUrlReq);
        }
        return isSend;
    }

    private class ServerUrlResponseHandler implements ResponseCallback {
        @Override
        public void onResponse(Object obj) {
            Message rsp = (Message) obj;
            MessageHeaderRsp header = (MessageHeaderRsp) rsp.getHeader();
            // Only failure is checked; any other status is treated as a reply carrying a body.
            if (RespStatus.isFail(header.getStatus())) {
                task.setProgress(100);
                task.setState(0);
                application.getUIHandler().post(task);
            } else {
                GetServerUrlNewRsp getServerUrlRsp = (GetServerUrlNewRsp) rsp.getMbody();
                LogUtil.e("ServiceManager", "返回的地址信息：" + getServerUrlRsp);
                application.setMsgSessionId(getServerUrlRsp.getMsgToken());
                //返回的URL集合
                List<Url> urlList = getServerUrlRsp.getUrlList();
                // Unknown keys are ignored, and a repeated key overwrites the earlier value.
                for (int i = 0; i < urlList.size(); i++) {
                    if (urlList.get(i).getKey().equals("msgServer")) {//消息服务
                        application.setMsgIp(urlList.get(i).getIp());
                        // Ports arrive as text; Integer.parseInt throws NumberFormatException for
                        // text that is not a whole number.
                        application.setMsgPort(Integer.parseInt(urlList.get(i).getPort()));
                    } else if (urlList.get(i).getKey().equals("fileServer")) {//文件服务
                        application.setFileServerIp(urlList.get(i).getIp());
                        application.setFileServerPort(Integer.parseInt(urlList.get(i).getPort()));
                    } else if (urlList.get(i).getKey().equals("wapServer")) {
                        application.setWebServerUrl(urlList.get(i).getHttpurl());
                    } else if (urlList.get(i).getKey().equals("OAWEBServer")) {
                        application.setOaServerUrl(urlList.get(i).getHttpurl());
                    } else if (urlList.get(i).getKey().equals("fileJettyServer")) {
                        application.setYunFileServerUrl(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("userFunIds")) {
                        application.setYunFilePermission(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("webRtc")) {
                        application.setWebRtcServerUri(urlList.get(i).getIp());
                        // The httpurl field holds username and password split by a comma; e.g.
                        // "u,p" gives username "u" and password "p", and "u" alone gives password
                        // "".
                        String[] webRtcAuth = urlList.get(i).getHttpurl().split(",");
                        application.setWebRtcUsername(webRtcAuth[0]);
                        application.setWebRtcPassword(webRtcAuth.length > 1 ? webRtcAuth[1] : "");
                    }else if (urlList.get(i).getKey().equals("sharingPlatform")) {
                        application.setProductSharePlatformUrl(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("buyPhoneServer")) {
                        application.setBuyPhoneUrl(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("sqSpecialtyServer")) {
                        application.setSpecialtyUrl(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("shareInfo")) {
                        application.setShareInfo(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("shareInfoMore")) {
                        application.setShareInfoMore(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("msgNoticeSet")) {
                        application.setPhoneTypeAdapterUrl(urlList.get(i).getHttpurl());
                    }else if (urlList.get(i).getKey().equals("phoneModel")) {
                        application.setPhoneModel(urlList.get(i).getHttpurl());
                    }
                }

                SharedPreferences.Editor edior = prefs.edit();
                // These saved values are the ones the exception report thread reads, so a later
                // report follows the latest message server.
                edior.putString("msg_ip", application.getMsgIp());
                edior.putString("msg_port", String.valueOf(application.getMsgPort()));
                edior.commit();
                
                    task.setProgress(100);
                    task.setState(1);
                    application.getUIHandler().post(task);
            }
        }
    }
}
