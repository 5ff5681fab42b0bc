/*
 * Keeps one process-wide WebSocket connection to the messaging server, sends outgoing text and
 * binary frames through the XorBase64Codec encoders, and decodes incoming frames into protocol
 * objects that every registered ResponseListener receives along with the command number. A
 * background heartbeat thread pings every 20 seconds and calls relogin when no acknowledgement
 * arrives within the next 10 seconds; handleBinaryMessage and onOpen set that acknowledgement
 * flag. Reconnection goes through relogin or tryReconnect, which share the reconnecting flag under
 * lock, run ExtInfoRequest on a new thread and let ReloginTask call connect on success. connect
 * builds the server URL from the application's settings, or first fetches server addresses and a
 * token when no message IP is known. setApp should be called early, since the heartbeat, relogin
 * and tryReconnect all skip their work while app is null.
 */
package com.melbevex.ipioffice.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.dao.FileTransferDao;
import com.melbevex.ipioffice.model.CMD;
import com.melbevex.ipioffice.sync.ServerUrlRequest;
import com.melbevex.ipioffice.sync.TokenRequest;
import com.melbevex.ipioffice.util.ActivityStack;
import com.melbevex.ipioffice.util.ChatTargetUtil;
import com.melbevex.ipioffice.util.DialogUtil;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.ipioffice.util.SeqGenerator;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.ipioffice.util.XorBase64Codec;
import com.melbevex.txl.protocol.message.filetransmission.FileOptedTransReq;
import com.melbevex.txl.protocol.message.filetransmission.FileServerTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionReq;
import com.melbevex.txl.protocol.message.filetransmission.FileTransmissionRsp;
import com.melbevex.txl.protocol.message.filetransmission.SmallVideoRsp;
import com.melbevex.txl.protocol.message.group.GroupChatMsgReq;
import com.melbevex.txl.protocol.message.group.GroupChatMsgRsp;
import com.melbevex.txl.protocol.message.group.GroupCreateRsp;
import com.melbevex.txl.protocol.message.group.GroupInfoFullServerReq;
import com.melbevex.txl.protocol.message.group.GroupInviteReq;
import com.melbevex.txl.protocol.message.group.GroupReqChatMsgReq;
import com.melbevex.txl.protocol.message.group.GroupSyncPushReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeInfoRsp;
import com.melbevex.txl.protocol.message.group.TempGroupChangeReq;
import com.melbevex.txl.protocol.message.group.TempGroupChangeRsp;
import com.melbevex.txl.protocol.message.group.TempGroupInfoChangeReq;
import com.melbevex.txl.protocol.message.im.BusinessPushInfoReq;
import com.melbevex.txl.protocol.message.im.ConversationTopServerReq;
import com.melbevex.txl.protocol.message.im.ConversationTopSyncReq;
import com.melbevex.txl.protocol.message.im.GetTokenRsp;
import com.melbevex.txl.protocol.message.im.MediaMessage;
import com.melbevex.txl.protocol.message.im.MsgBackOfflineReq;
import com.melbevex.txl.protocol.message.im.MsgBackServerReq;
import com.melbevex.txl.protocol.message.im.MsgNoticeReq;
import com.melbevex.txl.protocol.message.im.MsgNoticeRes;
import com.melbevex.txl.protocol.message.im.MsgReadedOfflineReq;
import com.melbevex.txl.protocol.message.im.MsgReadedReq;
import com.melbevex.txl.protocol.message.im.NoticeContactsUpdateReq;
import com.melbevex.txl.protocol.message.im.NoticePushInfoReq;
import com.melbevex.txl.protocol.message.im.NoticeStatusChangeReq;
import com.melbevex.txl.protocol.message.im.Response;
import com.melbevex.txl.protocol.message.im.ResponseHeart;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineImReq;
import com.melbevex.txl.protocol.message.im.ServerSendBroadReq;
import com.melbevex.txl.protocol.message.im.ServerSendImReq;
import com.melbevex.txl.protocol.message.im.ServerSendReqMediaImReq;
import com.melbevex.txl.protocol.message.im.ServerWebRTCCMDReq;
import com.melbevex.txl.protocol.message.im.StatusBatchNoticeNewReq;
import com.melbevex.txl.protocol.message.im.StatusBatchNoticeReq;
import com.melbevex.txl.protocol.message.im.TempGroupInfoFullRsp;
import com.melbevex.txl.protocol.util.NetBits;
import com.melbevex.txl.protocol.util.OffSet;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebSocketManager {
	private final String tag = WebSocketManager.class.getName();
	private MainApplication app;
	/**
	 * Created eagerly when the class loads, so the heartbeat thread also starts at that moment and
	 * runs for the life of the process.
	 */
	private static WebSocketManager instance = new WebSocketManager();
	/**
	 * Replaced by a fresh object in connect when relogin has marked it stale.
	 */
	private WebSocketConnection connection = new WebSocketConnection();
	/**
	 * Written at the start of each heartbeat cycle and by checkHeartbeat, which treats a gap of
	 * more than 180 seconds as a stalled loop.
	 */
	private static long lastHeartbeatTime;
	private WebSocketOptions options = new WebSocketOptions();
	/**
	 * Created without a Looper argument, so posted work runs on the looper of the thread that
	 * loads this class; used for the kick-out UI.
	 */
	private Handler handler = new Handler();
	/**
	 * True while a login-and-connect attempt is in flight; onOpen or a 30-second timer clears it,
	 * so a failed attempt blocks new ones for at most 30 seconds.
	 */
	private boolean reconnecting = false;
	/**
	 * Guards reconnecting across the timer, login threads and socket callbacks.
	 */
	private Object lock = new Object();
	/**
	 * Set by relogin so the next connect discards the current connection object even if it still
	 * reports connected.
	 */
	private boolean staleConnection = false;
	/**
	 * Set in onOpen; the heartbeat loop sends pings only once this is true.
	 */
	private boolean connected = false;
	/**
	 * Cleared before each ping and set by the heartbeat reply (binary 33057) or by onOpen.
	 */
	private boolean heartbeatAcked;
	/**
	 * Copy-on-write lets listeners be added or removed while notifyListeners is iterating on a
	 * socket callback thread.
	 */
	private List<ResponseListener> listeners = new CopyOnWriteArrayList<ResponseListener>();
	/**
	 * Shared by relogin and tryReconnect to schedule the 30-second reset of reconnecting.
	 */
	private Timer timer = new Timer();

	/**
	 * Runs once for the singleton: raises both payload limits to 1024 * 1024 = 1048576 bytes and
	 * starts the heartbeat loop.
	 */
	private WebSocketManager() {
		options.setMaxFramePayloadSize(1024 * 1024);
		options.setMaxMessagePayloadSize(1024 * 1024);
		new HeartbeatThread().start();
	}

	/**
	 * 定时发送心跳，未收到心跳回应时重新登录
	 */
	@SuppressLint("Wakelock")
	private class HeartbeatThread extends Thread {
		@Override
		public void run() {
			// Each cycle waits 20000 ms, then, if connected and not offline by choice or exited,
			// sends a ping and waits another 10000 ms, so a connected cycle lasts about 30
			// seconds.
			while (true) {
				try {
					// Stamped before the wait so checkHeartbeat can tell whether this loop is
					// still cycling.
					lastHeartbeatTime = System.currentTimeMillis();
					synchronized (this) {
						this.wait(20000);
					}
					if (app != null && !app.isManualOffline() && !ActivityStack.getInstance().isExited()) {
						if (connected) {
							heartbeatAcked = false;
							long seq = SeqGenerator.getInstance().nextSeq();
							// 12 bytes hold a 4-byte int command (289) and an 8-byte long
							// sequence; OffSet advances after each write.
							byte[] result = new byte[12];
							OffSet index = new OffSet(0);
							NetBits.putInt(result, index, 289);
							NetBits.putLong(result, index, seq);
							sendBinary(result);
							LogUtil.e(tag, "====发送心跳====, seq:" + seq);
							synchronized (this) {
								this.wait(10000);
							}
							// No reply within 10 seconds forces a full relogin with a new
							// connection.
							if (!heartbeatAcked) {
								relogin();
							}
						}
					}
				} catch (Exception ex) {
					LogUtil.e(tag, "心跳发送异常");
				}
			}
		}
	}

	/**
	 * Code 1008 is treated as a kick-out and 1002 as an expired session that needs a new token;
	 * other codes are only logged.
	 */
	private void handleCloseCode(int code, String reason) {
		LogUtil.e(tag, "WebSocket code = " + code + " : reason = " + reason);
		switch (code) {
		case 1008:
			if (app != null) {
				// Setting manual offline first makes the heartbeat, relogin and tryReconnect stay
				// idle, so the client does not log itself back in.
				app.setManualOffline(true);
			}
			// Posted to the handler so the dialog or broadcast runs on its looper rather than the
			// socket callback thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!ActivityStack.getInstance().isExited()) {
						Context context = ActivityStack.getInstance().getCurrentContext();
						if (ActivityStack.getInstance().isInBackground()) {
							Intent intent = new Intent("com.melbevex.ipioffice.action_other_phone_login");
							context.sendBroadcast(intent);
						} else {
							DialogUtil.showKickOutDialog(context, instance, app);
						}
					}
				}
			});
			break;
		case 1002:
			refreshSession();
			break;
		}
	}

	/**
	 * 获取Token请求回调
	 */
	private class TokenTask extends NetTask {
		@Override
		public void run() {
			// A result of 1 counts as success; with an empty SSO token it refreshes the session,
			// else connects if a message IP is now known, and otherwise does nothing.
			if (getResult() == 1) {
				if (StringUtil.isEmpty(app.getSSOToken())) {
					refreshSession();
				} else if (StringUtil.isNotEmpty(app.getMsgIp())) {
					connect();
				}
			}
		}
	}

	/**
	 * Callback for TokenRequest in refreshSession: runs the base NetTask logic first, then calls
	 * connect when the result is 1.
	 */
	private class ConnectTask extends NetTask {
		@Override
		public void run() {
			super.run();
			if (getResult() == 1) {
				connect();
			}
		}
	}

	/**
	 * 发送获取token请求
	 */
	private void fetchToken() {
		// ServerUrlRequest runs on its own thread with TokenTask as callback, so connect resumes
		// once server addresses and a token arrive.
		Thread thread = new Thread() {
			public void run() {
				new ServerUrlRequest(app, new TokenTask()).requestServerUrls(3);
			}
		};
		thread.start();
	}

	/**
	 * 刷新token
	 */
	private void refreshSession() {
		// Reached from close code 1002 and from TokenTask when the token is empty; ConnectTask
		// reconnects afterwards.
		new TokenRequest(app, new ConnectTask()).request();
	}

	/**
	 * Calls each listener on the caller's thread in registration order; obj is null for commands
	 * that carry no parsed body.
	 */
	public void notifyListeners(int type, Object obj) {
		for (ResponseListener listener : listeners) {
			listener.onResponse(type, obj);
		}
	}

	public static WebSocketManager getInstance() {
		return instance;
	}

	/**
	 * Until this is called, most paths skip their work.
	 */
	public void setApp(MainApplication app) {
		this.app = app;
	}

	public void addListener(ResponseListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ResponseListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Besides closing the socket, it reports offline through the same synthetic 999 and 1001
	 * commands as onClose, but only when the current status is not already 0.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();

			ConnectionMonitor.getInstance().setConnected(false);
			if (app != null && app.getCurrStatus() != 0) {
				app.setCurrStatus(0);
				// These fake server messages go through the normal parser, so listeners receive
				// ids 999 and 1001 with a null message.
				handleTextMessage("{\"cmd\":999}");
				handleTextMessage("{\"cmd\":1001}");
			}
		}
	}

	/**
	 * When not connected, ensureConnected starts a reconnect and the text is not kept for later;
	 * send errors are only logged.
	 */
	public void sendText(String text) {
		if (ensureConnected()) {
			LogUtil.e(tag, "发送消息:" + text);
			try {
				connection.sendTextMessage(XorBase64Codec.encode(text));
			} catch (Exception e) {
				LogUtil.e(tag, "发送消息异常String，重新连接消息服务器!");
			}
		}
	}

	/**
	 * The heartbeat uses this path too; bytes go through xorWithKey before sending and follow the
	 * same not-connected rule as sendText.
	 */
	public void sendBinary(byte[] data) {
		if (ensureConnected()) {
			try {
				connection.sendBinaryMessage(XorBase64Codec.xorWithKey(data));
			} catch (Exception e) {
				LogUtil.e(tag, "发送消息异常byte[]，重新连接消息服务器!");
			}
		}
	}

	/**
	 * External watchdog for the heartbeat loop: if its last cycle start is over 180000 ms old, for
	 * example stamped at t=0 and checked at t=200000, it relogins; resetting the stamp first stops
	 * back-to-back calls from each triggering relogin.
	 */
	public void checkHeartbeat() {
		if (System.currentTimeMillis() - lastHeartbeatTime > 180000) {
			lastHeartbeatTime = System.currentTimeMillis();
			relogin();
		}
	}

	/**
	 * Manual offline is set before disconnecting so the heartbeat, relogin and tryReconnect stay
	 * idle afterwards.
	 */
	public void logout() {
		if (app != null) {
			app.setManualOffline(true);
		}
		disconnect();
	}

	/**
	 * ExtInfoRequest callback: acts only once progress reaches 100, broadcasting a quick-login
	 * failure if the app flags one, otherwise calling connect when the result is 1.
	 */
	class ReloginTask extends NetTask {

		@Override
		public void run() {
			if (getProgress() == 100) {
				if (app.isQuickLoginFailed()) {
					Context context = ActivityStack.getInstance().getCurrentContext();
					Intent intent = new Intent();
					intent.setAction("com.melbevex.ipioffice.action_quick_login_failed");
					context.sendBroadcast(intent);
				} else if (getResult() == 1) {
					connect();
				}
			}
		}
	}

	/**
	 * Forces a fresh connection even if the current one looks alive: under lock it returns if an
	 * attempt is already running, otherwise stops the monitor, marks the connection stale,
	 * disconnects and claims the reconnecting flag before starting login.
	 */
	public synchronized void relogin() {
		if (app != null && !app.isManualOffline()) {
			synchronized (lock) {
				if (reconnecting) {
					return;
				}

				ConnectionMonitor.getInstance().stop();
				staleConnection = true;
				disconnect();
				reconnecting = true;
			}

			// If login or connect never reaches onOpen, this clears the flag after 30000 ms so a
			// later relogin or tryReconnect can retry.
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (lock) {
						if (reconnecting) {
							reconnecting = false;
						}
					}
				}
			}, 30000);

			// The login request runs off the caller's thread, which may be the heartbeat thread or
			// a UI thread.
			Thread thread = new Thread() {
				public void run() {
					ExtInfoRequest req = new ExtInfoRequest(app, new ReloginTask());
					req.request(null);
					LogUtil.e(tag, "<----------- 重新登录 ----------->");
				}
			};
			thread.start();
		}
	}

	/**
	 * Synchronized so concurrent callers cannot replace or open the connection object at the same
	 * time.
	 */
	public synchronized void connect() {
		LogUtil.verbose("Log.v", "wsc.isConnected()：" + connection.isConnected());

		// A connection that relogin marked stale is closed and replaced even while it reports
		// connected, and the mark is cleared.
		if (staleConnection && connection.isConnected()) {
			connection.disconnect();
			connection = new WebSocketConnection();
			staleConnection = false;
		}

		// Already connected and not stale: nothing to do.
		if (!connection.isConnected()) {
			SharedPreferences preference = app.getSharedPreferences("config", Context.MODE_PRIVATE);
			// Falls back to 0 when no enterprise id is stored.
			long enterpriseId = preference.getLong("enterpriseID", 0);
			String ip = app.getMsgIp();
			// With no message server IP yet, fetchToken obtains it; its TokenTask calls connect
			// again afterwards.
			if (StringUtil.isEmpty(ip)) {
				fetchToken();
			} else {
				try {
					// URL拼接
					StringBuffer sbf = new StringBuffer();
					sbf.append("ws://");
					sbf.append(app.getMsgIp());
					sbf.append(":");
					sbf.append(app.getMsgPort());
					sbf.append("/IMServer/");
					sbf.append(enterpriseId);
					sbf.append("/");
					sbf.append(MainApplication.contactId);
					sbf.append("/");
					sbf.append(app.getSSOToken());
					sbf.append("/");
					sbf.append(8896391982563141749L);
					sbf.append("?clientType=0");
					sbf.append("&clientVersion=");
					sbf.append(app.getShortClientVersion());
					sbf.append("&mobSerNum=");
					sbf.append(app.getAppDeviceId());
					String uri = sbf.toString();
					// 日志中不输出token
					LogUtil.e(tag, "url = ws://" + app.getMsgIp() + ":" + app.getMsgPort() + "/IMServer/");

					connection.connect(uri, new WebSocketHandler() {

						@Override
						public void onTextMessage(String payload) {
							// Incoming frames are decoded with the counterpart of the encoding
							// used in sendText.
							String sbf = XorBase64Codec.decode(payload);
							handleTextMessage(sbf);
						}

						@Override
						public void onClose(int code, String reason) {
							// Close handling runs first, then the monitor is marked down and, if
							// status was not 0, listeners get the synthetic offline commands.
							handleCloseCode(code, reason);
							ConnectionMonitor.getInstance().setConnected(false);
							if (app.getCurrStatus() != 0) {
								app.setCurrStatus(0);
								handleTextMessage("{\"cmd\":999}");
								handleTextMessage("{\"cmd\":1001}");
							}
						}

						@Override
						public void onBinaryMessage(byte[] payload) {
							// The same XOR step as sendBinary is applied to incoming binary frames
							// before parsing.
							handleBinaryMessage(XorBase64Codec.xorWithKey(payload));
						}

						@Override
						public void onOpen() {
							// Marking the heartbeat as acknowledged lets the first ping cycle
							// start clean instead of inheriting an old missed reply.
							connected = true;
							heartbeatAcked = true;
							synchronized (lock) {
								// Clearing this under lock lets later relogin or tryReconnect
								// calls proceed.
								reconnecting = false;
							}
							app.setTempStatus((short) 1);
							app.setCurrStatus(1);
							// Synthetic 1000 and 1002 tell listeners the link is back online.
							handleTextMessage("{\"cmd\":1000}");
							handleTextMessage("{\"cmd\":1002}");
							app.setManualOffline(false);
							// 等待连接的界面此时请求 token
							app.sendBroadcast(new Intent("com.melbevex.ipioffice.action_get_token"));
						}
					}, options);
				} catch (Exception e) {
					// Failures here are only logged; a reconnecting flag set by the caller stays
					// until its 30-second timer clears it.
					LogUtil.e(tag, "WebSocketException:" + e);
				}
			}
		}
	}

	/**
	 * 接收到TEXT消息，解析Json字符串
	 *
	 * @param result
	 *            json字符串
	 */
	public void handleTextMessage(String result) {
		try {
			LogUtil.e(tag, "收到服务端消息,result = " + result);
			Gson gson = new Gson();
			Object message = null;
			// Only the cmd field is read here; the switch then parses the same JSON a second time
			// into the class for that command.
			CMD cmd = gson.fromJson(result, CMD.class);
			// When Gson yields null, nothing is dispatched to listeners.
			if (cmd == null) {
				LogUtil.e(tag, "Json数据解析失败:" + result);
			} else {
				int cmdId = cmd.getCmd();
				switch (cmdId) {
				case 33066:
					message = gson.fromJson(result, StatusBatchNoticeNewReq.class);
					LogUtil.debug(tag, "获取上线状态通知响应:" + result);
					break;
				case 1275:
					message = gson.fromJson(result, BusinessPushInfoReq.class);
					LogUtil.debug(tag, "服务端推送广告到客户端:" + result);
					break;
				case 267:
					message = gson.fromJson(result, StatusBatchNoticeReq.class);
					LogUtil.debug(tag, "群发状态通知:" + result);
					break;
				case 260:
					message = gson.fromJson(result, NoticeStatusChangeReq.class);
					LogUtil.debug(tag, "服务端通知有人员状态变更:" + result);
					break;
				case 261:
					message = gson.fromJson(result, NoticeContactsUpdateReq.class);
					LogUtil.debug(tag, "更通讯录发生变更:" + result);
					break;
				case 1276:
					message = gson.fromJson(result, NoticePushInfoReq.class);
					LogUtil.debug(tag, "服务端下发通知到客户端:" + result);
					break;
				case 1277:
					message = gson.fromJson(result, NoticePushInfoReq.class);
					LogUtil.debug(tag, "服务端删除通知:" + result);
					break;
				case 265:
					message = gson.fromJson(result, ServerSendImReq.class);
					// Offline copies of this command return early, so listeners never receive them
					// from this path.
					if (!((ServerSendImReq) message).isOffLine()) {
						LogUtil.e(tag, "收到服务端转发的消息:" + result);
					} else {
						return;
					}
					break;
				case 268:
					message = gson.fromJson(result, ServerSendBroadReq.class);
					LogUtil.debug(tag, "服务端转发广播消息:" + result);
					break;
				case 301:
					message = gson.fromJson(result, ServerWebRTCCMDReq.class);
					LogUtil.debug(tag, "服务端转发sdp信息:" + result);
					break;
				case 326:
					message = new Gson().fromJson(result, ConversationTopSyncReq.class);
					LogUtil.e(tag, "服务端转发会话置顶(离线):" + result);
					break;
				case 277:
					message = new Gson().fromJson(result, GroupInviteReq.class);
					LogUtil.debug(tag, "服务器转发固定组 成员邀请 消息到客户端:" + result);
					break;
				case 279:
					message = new Gson().fromJson(result, GroupSyncPushReq.class);
					LogUtil.debug(tag, "服务器发送群信息同步到客户端的消息:" + result);
					break;
				case 325:
					message = new Gson().fromJson(result, ConversationTopServerReq.class);
					LogUtil.e(tag, "服务端转发会话置顶:" + result);
					break;
				case 275:
					message = new Gson().fromJson(result, TempGroupChangeReq.class);
					LogUtil.e(tag, "服务器下发临时组成员变更通知:" + result);
					break;
				case 327:
					message = new Gson().fromJson(result, GroupInfoFullServerReq.class);
					LogUtil.e(tag, "服务端推送固定群同步信息:" + result);
					break;
				case 328:
					message = new Gson().fromJson(result, TempGroupInfoFullRsp.class);
					LogUtil.e(tag, "服务端推送讨论组同步信息:" + result);
					break;
				case 294:
					message = new Gson().fromJson(result, TempGroupInfoChangeReq.class);
					LogUtil.e(tag, "服务器下发临时组资料变更通知:" + result);
					break;
				case 315:
					message = new Gson().fromJson(result, MsgReadedReq.class);
					LogUtil.debug(tag, "服务端转发消息阅读查询结果:" + result);
					break;
				case -32163:
					message = new Gson().fromJson(result, GetTokenRsp.class);
					LogUtil.debug(tag, "服务端响应token获取:" + result);
					break;
				case 316:
					message = new Gson().fromJson(result, MsgReadedOfflineReq.class);
					LogUtil.debug(tag, "服务端转发消息阅读查询结果(离线消息):" + result);
					break;
				case 321:
					message = new Gson().fromJson(result, MsgNoticeReq.class);
					LogUtil.e(tag, "服务端推送讨论组升级群请求:" + result);
					break;
				case 330:
					message = new Gson().fromJson(result, MsgBackServerReq.class);
					LogUtil.e(tag, "服务端转发消息撤回信息:" + result);
					break;
				case 331:
					message = new Gson().fromJson(result, MsgBackOfflineReq.class);
					LogUtil.e(tag, "服务端转发消息撤回信息(离线):" + result);
					break;
				case 33059:
					message = new Gson().fromJson(result, FileTransmissionRsp.class);
					LogUtil.debug(tag, "服务器回复文件上传请求:" + result);
					break;
				case 290:
					message = new Gson().fromJson(result, FileOptedTransReq.class);
					LogUtil.debug(tag, "服务端通知客户端文件传输已在其他终端处理:" + result);
					break;
				case 291:
					message = new Gson().fromJson(result, FileTransmissionReq.class);
					LogUtil.debug(tag, "服务器转发文件传输请求:" + result);
					break;
				case 292:
					message = new Gson().fromJson(result, FileServerTransmissionReq.class);
					// While the app is in the background, stored server info for that sourceId is
					// overwritten with an empty string before listeners run.
					if(app.isInBackground()) {
						long sourceId =((FileServerTransmissionReq) message).getSourceid();
						FileTransferDao dao = new FileTransferDao(ActivityStack.getInstance().getCurrentContext());
						dao.updateServerInfo("", sourceId);
					}
					LogUtil.debug(tag, "服务器转发走文件服务器传输请求:" + result);
					break;
				case 33061:
					message = new Gson().fromJson(result, SmallVideoRsp.class);
					LogUtil.debug(tag, "服务器回复小视频sourceId:" + result);
					break;
				// These ids, and any id without a case such as 1001 or 1002, leave message null;
				// listeners still receive the id.
				case 999:
					LogUtil.debug(tag, "重连WebSocket失败回调:" + result);
					break;
				case 1000:
					LogUtil.debug(tag, "重连WebSocket成功回调:" + result);
					break;

				// Several commands share the generic Response class; listeners must tell them
				// apart by cmdId.
				case 33034:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "客户端变更自己状态（返回结果）:" + result);
					break;

				// 客户端发送消息给指定集团用户联系人（返回结果）
				case 33032:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "客户端发送消息给指定集团用户联系人（返回结果）:" + result);
					break;
				case 33079:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "客户端发送消息给指定集团用户联系人（返回结果）:" + result);
					break;
				case 33031:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "服务端响应广播发送结果:" + result);
					break;
				case 33097:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.e(tag, "服务端响应消息撤回请求:" + result);
					break;
				case 33044:
					message = new Gson().fromJson(result, GroupCreateRsp.class);
					LogUtil.debug(tag, "服务器下发创建固定群响应通知:" + result);
					break;
				case 33048:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "服务器下发固定群变更响应通知:" + result);
					break;
				case 33083:
					message = new Gson().fromJson(result, Response.class);
					LogUtil.debug(tag, "服务器回复消息状态查询请求:" + result);
					break;
				case 33043:
					message = new Gson().fromJson(result, TempGroupChangeRsp.class);
					LogUtil.debug(tag, "响应客户端对临时组成员的添加删除退出操作:" + result);
					break;
				case 33062:
					message = new Gson().fromJson(result, TempGroupChangeInfoRsp.class);
					LogUtil.e(tag, "响应客户端对临时组的资料变更操作:" + result);
					break;
				case 33082:
					message = new Gson().fromJson(result, GroupChatMsgRsp.class);
					LogUtil.debug(tag, "服务器收到客户端固定群发送的聊天消息后的响应:" + result);
					break;
				case 33089:
					message = new Gson().fromJson(result, MsgNoticeRes.class);
					LogUtil.debug(tag, "获取讨论组升级群响应:" + result);
					break;
				default:
					break;
				}

				// Dispatch happens for every recognised or unrecognised id once any listener is
				// registered.
				if (listeners.size() > 0) {
					notifyListeners(cmdId, message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(tag, result + "==json解析出错：" + e);
		}
	}

	/**
	 * 接收到二进制消息，解析二进制消息
	 *
	 * @param result
	 *            二进制数据
	 */
	public void handleBinaryMessage(byte[] result) {
		// The first 4 bytes of the decoded payload are the command; each media type then reads its
		// whole body from the same array.
		int type = NetBits.getInt(result, new OffSet(0));
		MediaMessage message = null;
		switch (type) {
		case 312:
			message = new ServerSendReqMediaImReq();
			message.readBody(result);
			LogUtil.debug(tag, "服务端转发送media消息给指定集团用户联系人");
			break;
		// The heartbeat reply sets heartbeatAcked so the loop does not relogin; if the shown
		// status is 0, online status is restored and synthetic 1000 is dispatched.
		case 33057:
			ResponseHeart response = new ResponseHeart();
			response.readBody(result);
			LogUtil.e(tag, "====接收到心跳包返回====,seq；" + response.getSeq());
			heartbeatAcked = true;
			if (app.getShowStatus() == 0) {
				app.setTempStatus((short) 1);
				app.setCurrStatus(1);
				handleTextMessage("{\"cmd\":1000}");
			}
			// message stays null here, so listeners get type 33057 with no body.
			break;
		case 313:
			message = new ServerReqOfflineImReq();
			message.readBody(result);
			LogUtil.debug(tag, "接收离线消息");
			break;
		case 281:
			message = new GroupChatMsgReq();
			message.readBody(result);
			LogUtil.debug(tag, "服务器转发群组(在线或离线)消息给客户端");
			break;
		case 314:
			message = new GroupReqChatMsgReq();
			message.readBody(result);
			LogUtil.debug(tag, "服务器转发群组(在线或离线)消息给客户端,快闪模式后新协议:" + message);
			break;
		default:
			break;
		}
		// Unknown types are also passed on, with a null message.
		if (listeners.size() > 0) {
			notifyListeners(type, message);
		}
	}

	/**
	 * 未连接时重新登录并重连服务器
	 */
	public synchronized void tryReconnect() {
		// Unlike relogin, this neither disconnects nor marks the connection stale, and it returns
		// when already connected or when an attempt is running.
		if (app != null && !app.isManualOffline()) {
			synchronized (lock) {
				if (reconnecting || connection.isConnected()) {
					return;
				}
				reconnecting = true;
			}

			// Same 30-second safety reset as in relogin.
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (lock) {
						if (reconnecting) {
							reconnecting = false;
						}
					}
				}
			}, 30000);

			Thread thread = new Thread() {
				public void run() {
					ExtInfoRequest req = new ExtInfoRequest(app, new ReloginTask());
					req.request(null);
					LogUtil.e(tag, "<----------- 重新登录 ----------->");
				}
			};
			thread.start();
		}
	}

	/**
	 * Returns at once without waiting; when false, a background reconnect may have been started
	 * and the caller's data is not sent.
	 */
	public boolean ensureConnected() {
		if (connection.isConnected()) {
			return true;
		} else {
			tryReconnect();
			return false;
		}
	}
}
