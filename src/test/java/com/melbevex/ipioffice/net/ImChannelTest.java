/*
 * Drives the app's shared WebSocketManager against the WebSocket port of a LoginServer on
 * loopback. The far side is a second client (ImPeerHelper) or a bare WebSocketServer. setUp fills
 * MainApplication with the message host, port, token and contact id, and registers a listener that
 * queues every (type, object) event. Tests take events from that queue with await, which pumps the
 * Robolectric main looper. tearDown has to detach the listener and close every connection, because
 * the manager is one instance for all tests and BaseNetHandler has static state.
 */
package com.melbevex.ipioffice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melbevex.ipioffice.ImPeerHelper;
import com.melbevex.ipioffice.base.MainApplication;
import com.melbevex.ipioffice.util.CryptoUtil;
import com.melbevex.ipioffice.util.StringUtil;
import com.melbevex.server.LoginServer;
import com.melbevex.txl.protocol.message.im.ClientSendImReq;
import com.melbevex.txl.protocol.message.im.ServerReqOfflineImReq;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's WebSocketManager (contact 1001) and a second client built from the
 * protocol classes (contact 1002) against the server stand-in's WebSocket side on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ImChannelTest {
	private LoginServer server;
	private MainApplication app;
	private ImPeerHelper peer;
	/**
	 * Copy-on-write, so await can remove an entry while iterating, and the listener can add from
	 * another thread, without a ConcurrentModificationException.
	 */
	private final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();
	/**
	 * Keeps events in arrival order; await matches by type, so two events of one type come out
	 * oldest first.
	 */
	private final ResponseListener listener = new ResponseListener() {
		@Override
		public void onResponse(int type, Object obj) {
			received.add(new Object[] { type, obj });
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new LoginServer("stubs/server/data.json");
		// Port 0 lets the server take a free port; its WebSocket side is getPort()+1, which both
		// the app and the peer use.
		server.start(0);
		app = (MainApplication) RuntimeEnvironment.getApplication();
		app.setMsgIp("127.0.0.1");
		app.setMsgPort(server.getPort() + 1);
		app.setSSOToken("token");
		// contactId is static, so each test sets it again; 1001 is the local side of the
		// conversation ids that text builds.
		MainApplication.contactId = 1001;
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong("enterpriseID", 1).commit();
		// The manager is one shared instance, so the app and listener are attached here per test
		// and detached in tearDown.
		WebSocketManager.getInstance().setApp(app);
		WebSocketManager.getInstance().addListener(listener);
	}

	@After
	public void tearDown() throws Exception {
		// Without this removal the shared manager would keep calling listeners of finished tests.
		WebSocketManager.getInstance().removeListener(listener);
		WebSocketManager.getInstance().disconnect();
		if (peer != null) {
			peer.close();
		}
		// BaseNetHandler connections are static and would outlive the test unless closed here.
		BaseNetHandler.closeAll();
		server.stop();
	}

	/** what the app's listeners got for cmd, waiting on the main looper */
	private Object await(int cmd) throws InterruptedException {
		// Up to 500 rounds with a 10 ms sleep, about five seconds plus looper time, before
		// failing.
		for (int i = 0; i < 500; i++) {
			// Runs callbacks posted to the main looper; without this, events delivered through the
			// main thread never reach received.
			shadowOf(Looper.getMainLooper()).idle();
			for (Object[] r : received) {
				if ((Integer) r[0] == cmd) {
					// Consumes the event so a later await for the same type waits for a new one.
					received.remove(r);
					return r[1];
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("app got no " + cmd);
	}

	private ClientSendImReq text(String content, String to, int seq) {
		// text("x", "1002", 7) gives conversation "1001_1002", recipients "3_1001" and "3_1002",
		// and msgId "1001_7_1".
		ClientSendImReq req = new ClientSendImReq(264);
		req.setSeq(seq);
		req.setConversationId("1001_" + to);
		req.setRecipientIds(new String[] { "3_1001", "3_" + to });
		req.setContent(content);
		req.setMsgId("1001_" + seq + "_1");
		return req;
	}

	@Test
	public void aTextToTheAppWhileOfflineComesAsOfflineMessagesWhenItConnects() throws Exception {
		// The peer joins as contact 1002 on the same WebSocket port before the app connects, so
		// the app is offline when the text is sent.
		peer = new ImPeerHelper(server.getPort() + 1, 1002);
		ClientSendImReq req = text("在吗", "1002", 7);
		// The message id is rewritten to start with 1002, the sender, in the same form text
		// builds.
		req.setMsgId("1002_7_1");
		peer.send(req);
		// Waits for the peer's reply of type 33032 so the server holds the message before the app
		// connects.
		peer.next(33032);

		WebSocketManager.getInstance().connect();
		// Type 313 carries the offline message list, hence the cast to ServerReqOfflineImReq.
		ServerReqOfflineImReq offline = (ServerReqOfflineImReq) await(313);
		assertEquals("1001_1002", offline.getConversationId());
		assertEquals(1, offline.getOfflineImList().size());
		// Content arrives as GBK bytes, not as a String.
		assertEquals("在吗", new String(offline.getOfflineImList().get(0).getContent(), "GBK"));
		assertEquals(1002, offline.getOfflineImList().get(0).getSenderId());
	}

	@Test
	public void aMissedHeartbeatReplyMakesTheAppLogInAgainAndReconnect() throws Exception {
		// Re-login goes over TCP to BaseNetHandler's static host and port, pointed here at the
		// LoginServer's base port.
		BaseNetHandler.host = "127.0.0.1";
		BaseNetHandler.port = server.getPort();
		// Saved in the form the login screens write: the mobile encrypted, the password as
		// uppercase MD5 then encrypted, so re-login can read them back.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("mobile", CryptoUtil.encrypt("ipii314", "13800000001"))
				.putString("password", CryptoUtil.encrypt("ipii314", StringUtil.md5("123456").toUpperCase())).commit();
		final AtomicInteger opened = new AtomicInteger();
		final AtomicInteger heartbeats = new AtomicInteger();
		// Accepts connections and counts binary frames but never answers, so every heartbeat goes
		// unanswered; opened reaches 2 only when the app reconnects.
		WebSocketServer silent = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				opened.incrementAndGet();
			}

			@Override
			public void onMessage(WebSocket conn, ByteBuffer message) {
				heartbeats.incrementAndGet();
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
			}
		};
		silent.start();
		// Built with port 0; the loop waits until the server is bound and reports a nonzero port.
		while (silent.getPort() == 0) {
			Thread.sleep(10);
		}
		app.setMsgPort(silent.getPort());
		WebSocketManager.getInstance().connect();
		// The first connection is confirmed by the listener event of type 1000 before the
		// heartbeat thread is hurried.
		await(1000);

		// the heartbeat thread's 20 s and 10 s waits cut short
		Thread heartbeat = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Found by class-name suffix, since the thread class is inside WebSocketManager; if
			// several match, the last one wins.
			heartbeat = t.getClass().getName().endsWith("WebSocketManager$HeartbeatThread") ? t : heartbeat;
		}
		// Stops when the second connection opens or after 500 rounds of 20 ms; idling the looper
		// lets posted re-login and reconnect work run.
		for (int i = 0; i < 500 && opened.get() < 2; i++) {
			// notifyAll requires holding the thread's monitor; each round wakes whichever wait the
			// thread is in.
			synchronized (heartbeat) {
				heartbeat.notifyAll();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(heartbeats.get() > 0);
		// Exactly two opens: the first connect and one reconnect.
		assertEquals(2, opened.get());
		silent.stop(1000);
	}
}
