/*
 * Subclasses register a callback for each reply command and then call send. send hands the request
 * to the single writer thread, which connects on first use, records a pending mark for the reply
 * command, writes the frame and arms a timeout. The reader thread started by connect decodes each
 * frame through the bodies table, clears the pending mark so the timeout stays silent, updates the
 * login state and dispatches the reply. All of this state is static, so every handler instance
 * shares one socket, one callback table and one login state.
 */
package com.melbevex.ipioffice.net;

import android.os.Looper;

import com.melbevex.ipioffice.R;
import com.melbevex.ipioffice.backup.NetTask;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.constant.GlobalState;
import com.melbevex.ipioffice.sync.TokenRequest;
import com.melbevex.ipioffice.util.LogUtil;
import com.melbevex.txl.protocol.message.EmptyMessageBody;
import com.melbevex.txl.protocol.message.Message;
import com.melbevex.txl.protocol.message.MessageBody;
import com.melbevex.txl.protocol.message.MessageHeader;
import com.melbevex.txl.protocol.message.RespStatus;
import com.melbevex.txl.protocol.message.contact.DeptFullRsp205;
import com.melbevex.txl.protocol.message.contact.DeptIncRsp205;
import com.melbevex.txl.protocol.message.contact.DownContactPhotoRsp;
import com.melbevex.txl.protocol.message.contact.EntContactExtRspNew;
import com.melbevex.txl.protocol.message.contact.EntContactFullRsp332;
import com.melbevex.txl.protocol.message.contact.EntContactIncRsp332;
import com.melbevex.txl.protocol.message.contact.PerContactFullToSrvRsp;
import com.melbevex.txl.protocol.message.contact.PerRestoreContactRsp;
import com.melbevex.txl.protocol.message.header.MessageHeaderRsp;
import com.melbevex.txl.protocol.message.login.GetEntListRsp;
import com.melbevex.txl.protocol.message.login.GetServerUrlNewRsp;
import com.melbevex.txl.protocol.message.login.LoginRsp;
import com.melbevex.txl.protocol.message.set.ClientAutoUpdateRsp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 登录与同步服务器（TCP，Message 帧）的请求基类。全进程共用一条连接：写在一个发送线程上做，
 * 一个读线程读出每个应答帧，按命令字交给最后注册的回调（在读线程上执行，回调再把任务 post 到 UI 线程）。
 * 服务器地址取自 res/values/config.xml。
 * 消息体加密因子：连接建立时为 0，登录应答（-32655）成功后为其中的 token，直到连接关闭，服务器同样处理。
 * 请求发出后 TIMEOUT 毫秒内没有应答，或在 UI 线程上调用而没能发出时，按 -30567 回调 InnerTimeoutRsp（状态 100）。
 */
public abstract class BaseNetHandler {
	private static final String TAG = "BaseNetHandler";
	/**
	 * Reply deadline per request, in milliseconds; the 10000 ms connect timeout in connect is
	 * separate.
	 */
	private static final long TIMEOUT = 30000;
	private static final int TIMEOUT_CMD = -30567;

	/** 应答命令字 -> 回调，后注册的替换先注册的 */
	private static final Map<Integer, ResponseCallback> handlers = new ConcurrentHashMap<Integer, ResponseCallback>();
	/** 应答命令字 -> 消息体类型；表中没有的应答只有消息头 */
	private static final Map<Integer, Class<? extends MessageBody>> bodies = new HashMap<Integer, Class<? extends MessageBody>>();
	/** 等待应答的命令字 -> 本次等待的标记 */
	private static final ConcurrentMap<Integer, Object> pending = new ConcurrentHashMap<Integer, Object>();
	/**
	 * A single thread keeps writes and closes in submission order, so a closeAll runs after every
	 * request queued before it.
	 */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	/** 服务器地址，第一次构造时取自 config.xml */
	static String host;
	static int port;
	private static Socket socket;
	private static OutputStream out;
	/**
	 * Read by the reader for each incoming frame and by write for each outgoing one.
	 */
	private static volatile long encryptFactor;
	private static volatile boolean loggedIn;

	static {
		// Keys are reply ids; write derives a request's reply id as (short)(cmd | 0x8000).
		bodies.put(-32655, LoginRsp.class);
		bodies.put(-32657, GetServerUrlNewRsp.class);
		bodies.put(-32458, GetEntListRsp.class);
		bodies.put(-32557, DeptFullRsp205.class);
		bodies.put(-32556, DeptIncRsp205.class);
		bodies.put(-32550, EntContactFullRsp332.class);
		bodies.put(-32549, EntContactIncRsp332.class);
		bodies.put(-32547, PerContactFullToSrvRsp.class);
		bodies.put(-32538, PerRestoreContactRsp.class);
		bodies.put(-32511, DownContactPhotoRsp.class);
		bodies.put(-32548, EntContactExtRspNew.class);
		bodies.put(-32163, TokenRequest.TokenRsp.class);
		bodies.put(-32463, ClientAutoUpdateRsp.class);
		bodies.put(TIMEOUT_CMD, InnerTimeoutRsp.class);
	}

	protected MainApplication application;
	protected NetTask task;
	protected NetTask netTask;

	protected BaseNetHandler(MainApplication application, NetTask task) {
		this.application = application;
		this.task = task;
		// task and netTask hold the same reference.
		this.netTask = task;
		// Reads the config only while host is null, so later instances reuse the loaded address
		// and port.
		if (host == null) {
			host = application.getString(R.string.login_server_host);
			port = application.getResources().getInteger(R.integer.login_server_port);
		}
	}

	protected void registerHandler(int responseCmd, ResponseCallback callback) {
		// Stored in the shared static table, so the callback serves replies for every instance; it
		// is looked up only at dispatch time.
		handlers.put(responseCmd, callback);
	}

	/**
	 * needSession 为 true 的请求（登录后的同步、地址、头像等）要求这条连接已登录；为 false 时总可发送（发送时再连接）
	 */
	protected boolean checkReady(boolean needSession) {
		// Only reports state and never connects or logs in; with needSession false it returns true
		// even before any socket exists.
		return !needSession || loggedIn;
	}

	/**
	 * 在发送线程上连接并写出请求。在 UI 线程上调用时不等结果，返回 true；其他线程等写完，返回是否写出
	 */
	protected boolean send(final short cmd, final MessageBody body) {
		// Decided on the calling thread, before the task runs on the writer.
		final boolean ui = Looper.myLooper() == Looper.getMainLooper();
		Future<Boolean> sent = writer.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return write(cmd, body, ui);
			}
		});
		// The UI thread must not block on the network, so the result is dropped here; a failed
		// write is reported through the timeout callback instead.
		if (ui) {
			return true;
		}
		try {
			// Waits for the write only, not the reply; an interruption or a failure inside the
			// task yields false.
			return sent.get();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 关闭连接，不再等待已发请求的应答（注销、被踢、换账号时）
	 */
	public static void closeAll() {
		// Cleared at once so checkReady fails immediately. Emptying pending also disarms every
		// scheduled timeout, because each timeout check removes only its own mark.
		loggedIn = false;
		pending.clear();
		writer.execute(new Runnable() {
			@Override
			public void run() {
				close(socket);
			}
		});
	}

	private static boolean write(short cmd, MessageBody body, boolean ui) {
		// Sets the top bit of the 16-bit command. For example, cmd 211 gives 0x80D3, which as a
		// short is -32557, the DeptFullRsp205 entry in the bodies table.
		final int rsp = (short) (cmd | 0x8000);
		// A fresh identity object for each request. A newer request with the same reply id
		// replaces it, so the older timer's remove(rsp, mark) fails and fires no timeout.
		final Object mark = new Object();
		// Recorded before writing, so even a very fast reply finds the mark and clears it.
		pending.put(rsp, mark);
		try {
			// Connects lazily; after any failure close has set socket to null, so the next request
			// reconnects.
			if (socket == null) {
				connect();
			}
			// Encrypted with the factor current at write time: 0 before login, the token
			// afterwards.
			out.write(new Message(new MessageHeader(cmd, false), body, encryptFactor).writeObject());
			out.flush();
		} catch (Exception e) {
			LogUtil.e(TAG, "发送失败 cmd=" + cmd + "：" + e);
			// Removes only this request's mark, then drops the connection so its reader exits.
			pending.remove(rsp, mark);
			close(socket);
			if (ui) {
				timeout();
			}
			return false;
		}
		// Counted only after a successful write, so a failed sync request never raises the
		// counter.
		if (cmd == 211 || cmd == 212 || cmd == 218 || cmd == 219) {
			// 同步请求各加一次，ContactDeptSyncHandler 的回调完成时各减一次
			synchronized (GlobalState.pendingSyncLock) {
				GlobalState.pendingSyncRequests++;
			}
		}
		// Fires only if this request's mark is still pending after TIMEOUT; the timeout callback
		// then runs on the timer thread.
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				if (pending.remove(rsp, mark)) {
					LogUtil.e(TAG, "应答超时 cmd=" + rsp);
					timeout();
				}
			}
		}, TIMEOUT, TimeUnit.MILLISECONDS);
		return true;
	}

	private static void connect() throws IOException {
		final Socket s = new Socket();
		// On failure the IOException reaches the catch in write, and socket is still null, so that
		// close call does nothing.
		s.connect(new InetSocketAddress(host, port), 10000);
		socket = s;
		out = s.getOutputStream();
		// The reader is bound to this socket object. After a reconnect, an old reader closing its
		// own socket cannot clear the new connection, because close compares against the field.
		Thread reader = new Thread("BaseNetHandler-reader") {
			@Override
			public void run() {
				read(s);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private static synchronized void close(Socket s) {
		// Stale sockets are ignored. Resetting the factor to 0 makes the next connection start
		// unencrypted, as the login exchange expects.
		if (s != null && s == socket) {
			socket = null;
			out = null;
			loggedIn = false;
			encryptFactor = 0;
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[MessageHeaderRsp.LENGTH];
			while (true) {
				in.readFully(head);
				MessageHeaderRsp header = new MessageHeaderRsp();
				header.readObject(head);
				// Rejects frames that would need a negative body size; for example, a total of 20
				// with a 24-byte header would ask for -4 bytes, so the connection is dropped.
				if (header.getMessage_Length() < header.getHeaderLength()) {
					throw new IOException("帧长度无效: " + header.getMessage_Length() + "/" + header.getHeaderLength());
				}
				byte[] body = new byte[header.getMessage_Length() - header.getHeaderLength()];
				in.readFully(body);
				int cmd = header.getCommand_Id();
				// Any frame with this id clears the wait for that id, whichever request it
				// answers.
				pending.remove(cmd);
				// Uses the factor in force before this frame, so the login reply itself is decoded
				// with the old value.
				Message msg = new Message(header, null, encryptFactor);
				msg.setBodys(body);
				try {
					Class<? extends MessageBody> c = bodies.get(cmd);
					// Ids missing from the table decode as an empty body, so header-only replies
					// still reach their callback.
					msg.readObject(c == null ? EmptyMessageBody.class : c);
					// Factor and session are set before dispatch, so the login callback and every
					// later frame see the logged-in state.
					if (cmd == -32655 && RespStatus.isSuccess(header.getStatus())) {
						encryptFactor = ((LoginRsp) msg.getMbody()).getToken();
						loggedIn = true;
					}
					dispatch(msg);
				} catch (Exception e) {
					// A frame that fails to decode, or a callback that throws, is logged and
					// skipped, and the loop keeps reading.
					LogUtil.e(TAG, "处理应答 cmd=" + cmd + " 出错", e);
				}
			}
		} catch (IOException e) {
			// End of stream, a read error or an invalid length ends the loop; finally then closes
			// this socket.
			LogUtil.info(TAG, "连接已断开：" + e);
		} finally {
			close(s);
		}
	}

	private static void dispatch(Message msg) {
		// Runs the callback on whichever thread calls dispatch: the reader, the timer or the
		// writer.
		ResponseCallback callback = handlers.get((int) msg.getCommand_Id());
		if (callback == null) {
			LogUtil.info(TAG, "没有回调的应答 cmd=" + msg.getCommand_Id());
		} else {
			callback.onResponse(msg);
		}
	}

	private static void timeout() {
		InnerTimeoutRsp rsp = new InnerTimeoutRsp();
		rsp.setStatus(100);
		// Built locally with factor 0 and status 100; nothing is read from the network.
		Message msg = new Message(new MessageHeaderRsp((short) TIMEOUT_CMD, false, (short) 100), rsp, 0);
		dispatch(msg);
	}
}
